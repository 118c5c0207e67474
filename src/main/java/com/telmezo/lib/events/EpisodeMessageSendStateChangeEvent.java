package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.EpisodeMessage;

/**
 * A chat message is being sent, or its sending ended. A failure carries the API error.
 */
public class EpisodeMessageSendStateChangeEvent {
	public enum State {
		SENDING,
		SUCCESS,
		FAILURE
	}

	private final EpisodeMessage _message;
	private final State _state;
	private final ApiError _error;

	public EpisodeMessageSendStateChangeEvent(EpisodeMessage message, State state) {
		this(message, state, null);
	}

	public EpisodeMessageSendStateChangeEvent(EpisodeMessage message, State state, ApiError error) {
		_message = message;
		_state   = state;
		_error   = error;
	}

	public EpisodeMessage getMessage() {
		return _message;
	}

	public State getState() {
		return _state;
	}

	/**
	 * @return The error of a FAILURE, else null
	 */
	public ApiError getError() {
		return _error;
	}
}
