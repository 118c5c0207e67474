package com.telmezo.lib.events;

import com.telmezo.lib.user.UserManager.LoginChannel;

/**
 * A sign-in (or, when signing, a sign-up) through channel has started.
 */
public class UserSignInPendingEvent {
	private final LoginChannel _channel;
	private final boolean _signing;

	public UserSignInPendingEvent(LoginChannel channel, boolean signing) {
		_channel = channel;
		_signing = signing;
	}

	public LoginChannel getChannel() {
		return _channel;
	}

	public boolean isSigning() {
		return _signing;
	}
}
