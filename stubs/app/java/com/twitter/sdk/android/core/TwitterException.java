/*
 * Stand-in for Twitter Kit's TwitterException (sign-in service).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

	public TwitterException(String detailMessage) {
		super(detailMessage);
	}
}
