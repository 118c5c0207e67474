package com.telmezo.custom.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-in through Twitter: the Twitter client authorizes the app, then UserManager signs in (or
 * up) with the OAuth token and secret. It starts on its own when the screen first shows; the
 * button tries again.
 */
public class LoginTwitterFragment extends BaseFragment {

	private final Logger _logger = LoggerFactory.getLogger(LoginTwitterFragment.class);

	private TwitterAuthClient _authClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_twitter, container, false);

		view.findViewById(R.id.login_twitter_signin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_authorize();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Paired with the unregister in onDestroyView: failures count only while the screen shows.
		EventBus.getDefault().register(this);

		if (savedInstanceState == null) {
			_authorize();
		}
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
		return "/login/twitter";
	}

	public void onEventMainThread(UserSignInFailureEvent event) {
		if (event.getChannel() == UserManager.LoginChannel.TWITTER) {
			_onFailure(event.getMessage());
		}
	}

	/**
	 * Shows loading until the sign-in fails (LoginActivity finishes on success).
	 */
	private void _authorize() {
		((LoginActivity) getActivity()).showLoading();

		if (_authClient == null) {
			_authClient = new TwitterAuthClient();
		}
		_authClient.authorize(getActivity(), new AuthorizeCallback());
	}

	private void _onFailure(String message) {
		((LoginActivity) getActivity()).hideLoading();
		NotificationsHelper.showNotification(getActivity(), message);
	}

	private class AuthorizeCallback extends Callback<TwitterSession> {

		@Override
		public void success(Result<TwitterSession> result) {
			// Dropped when the screen went away meanwhile.
			if (getView() == null) {
				return;
			}

			TwitterAuthToken token = result.data.getAuthToken();
			_logger.info("Twitter authorized user " + result.data.getUserName());
			Managers.getManager(UserManager.class).loginWithTwitter(token.token, token.secret);
		}

		@Override
		public void failure(TwitterException exception) {
			_logger.warn("Twitter authorization failed", exception);

			if (getView() != null) {
				_onFailure(exception.getMessage());
			}
		}
	}
}
