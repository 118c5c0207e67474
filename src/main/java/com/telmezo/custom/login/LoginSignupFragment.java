package com.telmezo.custom.login;

import android.os.Bundle;
import android.util.Patterns;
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
 * Sign-up for the app's own account (full name, email and password). The new account is signed
 * in, so LoginActivity finishes on success.
 */
public class LoginSignupFragment extends BaseFragment {

	private EditText _fullnameField;
	private EditText _emailField;
	private EditText _passwordField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_signup, container, false);

		_fullnameField = (EditText) view.findViewById(R.id.login_signup_fullname);
		_emailField = (EditText) view.findViewById(R.id.login_signup_email);
		_passwordField = (EditText) view.findViewById(R.id.login_signup_password);
		view.findViewById(R.id.login_signup_submit).setOnClickListener(new View.OnClickListener() {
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
		return "/login/signup";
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
	 * Sends the form when every field is filled and the email is well formed; otherwise marks the
	 * wrong fields.
	 */
	private void _submit() {
		String fullname = _fullnameField.getText().toString().trim();
		String email = _emailField.getText().toString().trim();
		String password = _passwordField.getText().toString();

		boolean valid = _checkRequired(_fullnameField, fullname);
		valid = _checkRequired(_passwordField, password) && valid;

		if (!_checkRequired(_emailField, email)) {
			valid = false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			_emailField.setError(getString(R.string.validator_error_contact_email));
			valid = false;
		}

		if (valid) {
			Managers.getManager(UserManager.class).signupWithTelmezo(fullname, email, password);
		}
	}

	private boolean _checkRequired(EditText field, String value) {
		if (value.isEmpty()) {
			field.setError(getString(R.string.validator_error_required));
			return false;
		}
		return true;
	}
}
