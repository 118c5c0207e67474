package com.telmezo.lib.support;

import android.app.Activity;

import com.telmezo.lib.config.AppConfig;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * HockeyApp's update and crash checks for an activity, each run only when enabled.
 */
public class HockeyAppService {
	private final Activity _activity;
	private final String _appId;
	private final boolean _crashEnabled;
	private final boolean _updateEnabled;

	public HockeyAppService(Activity activity, AppConfig config, boolean crashEnabled, boolean updateEnabled) {
		_activity      = activity;
		_appId         = config.getHockeyAppId();
		_crashEnabled  = crashEnabled;
		_updateEnabled = updateEnabled;
	}

	/**
	 * Asks HockeyApp for a newer build (it offers it in a dialog).
	 */
	public void checkForUpdates() {
		if (_updateEnabled) {
			UpdateManager.register(_activity, _appId);
		}
	}

	/**
	 * Installs HockeyApp's crash handler and offers to send the reports of earlier crashes.
	 */
	public void checkForCrashes() {
		if (_crashEnabled) {
			CrashManager.register(_activity, _appId);
		}
	}
}
