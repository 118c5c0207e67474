package com.telmezo.lib.events;

import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A sign-in (or, when signup is true, a sign-up) through channel has started.
 */
public class UserSignInPendingEvent {
	private final LoginChannel _channel;
	private final boolean _signup;

	public UserSignInPendingEvent(LoginChannel channel, boolean signup) {
		_channel = channel;
		_signup = signup;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSignup() {
		return _signup;
	}
}
