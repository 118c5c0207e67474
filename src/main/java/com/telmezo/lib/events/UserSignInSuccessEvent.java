package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A user signed in (or, when signup is true, signed up) through channel.
 */
public class UserSignInSuccessEvent {
	private final LoginChannel _channel;
	private final boolean _signup;
	private final User _user;

	public UserSignInSuccessEvent(LoginChannel channel, boolean signup, User user) {
		_channel = channel;
		_signup = signup;
		_user    = user;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSignup() {
		return _signup;
	}

	public User getUser() {
		return _user;
	}
}
