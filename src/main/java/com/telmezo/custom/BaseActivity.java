package com.telmezo.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telmezo.custom.config.CustomAppConfig;

/**
 * Base of the app's activities: a custom-view action bar and screen view tracking of the visible
 * fragment.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreateActionBar(getSupportActionBar(), savedInstanceState);
	}

	/**
	 * Sets the action bar up for a custom view, without title. Subclasses call super, then set
	 * their custom view.
	 */
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * @return The fragment the user sees, or null
	 */
	protected abstract BaseFragment _getCurrentlyVisibleFragment();

	/**
	 * Reports the visible fragment's analytics view name as a screen view, when analytics is on.
	 * Nothing is sent without a fragment or a name.
	 */
	public void updateAnalyticsTracking() {
		CustomAppConfig config = CustomAppConfig.getCurrent();
		BaseFragment fragment = _getCurrentlyVisibleFragment();
		String name = fragment != null ? fragment.getAnalyticsViewName() : null;

		if (name == null || !config.isGaEnabled()) {
			return;
		}

		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(config.getGaTrackingId());
		tracker.setScreenName(name);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
