package com.telmezo.lib.audio.player;

/**
 * What the player service's audio is doing, as shown by the play/pause controls.
 */
public
enum PlaybackState {
	STOPPED,
	BUFFERING,
	PLAYING
}
