package com.telmezo.custom.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInPendingEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

/**
 * Sign-in with the app's own account (identity and password). Hosted by LoginActivity, which
 * finishes on success.
 */
public class LoginTelmezoFragment extends BaseFragment {

	private EditText _identityField;
	private EditText _passwordField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_telmezo, container, false);

		_identityField = (EditText) view.findViewById(R.id.login_telmezo_identity);
		_passwordField = (EditText) view.findViewById(R.id.login_telmezo_password);
		view.findViewById(R.id.login_telmezo_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_submit();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Paired with the unregister in onDestroyView: events count only while the form shows.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		// Leaving mid-way must not leave the wall covered; a late success still finishes the activity.
		((LoginActivity) getActivity()).hideLoading();

		super.onDestroyView();
	}

	@Override
	public String getAnalyticsViewName() {
		return "/login/telmezo";
	}

	public void onEventMainThread(UserSignInPendingEvent event) {
		if (event.getChannel() == UserManager.LoginChannel.TELMEZO) {
			((LoginActivity) getActivity()).showLoading();
		}
	}

	public void onEventMainThread(UserSignInFailureEvent event) {
		if (event.getChannel() == UserManager.LoginChannel.TELMEZO) {
			((LoginActivity) getActivity()).hideLoading();
			NotificationsHelper.showNotification(getActivity(), event.getMessage());
		}
	}

	/**
	 * Sends the form when both fields are filled; otherwise marks the empty ones.
	 */
	protected void _submit() {
		String identity = _identityField.getText().toString().trim();
		String password = _passwordField.getText().toString();

		boolean valid = _checkRequired(_identityField, identity);
		valid = _checkRequired(_passwordField, password) && valid;

		if (valid) {
			Managers.getManager(UserManager.class).loginWithTelmezo(identity, password);
		}
	}

	protected boolean _checkRequired(EditText field, String value) {
		if (value.isEmpty()) {
			field.setError(getString(R.string.validator_error_required));
			return false;
		}
		return true;
	}
}
