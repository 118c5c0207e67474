package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A sign-in (or, when signup is true, a sign-up) through channel failed.
 */
public class UserSignInFailureEvent {
	private final LoginChannel _channel;
	private final boolean _signup;
	private final ApiError _error;

	public UserSignInFailureEvent(LoginChannel channel, boolean signup, ApiError error) {
		_channel = channel;
		_signup = signup;
		_error   = error;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSignup() {
		return _signup;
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
