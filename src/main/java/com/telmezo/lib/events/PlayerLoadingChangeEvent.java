/*
 * An immutable event that pairs a player loading state with an episode. Two events are equal when
 * their states are the same reference and their episodes match through the null-tolerant
 * ObjectUtil.safeEquals.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.util.ObjectUtil;

public class PlayerLoadingChangeEvent {
	private final LoadingState _state;
	private final Episode _episode;

	public PlayerLoadingChangeEvent(LoadingState state, Episode episode) {
		_state   = state;
		_episode = episode;
	}

	public LoadingState getState() {
		return _state;
	}

	public Episode getEpisode() {
		return _episode;
	}

	@Override
	public boolean equals(Object other) {
		// Non-matching types, including null, give false; otherwise it calls the typed overload.
		return other instanceof PlayerLoadingChangeEvent ? this.equals((PlayerLoadingChangeEvent)other) : false;
	}

	public boolean equals(PlayerLoadingChangeEvent other) {
		return
			other != null &&
			other._state == _state &&
			ObjectUtil.safeEquals(_episode, other._episode);
	}
}
