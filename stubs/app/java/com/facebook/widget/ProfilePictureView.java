/*
 * Stand-in for the Facebook Android SDK 3.x ProfilePictureView (sign-in service): a plain view
 * that fetches no picture.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
	}

	public void setCropped(boolean cropped) {
	}
}
