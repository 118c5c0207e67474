/*
 * Stand-in for the Facebook Android SDK 3.x FacebookRequestError (sign-in service).
 */
package com.facebook;

public class FacebookRequestError {
	private final String _errorMessage;

	FacebookRequestError(String errorMessage) {
		_errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + _errorMessage + "}";
	}
}
