/*
 * Shows the login wall and wires its four buttons so that each one hands the hosting LoginActivity
 * a different login or signup fragment through switchContent. The view is inflated from the
 * login_wall layout, and its listeners are attached before the view is returned. The analytics
 * name it reports is fixed.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_12756.R;

public class LoginWallFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_wall, container, false);
		_prepareButtonsInView(view);
		return view;
	}
	
	@Override
	public String getAnalyticsViewName() {
		return "/login";
	}
	
	
	/**
	 * Private utilities
	 */
	
	private void _prepareButtonsInView(View view) {
		// Facebook
		Button button = (Button)view.findViewById(R.id.login_selectchannel_facebook);
		// Casting getActivity() to LoginActivity means this fragment only works inside that
		// activity; anywhere else a click throws ClassCastException. The two permission names are
		// passed as a new array on every click.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(LoginFacebookFragment.newInstance(null, new String[] { "email", "user_friends" }));
			}
	    });
		
		// Twitter
		button = (Button)view.findViewById(R.id.login_selectchannel_twitter);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginTwitterFragment());
			}
	    });
		
		// Telmezo
		button = (Button)view.findViewById(R.id.login_selectchannel_telmezo_login);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginTelmezoFragment());
			}
	    });
		
		button = (Button)view.findViewById(R.id.login_selectchannel_telmezo_signup);
		// The signup label is parsed as HTML and turned into styled text, so tags in the string
		// resource render as formatting instead of appearing literally.
		button.setText(Html.fromHtml(getString(R.string.login_telmezo_signup_button)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginSignupFragment());
			}
	    });
	}
	
}
