/*
 * Stand-in for the Facebook Android SDK 3.x (sign-in service): the session states.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
