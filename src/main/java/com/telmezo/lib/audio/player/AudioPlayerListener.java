package com.telmezo.lib.audio.player;

/**
 * Told of every state change of an AudioPlayer, on the main thread.
 */
public
interface AudioPlayerListener {
	
	public
	void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state);
	
}
