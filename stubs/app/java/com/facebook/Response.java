/*
 * Stand-in for the Facebook Android SDK 3.x Response (sign-in service).
 */
package com.facebook;

public class Response {
	private final FacebookRequestError _error;

	Response(FacebookRequestError error) {
		_error = error;
	}

	/**
	 * @return null when the request succeeded
	 */
	public FacebookRequestError getError() {
		return _error;
	}
}
