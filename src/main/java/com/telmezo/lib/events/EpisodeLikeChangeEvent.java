package com.telmezo.lib.events;

/**
 * An episode's like for the signed-in user changed (or, after a failed change, is what the server kept).
 */
public class EpisodeLikeChangeEvent {
	private final int _episodeId;
	private final boolean _like;

	public EpisodeLikeChangeEvent(int episodeId, boolean like) {
		_episodeId = episodeId;
		_like      = like;
	}

	public int getEpisodeId() {
		return _episodeId;
	}

	public boolean getLike() {
		return _like;
	}
}
