/*
 * Receives GCM downstream messages and re-posts each one to the main thread through a Handler that
 * onCreate creates. There, the "action" key routes the message, and only "sync" is handled. Within
 * a sync, only what="user" triggers a user sync; favorites and bookmarks are dropped without a
 * log, and any other value is logged as a warning.
 */
package com.telmezo.lib.gcm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmReceiverService extends GcmListenerService {
	private static Logger LOGGER = LoggerFactory.getLogger(GcmReceiverService.class);

    private Handler _handler;

	@Override
	public void onCreate() {
		super.onCreate();
        // Bound to the main looper so that manager calls run on the main thread. onMessageReceived
        // depends on onCreate having set this first.
        _handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
        _handler.post(new ProcessReceivedMessage(from, data));
	}

    private class ProcessReceivedMessage implements Runnable {

        private final String _from;
        private final Bundle _data;

        public ProcessReceivedMessage(String from, Bundle data) {
            _from = from;
            _data = data;
        }

        @Override
        public void run() {
            // A missing key yields null, and "sync".equals(null) is false, so such messages fall
            // through to the warning.
            String action = _data.getString("action");
            if ("sync".equals(action)) {
                _processActionSync(_data);
            } else {
                LOGGER.warn("Unhandled GCM message received - from: " + _from + ", message: " + _data.toString());
            }
        }

        private void _processActionSync(Bundle data) {
            // A missing "what" is not "user", "favorites" or "bookmarks", so it is logged as
            // unhandled.
            String what = data.getString("what");
            if ("user".equals(what)) {
                Managers.getManager(UserManager.class).syncUser(true);
            } else if (!"favorites".equals(what) && !"bookmarks".equals(what)) {
                // Favorites and bookmarks sync requests are silently ignored
                LOGGER.warn("Unhandled SYNC request from GCM what: " + what);
            }
        }
    }
}
