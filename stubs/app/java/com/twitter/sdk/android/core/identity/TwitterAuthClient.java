/*
 * Stand-in for Twitter Kit's TwitterAuthClient (sign-in service). It signs in one local account
 * without a login screen: authorize answers on the main looper with token "tw-local-token",
 * secret "tw-local-secret", user "ada" (id 2001).
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

	public void authorize(final Activity activity, final Callback<TwitterSession> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					callback.failure(new TwitterException("Cannot authorize, activity is finishing."));
					return;
				}
				TwitterAuthToken token = new TwitterAuthToken("tw-local-token", "tw-local-secret");
				callback.success(new Result<>(new TwitterSession(token, 2001L, "ada")));
			}
		});
	}
}
