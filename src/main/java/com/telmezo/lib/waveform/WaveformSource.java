package com.telmezo.lib.waveform;

/**
 * Something playing audio that can say how loud it is right now.
 */
public
interface WaveformSource {
	
	/**
	 * The current sample, or null when the source has nothing to measure (not playing, or no
	 * capture available).
	 */
	public
	Point getWaveformPoint();
	
	/**
	 * One waveform sample: the amplitude (0 = silence, 1 = full scale) and when it was taken
	 * (System.currentTimeMillis()).
	 */
	public static
	class Point {
		
		private final float _amplitude;
		private final long _time;
		
		public
		Point(float amplitude, long time) {
			_amplitude = amplitude;
			_time = time;
		}
		
		public
		float getAmplitude() {
			return _amplitude;
		}
		
		public
		long getTime() {
			return _time;
		}
	}
}
