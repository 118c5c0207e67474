package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A sign-in (or, when signing, a sign-up) through channel failed.
 */
public class UserSignInFailureEvent {
	private final LoginChannel _channel;
	private final boolean _signing;
	private final ApiError _error;

	public UserSignInFailureEvent(LoginChannel channel, boolean signing, ApiError error) {
		_channel = channel;
		_signing = signing;
		_error   = error;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSigning() {
		return _signing;
	}

	public ApiError getError() {
		return _error;
	}

	/**
	 * @return The error's message, to show to the user
	 */
	public String getMessage() {
		return _error.getMessage();
	}
}
