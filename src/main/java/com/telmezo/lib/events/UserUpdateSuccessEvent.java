package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;

/**
 * The signed-in user's profile was stored anew (after a sign-in or a sync).
 */
public class UserUpdateSuccessEvent {
	private final User _user;

	public UserUpdateSuccessEvent(User user) {
		_user = user;
	}

	public User getUser() {
		return _user;
	}
}
