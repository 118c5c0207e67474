package com.telmezo.custom.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The like button: its drawable (a selector) shows a full heart while it is selected.
 */
public class PlayerLikeButton extends ImageButton {

	public PlayerLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeartFull(boolean full) {
		setSelected(full);
	}
}
