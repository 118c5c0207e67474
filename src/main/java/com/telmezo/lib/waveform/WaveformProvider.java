package com.telmezo.lib.waveform;

import java.util.List;

/**
 * Hands out the waveform points sampled so far.
 */
public
interface WaveformProvider {
	
	/**
	 * A copy of the most recent points, oldest first; empty when nothing has been sampled.
	 */
	public
	List<WaveformSource.Point> getPoints();
	
}
