package com.telmezo.custom.login;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/**
 * Sign-up for the app's own account (full name, email and password). The new account is signed
 * in, so LoginActivity finishes on success. Both go through the TELMEZO channel, so the loading
 * and failure handling is the own-account sign-in's.
 */
public class LoginSignupFragment extends LoginTelmezoFragment {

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
	public String getAnalyticsViewName() {
		return "/login/signup";
	}

	/**
	 * Sends the form when every field is filled and the email is well formed; otherwise marks the
	 * wrong fields.
	 */
	@Override
	protected void _submit() {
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
}
