/*
 * Stand-in for the Facebook Android SDK 3.x Session (sign-in service). It signs in one local
 * account without a login screen: opening moves OPENING -> OPENED on the main looper with the
 * access token "fb-local-10150001" and the asked permissions granted; a request for new
 * permissions grants them (OPENED_TOKEN_UPDATED). As in the SDK, each state change is delivered
 * to the callbacks registered at that moment, each through its own post on the main looper.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String ACCESS_TOKEN = "fb-local-10150001";

	private static Session _activeSession;

	private final List<StatusCallback> _callbacks = new ArrayList<>();
	private final List<String> _permissions = new ArrayList<>();
	private SessionState _state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	public SessionState getState() {
		return _state;
	}

	public boolean isOpened() {
		return _state == SessionState.OPENED || _state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return isOpened() ? ACCESS_TOKEN : null;
	}

	public List<String> getPermissions() {
		return new ArrayList<>(_permissions);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !_callbacks.contains(callback)) {
			_callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		_callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		if (_state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + _state);
		}
		addCallback(request._callback);
		_setState(SessionState.OPENING);
		_grantLater(request._permissions, SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		_requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		_requestNewPermissions(request);
	}

	public void closeAndClearTokenInformation() {
		if (_state != SessionState.CLOSED) {
			_permissions.clear();
			_setState(SessionState.CLOSED);
		}
	}

	private void _requestNewPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
		}
		addCallback(request._callback);
		_grantLater(request._permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * On the main looper, unless the session was closed meanwhile: grants the permissions and
	 * moves to the state.
	 */
	private void _grantLater(final List<String> permissions, final SessionState state) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_state == SessionState.CLOSED) {
					return;
				}
				for (String permission : permissions) {
					if (!_permissions.contains(permission)) {
						_permissions.add(permission);
					}
				}
				_setState(state);
			}
		});
	}

	private void _setState(final SessionState state) {
		_state = state;
		Handler handler = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : new ArrayList<>(_callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	public static class OpenRequest {
		private StatusCallback _callback;
		private List<String> _permissions = new ArrayList<>();

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			_permissions = new ArrayList<>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private StatusCallback _callback;
		private final List<String> _permissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			_permissions = new ArrayList<>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}
	}
}
