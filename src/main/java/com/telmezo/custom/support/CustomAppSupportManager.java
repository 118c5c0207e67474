package com.telmezo.custom.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.async.AsyncCallbackBase;

/**
 * Builds the mail to the app's support: addressed to the app's help email, with the app's and
 * the device's details in the body.
 */
public class CustomAppSupportManager {

	private final Context _context;
	private final DataManager _dataManager;

	public CustomAppSupportManager(Context context, DataManager dataManager) {
		_context = context;
		_dataManager = dataManager;
	}

	/**
	 * Hands the callback a mail intent (ACTION_SENDTO mailto:), or R.string.support_no_email's
	 * text when the app has no help email.
	 */
	public void createSupportEmailIntent(AsyncCallbackBase<Intent, String> callback) {
		String email = _dataManager.getApp().getHelpEmail();

		if (email == null) {
			callback.onFailure(_context.getString(R.string.support_no_email));
		} else {
			CustomAppConfig config = CustomAppConfig.getCurrent();
			String body = "\n\n--\n"
				+ "App: " + config.getStoreAppName() + " " + config.getAppVersion() + "\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
			intent.putExtra(Intent.EXTRA_SUBJECT, config.getStoreAppName());
			intent.putExtra(Intent.EXTRA_TEXT, body);
			callback.onSuccess(intent);
		}
		callback.onDone();
	}
}
