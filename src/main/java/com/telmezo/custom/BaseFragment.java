package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/**
 * Base of the app's fragments: analytics view name, Back handling and actions that need a signed
 * in user (ensureLogin).
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Request code of the LoginActivity started by ensureLogin (16 bits, as support fragments need).
	 */
	private static final int LOGIN_REQUEST = 0x4c47;

	private static final String EXTRA_TOKEN = "BaseFragment:loginToken";
	private static final String EXTRA_PAYLOAD = "BaseFragment:loginPayload";

	/**
	 * @return The screen name reported to analytics while this fragment is visible; null reports
	 *         nothing
	 */
	public String getAnalyticsViewName() {
		return null;
	}

	/**
	 * @return true when the fragment consumed the Back press
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Asks the hosting BaseActivity to report the visible fragment's view name.
	 */
	public void updateAnalyticsTracking() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).updateAnalyticsTracking();
		}
	}

	/**
	 * Runs onEnsureLoginResult(token, payload, ...) once a user is signed in: at once when one is,
	 * else after LoginActivity returns (true only when it signed one in).
	 */
	protected void ensureLogin(int token, Bundle payload) {
		UserManager userManager = Managers.getManager(UserManager.class);

		if (userManager.isUserLogged()) {
			onEnsureLoginResult(token, payload, true, userManager.getUser());
			return;
		}

		// LoginActivity returns this same intent, so token and payload come back with the result.
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra(EXTRA_TOKEN, token);
		intent.putExtra(EXTRA_PAYLOAD, payload);
		startActivityForResult(intent, LOGIN_REQUEST);
	}

	/**
	 * Called by ensureLogin with its token and payload; result tells if a user is signed in.
	 */
	protected void onEnsureLoginResult(int token, Bundle payload, boolean result, User user) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == LOGIN_REQUEST && data != null) {
			User user = Managers.getManager(UserManager.class).getUser();
			onEnsureLoginResult(data.getIntExtra(EXTRA_TOKEN, 0), data.getBundleExtra(EXTRA_PAYLOAD), resultCode == 2, user);
		}
	}
}
