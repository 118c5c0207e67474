/*
 * Gives the base player service two things: the ongoing notification shown during playback and the
 * referrer string read from the current app config. The notification carries the episode title and
 * cannot be swiped away while ongoing. Tapping it opens the app's launch activity.
 */
package com.telmezo.custom.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlayerService;

public class CustomAppPlayerService extends PlayerService {
	
	/**
	 * Constructor
	 */
	public CustomAppPlayerService() {
		super();
	}
	
	
	/**
	 * PlayerService
	 */
	@Override
	protected Notification _buildNotification(Episode episode) {
		Resources r = getResources();
		
		// setWhen(0) replaces the default timestamp, which would otherwise be the moment the
		// builder was created.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.notification_icon_small)
			.setContentTitle(r.getString(R.string.notification_playback_title))
			.setContentText(episode.getTitle())
			.setOngoing(true)
			.setWhen(0);
		
		// Lollipop (API 21) and newer get their own large-icon drawable; older versions get the
		// other one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.notification_icon_playback_lollipop));
		} else {
			builder.setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.notification_icon_playback));
		}
		
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT makes every rebuilt notification reuse the same
		// PendingIntent and refresh its extras rather than create a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		
		return builder.build();
	}
	
	@Override
	protected String _getReferrer() {
		return CustomAppConfig.getCurrent().getReferrer();
	}
}
