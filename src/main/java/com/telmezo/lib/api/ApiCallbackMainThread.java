package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;

/**
 * Hands each call of an API answer on to a callback on the main thread.
 */
public class ApiCallbackMainThread<T> extends AsyncCallbackMainThread<T, ApiError> {

  public ApiCallbackMainThread(AsyncCallbackBase<T, ApiError> callback) {
    super(callback);
  }

}
