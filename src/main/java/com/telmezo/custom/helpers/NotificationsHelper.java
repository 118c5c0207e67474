package com.telmezo.custom.helpers;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user.
 */
public class NotificationsHelper {

	/**
	 * Shows the text as a long Toast.
	 */
	public static void showNotification(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
