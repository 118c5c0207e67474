/*
 * Reacts to an instance ID token refresh by asking the shared GcmManager to register again. When
 * GCM is disabled, that call does nothing. If an action is running, it cancels and restarts it
 * rather than queuing a new registration.
 */
package com.telmezo.lib.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.telmezo.lib.managers.Managers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmTokenService extends InstanceIDListenerService {
	private static Logger LOGGER = LoggerFactory.getLogger(GcmTokenService.class);

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTokenRefresh() {
        LOGGER.info("Requested token refresh");
		Managers.getManager(GcmManager.class).register();
	}

}
