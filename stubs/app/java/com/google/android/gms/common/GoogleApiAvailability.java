/*
 * Stand-in for Google Play services (GoogleApiAvailability), which is not on the Robolectric
 * device: it always answers that the services are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * @return 0, ConnectionResult.SUCCESS
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
