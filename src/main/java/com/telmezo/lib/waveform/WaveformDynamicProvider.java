package com.telmezo.lib.waveform;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples a WaveformSource on a shared Timer, every SAMPLE_PERIOD_MS, between start() and stop(),
 * and keeps the last MAX_POINTS points. Null samples (source not playing) are skipped.
 */
public
class WaveformDynamicProvider implements WaveformProvider {
	
	static final long SAMPLE_PERIOD_MS = 50;
	static final int MAX_POINTS = 100;
	
	private final Timer _timer;
	private final LinkedList<WaveformSource.Point> _points;
	private TimerTask _task;
	
	public
	WaveformDynamicProvider(Timer timer) {
		_timer = timer;
		_points = new LinkedList<WaveformSource.Point>();
	}
	
	/**
	 * Starts sampling the source; a previous source is stopped first.
	 */
	public synchronized
	void start(final WaveformSource source) {
		stop();
		
		_task = new TimerTask() {
			@Override
			public
			void run() {
				_addPoint(this, source.getWaveformPoint());
			}
		};
		_timer.scheduleAtFixedRate(_task, 0, SAMPLE_PERIOD_MS);
	}
	
	/**
	 * Stops sampling and forgets the points. Does nothing when not started.
	 */
	public synchronized
	void stop() {
		if( _task != null ) {
			// A cancelled TimerTask can't be scheduled again; start() makes a new one.
			_task.cancel();
			_task = null;
		}
		
		_points.clear();
	}
	
	@Override
	public synchronized
	List<WaveformSource.Point> getPoints() {
		return new ArrayList<WaveformSource.Point>(_points);
	}
	
	private synchronized
	void _addPoint(TimerTask task, WaveformSource.Point point) {
		// A run already under way when stop() cancelled its task adds nothing.
		if( point == null || task != _task )
			return;
		
		_points.addLast(point);
		
		if( _points.size() > MAX_POINTS )
			_points.removeFirst();
	}
}
