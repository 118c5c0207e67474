package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.App;

/**
 * The app's record was fetched anew.
 */
public class UserApplicationUpdateSuccessEvent {
	private final App _app;

	public UserApplicationUpdateSuccessEvent(App app) {
		_app = app;
	}

	public App getApp() {
		return _app;
	}
}
