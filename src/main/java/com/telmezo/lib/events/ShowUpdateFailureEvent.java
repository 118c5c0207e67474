package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;

/**
 * A sync of the app record, its show and episodes failed.
 */
public class ShowUpdateFailureEvent {
	private final ApiError _error;

	public ShowUpdateFailureEvent(ApiError error) {
		_error = error;
	}

	public ApiError getError() {
		return _error;
	}
}
