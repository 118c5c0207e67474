/*
 * Pairs a playback state with an episode for the event bus. The episode has no getter, but it
 * still takes part in equality together with the state.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.util.ObjectUtil;

public class PlayerPlaybackChangeEvent {
	private final PlaybackState _state;
	private Episode _episode;
	
	public PlayerPlaybackChangeEvent(PlaybackState state, Episode episode) {
		_state   = state;
		_episode = episode;
	}
	
	public PlaybackState getState() {
		return _state;
	}

	@Override
	public boolean equals(Object other) {
		// Routes typed arguments to the overload below; anything else, including null, is unequal.
		return other instanceof PlayerPlaybackChangeEvent ? this.equals((PlayerPlaybackChangeEvent)other) : false;
	}
	
	public boolean equals(PlayerPlaybackChangeEvent other) {
		return
			other != null &&
			other._state == _state &&
			ObjectUtil.safeEquals(_episode, other._episode);
	}
}
