package com.telmezo.lib.audio.player;

/**
 * Whether the player service holds an episode: none, one being fetched, or one ready to play.
 */
public
enum LoadingState {
	UNLOADED,
	LOADING,
	LOADED
}
