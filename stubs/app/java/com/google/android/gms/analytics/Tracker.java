/*
 * Stand-in for Google Play services (Google Analytics Tracker): a screen view hit records the
 * tracker's screen name in its GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private final GoogleAnalytics _analytics;
	private String _screenName;

	Tracker(GoogleAnalytics analytics) {
		_analytics = analytics;
	}

	public void setScreenName(String screenName) {
		_screenName = screenName;
	}

	public void send(Map<String, String> params) {
		if ("screenview".equals(params.get("&t"))) {
			_analytics._lastScreenName = _screenName;
		}
	}
}
