/*
 * Holds the settings for one app build. The constructor passes most values to AppConfig and keeps
 * the store app name and user app id here, while the URL and referrer getters return fixed
 * strings. The user agent is built from the app version, release date, device brand and model,
 * Android release and default locale. One shared instance sits in a static field, and getCurrent
 * returns null until setCurrent has run, so setCurrent must come before code that reads it, such
 * as the Facebook login fragment.
 */
package com.telmezo.custom.config;

import android.os.Build;

import com.telmezo.android.http.HttpHost;
import com.telmezo.lib.config.AppConfig;

import java.util.Locale;

public class CustomAppConfig extends AppConfig {
	private final String _storeAppName;
    private final int _userAppId;
	
	public CustomAppConfig(
		String storeAppId,
		String storeAppName,
		String appCodename,
		String appVersion,
		String appReleaseDate,
		int userAppId,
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
		boolean gaEnabled
	) {
		// storeAppName and userAppId are not passed to the superclass; only this subclass stores
		// and exposes them.
		super(storeAppId, appCodename, appVersion, appReleaseDate, apiAppId, apiHost, 
			  siteHost, pusherAppKey, searchHost, waveHost, hockeyAppId, 
			  hockeyAppCrashEnabled, hockeyAppUpdateEnabled, facebookAppId, 
			  twitterConsumerKey, twitterConsumerSecret, gaTrackingId, gaEnabled,
			  null
		);
		
		_storeAppName = storeAppName;
                _userAppId = userAppId;
	}
	
	public String getStoreAppName() {
		return _storeAppName;
	}
        
    public int getUserAppId() {
            return _userAppId;
    }
	
	/**
	 * These three getters ignore the constructor arguments and return the same string for every
	 * instance.
	 */
	public String getTelmezoSiteUrl() {
            return "http://www.telmezo.com";
	}
	
	public String getTelmezoAppUrl() {
            return "https://play.google.com/store/apps/details?id=com.telmezo.android";
	}
	
	public String getReferrer() {
		return "sp-custom-android";
	}
	
	@Override
	protected String _createDefaultUserAgent() {
		String appName    = "Telmezo Custom App for Android";
	    String deviceName = Build.BRAND + " " + Build.MODEL;
	    String androidVersion = "Android " + Build.VERSION.RELEASE;
	    String deviceCulture = Locale.getDefault().toString();
	    
	    // With version "2.0", BRAND "Acme", MODEL "X1", RELEASE "4.4" and locale en_US, this gives
	    // "Telmezo Custom App for Android 2.0 release:<date> (Acme X1; Android 4.4; en_US)".
	    return String.format("%s %s release:%s (%s; %s; %s)", appName, getAppVersion(), getAppReleaseDate(), deviceName, androidVersion, deviceCulture);
	}
	
	/**
	 * Current app config singleton
	 */
	private static CustomAppConfig _current;
	
	/**
	 * Set current app config.
	 * 
	 * @param config
	 */
	public static void setCurrent(CustomAppConfig config) {
		// Replaces any instance stored before; passing null clears it, so later getCurrent calls
		// return null.
		_current = config;
	}
	
	/**
	 * Get the current app config.
	 * 
	 * @return CustomAppConfig
	 */
	public static CustomAppConfig getCurrent() {
		return _current;
	}
}
