package com.telmezo.lib.config;

import android.os.Build;

import com.telmezo.android.http.HttpHost;

/**
 * The app's fixed settings: version, API and site hosts, and the keys of the services it uses.
 * The store id, code name and the search and wave hosts are taken but not used yet.
 */
public class AppConfig {
	private final String _appVersion;
	private final String _appReleaseDate;
	private final String _apiAppId;
	private final HttpHost _apiHost;
	private final HttpHost _siteHost;
	private final String _pusherAppKey;
	private final String _hockeyAppId;
	private final boolean _hockeyAppCrashEnabled;
	private final boolean _hockeyAppUpdateEnabled;
	private final String _facebookAppId;
	private final String _twitterConsumerKey;
	private final String _twitterConsumerSecret;
	private final String _gaTrackingId;
	private final boolean _gaEnabled;
	private String _userAgent;

	/**
	 * @param userAgent null for _createDefaultUserAgent(), which runs on the first getUserAgent()
	 *                  so that subclasses may use their own fields in it
	 */
	public AppConfig(
		String storeAppId,
		String appCodename,
		String appVersion,
		String appReleaseDate,
		String apiAppId,
		HttpHost apiHost,
		HttpHost siteHost,
		String pusherAppKey,
		HttpHost searchHost,
		HttpHost waveHost,
		String hockeyAppId,
		boolean hockeyAppCrashEnabled,
		boolean hockeyAppUpdateEnabled,
		String facebookAppId,
		String twitterConsumerKey,
		String twitterConsumerSecret,
		String gaTrackingId,
		boolean gaEnabled,
		String userAgent
	) {
		_appVersion = appVersion;
		_appReleaseDate = appReleaseDate;
		_apiAppId = apiAppId;
		_apiHost = apiHost;
		_siteHost = siteHost;
		_pusherAppKey = pusherAppKey;
		_hockeyAppId = hockeyAppId;
		_hockeyAppCrashEnabled = hockeyAppCrashEnabled;
		_hockeyAppUpdateEnabled = hockeyAppUpdateEnabled;
		_facebookAppId = facebookAppId;
		_twitterConsumerKey = twitterConsumerKey;
		_twitterConsumerSecret = twitterConsumerSecret;
		_gaTrackingId = gaTrackingId;
		_gaEnabled = gaEnabled;
		_userAgent = userAgent;
	}

	public String getAppVersion() {
		return _appVersion;
	}

	public String getAppReleaseDate() {
		return _appReleaseDate;
	}

	public String getApiAppId() {
		return _apiAppId;
	}

	public HttpHost getApiHost() {
		return _apiHost;
	}

	public HttpHost getSiteHost() {
		return _siteHost;
	}

	public String getPusherAppKey() {
		return _pusherAppKey;
	}

	public String getHockeyAppId() {
		return _hockeyAppId;
	}

	public boolean isHockeyAppCrashEnabled() {
		return _hockeyAppCrashEnabled;
	}

	public boolean isHockeyAppUpdateEnabled() {
		return _hockeyAppUpdateEnabled;
	}

	public String getFacebookAppId() {
		return _facebookAppId;
	}

	public String getTwitterConsumerKey() {
		return _twitterConsumerKey;
	}

	public String getTwitterConsumerSecret() {
		return _twitterConsumerSecret;
	}

	public String getGaTrackingId() {
		return _gaTrackingId;
	}

	public boolean isGaEnabled() {
		return _gaEnabled;
	}

	public synchronized String getUserAgent() {
		if (_userAgent == null) {
			_userAgent = _createDefaultUserAgent();
		}
		return _userAgent;
	}

	/**
	 * The user agent used when none is given, e.g. "Telmezo/2.0 (Android 4.4)".
	 */
	protected String _createDefaultUserAgent() {
		return "Telmezo/" + _appVersion + " (Android " + Build.VERSION.RELEASE + ")";
	}
}
