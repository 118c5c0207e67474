package com.telmezo.lib.audio.player;

/**
 * Told of every state change of a StreamingPlayer, on the main thread.
 */
public
interface StreamingPlayerListener {
	
	public
	void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state);
	
}
