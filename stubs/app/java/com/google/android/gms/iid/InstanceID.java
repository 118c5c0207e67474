/*
 * Stand-in for Google Play services (InstanceID, the push registration token). Each application
 * has one instance holding one token, issued by the first getToken and kept until
 * deleteInstanceID, after which getToken issues a new one.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class InstanceID {
	private static final Map<Context, InstanceID> _instances = new WeakHashMap<>();
	private static int _issued;

	private String _token;

	public static synchronized InstanceID getInstance(Context context) {
		Context app = context.getApplicationContext();
		InstanceID instanceId = _instances.get(app);
		if (instanceId == null) {
			instanceId = new InstanceID();
			_instances.put(app, instanceId);
		}
		return instanceId;
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		synchronized (InstanceID.class) {
			if (_token == null) {
				_token = "gcm-local-token-" + (++_issued);
			}
			return _token;
		}
	}

	public void deleteInstanceID() throws IOException {
		synchronized (InstanceID.class) {
			_token = null;
		}
	}
}
