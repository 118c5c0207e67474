/*
 * Stand-in for the Facebook Android SDK 3.x Request (sign-in service): only the "me" request,
 * which answers on the main looper with the local account, id "10150001", name "Ada Lovelace",
 * or with an error when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private static final GraphUser ME = new GraphUser() {
		@Override
		public String getId() {
			return "10150001";
		}

		@Override
		public String getName() {
			return "Ada Lovelace";
		}

		@Override
		public String toString() {
			return "{GraphUser id: 10150001, name: Ada Lovelace}";
		}
	};

	private final Session _session;
	private final GraphUserCallback _callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		_session  = session;
		_callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_session != null && _session.isOpened()) {
					_callback.onCompleted(ME, new Response(null));
				} else {
					_callback.onCompleted(null, new Response(new FacebookRequestError("An open session is required")));
				}
			}
		});
	}
}
