package com.telmezo.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Keeps Facebook's active Session for a screen that forwards its lifecycle calls here. The
 * session is process-wide and outlives the screen; the callback given (may be null) follows it
 * while the screen is resumed.
 */
public class FBLifecycleHelper {
	private final Context _context;
	private final Session.StatusCallback _callback;

	/**
	 * @param appId the Facebook app id; the sign-in stand-in's session doesn't need it
	 */
	public FBLifecycleHelper(Activity activity, String appId, Session.StatusCallback callback) {
		_context  = activity.getApplicationContext();
		_callback = callback;
	}

	/**
	 * Makes a new session active when there is none.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(_context));
		}
	}

	public void onResume() {
		if (_callback != null) {
			Session.getActiveSession().addCallback(_callback);
		}
	}

	public void onPause() {
		if (_callback != null) {
			Session.getActiveSession().removeCallback(_callback);
		}
	}

	/**
	 * Nothing to release: the session stays active for the next screen.
	 */
	public void onDestroy() {
	}

	/**
	 * Nothing to save: the active session is kept in memory, across the screen's re-creation.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Nothing to hand on: the stand-in session opens without a login screen, so no result comes
	 * back for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Closes the active session, clearing its token, and makes a new one active.
	 */
	public void clearActiveSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(new Session(_context));
	}
}
