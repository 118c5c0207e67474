package com.telmezo.lib.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The Google Play services calls behind GcmManager's actions. Each Observable makes its blocking
 * call on the thread it is subscribed on (GcmManager uses the io scheduler) and fails with the
 * call's exception.
 */
public class GcmOperations {
	/**
	 * GoogleCloudMessaging.INSTANCE_ID_SCOPE
	 */
	private static final String INSTANCE_ID_SCOPE = "GCM";

	private final Context _context;
	private final String _senderId;

	public GcmOperations(Context context, String senderId) {
		_context  = context.getApplicationContext();
		_senderId = senderId;
	}

	/**
	 * Emits the registration token of this app instance for the sender id.
	 */
	public Observable<String> register() {
		return Observable.fromCallable(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return InstanceID.getInstance(_context).getToken(_senderId, INSTANCE_ID_SCOPE);
			}
		});
	}

	/**
	 * Subscribes the token to "/topics/" + topic; emits null, then completes.
	 */
	public Observable<Void> subscribe(final String topic, final String token) {
		return Observable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				GcmPubSub.getInstance(_context).subscribe(token, "/topics/" + topic, null);
				return null;
			}
		});
	}

	/**
	 * Unsubscribes the token from "/topics/" + topic; emits null, then completes.
	 */
	public Observable<Void> unsubscribe(final String topic, final String token) {
		return Observable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				GcmPubSub.getInstance(_context).unsubscribe(token, "/topics/" + topic);
				return null;
			}
		});
	}
}
