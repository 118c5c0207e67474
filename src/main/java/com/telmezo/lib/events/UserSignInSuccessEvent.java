package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A user signed in (or, when signing, signed up) through channel.
 */
public class UserSignInSuccessEvent {
	private final LoginChannel _channel;
	private final boolean _signing;
	private final User _user;

	public UserSignInSuccessEvent(LoginChannel channel, boolean signing, User user) {
		_channel = channel;
		_signing = signing;
		_user    = user;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSigning() {
		return _signing;
	}

	public User getUser() {
		return _user;
	}
}
