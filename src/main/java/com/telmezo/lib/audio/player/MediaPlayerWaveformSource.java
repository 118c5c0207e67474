package com.telmezo.lib.audio.player;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waveform points of a MediaPlayer's audio session, read from its Visualizer. The optional
 * Equalizer is only enabled (with flat bands) so that the session's effect chain runs and the
 * Visualizer gets data. Sampled from a timer thread and released from the main thread, hence the
 * synchronized methods.
 */
public
class MediaPlayerWaveformSource implements WaveformSource {
	
	static final int CAPTURE_SIZE = 256;
	
	private final Logger _logger;
	private final Visualizer _visualizer;
	private final Equalizer _equalizer;
	private final byte[] _buffer;
	private boolean _capturing;
	
	public
	MediaPlayerWaveformSource(Visualizer visualizer, Equalizer equalizer) {
		_logger = LoggerFactory.getLogger(MediaPlayerWaveformSource.class);
		_visualizer = visualizer;
		_equalizer = equalizer;
		_buffer = new byte[CAPTURE_SIZE];
		
		// A failure here only costs the waveform (getWaveformPoint() answers null), never playback.
		try {
			if( _equalizer != null )
				_equalizer.setEnabled(true);
			
			// The capture size can only be changed while the Visualizer is disabled.
			_visualizer.setEnabled(false);
			_visualizer.setCaptureSize(CAPTURE_SIZE);
			_capturing = _visualizer.setEnabled(true) == Visualizer.SUCCESS;
		}
		catch( RuntimeException e ) {
			_logger.warn("Unable to start the Visualizer: " + e.getMessage(), e);
		}
	}
	
	/**
	 * The RMS amplitude of the last captured waveform (0..1), or null when not capturing.
	 */
	@Override
	public synchronized
	Point getWaveformPoint() {
		if( ! _capturing )
			return null;
		
		try {
			if( _visualizer.getWaveForm(_buffer) != Visualizer.SUCCESS )
				return null;
		}
		catch( IllegalStateException e ) {
			return null;
		}
		
		// Samples are unsigned 8-bit with silence at 128.
		double sum = 0;
		for( byte b : _buffer ) {
			int sample = (b & 0xFF) - 128;
			sum += sample * sample;
		}
		
		float amplitude = (float)Math.min(1.0, Math.sqrt(sum / _buffer.length) / 128.0);
		return new Point(amplitude, System.currentTimeMillis());
	}
	
	/**
	 * Releases the Visualizer and the Equalizer; later getWaveformPoint() calls answer null.
	 */
	public synchronized
	void release() {
		_capturing = false;
		_visualizer.release();
		
		if( _equalizer != null )
			_equalizer.release();
	}
}
