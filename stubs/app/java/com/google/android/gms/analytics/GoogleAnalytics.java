/*
 * Stand-in for Google Play services (Google Analytics). Nothing is sent anywhere: one instance per
 * application records the last screen name its trackers sent, which tests read.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class GoogleAnalytics {
	private static final Map<Context, GoogleAnalytics> _instances = new WeakHashMap<>();

	String _lastScreenName;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext();
		GoogleAnalytics analytics = _instances.get(app);
		if (analytics == null) {
			analytics = new GoogleAnalytics();
			_instances.put(app, analytics);
		}
		return analytics;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this);
	}

	/**
	 * Stand-in only: the screen name of the last screen view sent, null before any.
	 */
	public String getLastScreenName() {
		return _lastScreenName;
	}
}
