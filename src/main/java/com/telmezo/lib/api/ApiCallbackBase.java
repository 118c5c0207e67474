package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallbackBase;

/**
 * Hears the answer of an API call: onSuccess(result) or onFailure(error), then onDone().
 */
public abstract class ApiCallbackBase<T> extends AsyncCallbackBase<T, ApiError> {
}
