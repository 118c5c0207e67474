package com.telmezo.custom.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.audio.player.PlaybackState;

/**
 * The player's play/stop button: it shows an image per playback state (play when STOPPED, a
 * buffering sign, stop while PLAYING) and keeps the state for its click listener.
 */
public class PlayerPlayPauseButton extends ImageButton {

	private PlaybackState _state = PlaybackState.STOPPED;

	public PlayerPlayPauseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(PlaybackState state) {
		_state = state;

		switch (state) {
			case PLAYING:
				setImageResource(R.drawable.player_stop);
				break;
			case BUFFERING:
				setImageResource(R.drawable.player_buffering);
				break;
			default:
				setImageResource(R.drawable.player_play);
		}
	}

	public PlaybackState getState() {
		return _state;
	}
}
