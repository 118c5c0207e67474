package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.EpisodeMessage;

/**
 * A chat message is being deleted (SENDING), or its deletion ended.
 */
public class EpisodeMessageDeleteStateChangeEvent {
	public enum State {
		SENDING,
		SUCCESS,
		FAILURE
	}

	private final EpisodeMessage _message;
	private final State _state;

	public EpisodeMessageDeleteStateChangeEvent(EpisodeMessage message, State state) {
		_message = message;
		_state   = state;
	}

	public EpisodeMessage getMessage() {
		return _message;
	}

	public State getState() {
		return _state;
	}
}
