/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser (sign-in service).
 */
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
