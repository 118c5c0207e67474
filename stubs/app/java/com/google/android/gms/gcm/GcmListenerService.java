/*
 * Stand-in for Google Play services (GcmListenerService, push messages). The system starts the
 * service with a message in the intent's extras; "from" names the sender and the other extras are
 * the message data handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = intent != null ? intent.getExtras() : null;
		if (data != null) {
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
