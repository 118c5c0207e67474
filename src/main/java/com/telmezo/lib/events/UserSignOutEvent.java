package com.telmezo.lib.events;

/**
 * The user with this id signed out.
 */
public class UserSignOutEvent {
	private final int _userId;

	public UserSignOutEvent(int userId) {
		_userId = userId;
	}

	public int getUserId() {
		return _userId;
	}
}
