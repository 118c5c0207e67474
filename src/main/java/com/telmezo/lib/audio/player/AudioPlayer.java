/*
 * Contract for a player of one stream that moves through the State values below and also supplies
 * waveform points as a WaveformSource.
 */
package com.telmezo.lib.audio.player;

import com.telmezo.lib.waveform.WaveformSource;

public
interface AudioPlayer extends WaveformSource {
	
	public static
	enum State {
		IDLE,
		PREPARING,
		READY_TO_PLAY,
		PLAYING,
		BUFFERING,
		STOPPED,
		ENDED,
		ERROR
	}
	
	public
	void setListener(AudioPlayerListener listener);
	
	public
	void release();
	
	public
	void prepare();
	
	public
	void play();
	
	public
	void stop();
	
	public
	int getCurrentPosition();
	
	public
	State getState();
	
}
