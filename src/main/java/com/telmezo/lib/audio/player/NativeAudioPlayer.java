/*
 * Wraps an Android MediaPlayer that streams one URL and tracks its progress as a State that
 * callers drive through prepare(), play(), stop() and release(). prepare() works only from IDLE
 * and starts asynchronous preparation. The MediaPlayer callbacks are reposted to the main looper,
 * where they move the state to READY_TO_PLAY, BUFFERING, PLAYING, ENDED or ERROR. Every change
 * after construction goes through _setState, which logs it and informs the listener, if one is
 * set, once per real change. With waveforms enabled, effects attached to the player's audio
 * session feed getWaveformPoint while audio is playing.
 */
package com.telmezo.lib.audio.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.telmezo.lib.util.DetectionUtil;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class NativeAudioPlayer implements AudioPlayer {

	private final Context _context;
	private final Logger _logger;
	private final String _streamUrl;
	private final MediaPlayerCallbacks _playerCallbacks;
	/**
	 * Fixed at construction; when false, prepare() leaves _waveformSource null, so
	 * getWaveformPoint returns null.
	 */
	private final boolean _waveformEnabled;
	
	private AudioPlayerListener _listener;
	/**
	 * Created by prepare() and set back to null by release().
	 */
	private MediaPlayer _player;
	private WaveformSource _waveformSource;
	private State _state;
	
	public
	NativeAudioPlayer(Context context, String streamUrl, boolean waveformEnabled) {
		_context = context;
		_streamUrl = streamUrl;
		_logger = LoggerFactory.getLogger(NativeAudioPlayer.class);
		_state = State.IDLE;
		_playerCallbacks = new MediaPlayerCallbacks();
		_waveformEnabled = waveformEnabled;
	}
	
	public
	void setListener(AudioPlayerListener listener) {
		_listener = listener;
	}
	
	public
	void release() {
		// There is nothing to free while IDLE, which also makes a repeated release() do nothing.
		if( _state == State.IDLE )
			return;
		
		// Cleared first so the final move to IDLE is not reported to the listener; set back at the
		// end so a later prepare() reports again.
		final AudioPlayerListener listener = _listener;
		_listener = null;
		
		// Released before the player itself, while the audio session it is attached to still
		// exists.
		if( _waveformSource != null && _waveformSource instanceof MediaPlayerWaveformSource ) {
			((MediaPlayerWaveformSource)_waveformSource).release();
			_waveformSource = null;
		}
		
		// Detached first so that reset() and release() below cannot feed events back into the
		// callbacks.
		_player.setOnPreparedListener(null);
		_player.setOnErrorListener(null);
		_player.setOnCompletionListener(null);
		_player.setOnInfoListener(null);
		_player.setOnSeekCompleteListener(null);
		_player.setOnBufferingUpdateListener(null);
		_player.reset();
		_player.release();
		_player = null;
		// Callbacks the old player has already posted would otherwise move IDLE on.
		_playerCallbacks._mainHandler.removeCallbacksAndMessages(null);
				
		_setState(State.IDLE);
		_listener = listener;
	}
	
	public
	void prepare() {
		// A new player is built on each call, so prepare() is ignored unless release() has first
		// returned the state to IDLE.
		if( _state != State.IDLE )
			return;
		
		try {
			// PREPARING is reported before any work, so the listener still sees it when a step
			// below throws and the state jumps to ERROR.
			_setState(State.PREPARING);
			
			_player = _createMediaPlayer();
			
			// Attached to the new player's audio session id; null when waveforms are off or the
			// Visualizer cannot be created.
			_waveformSource = _waveformEnabled ? _createWaveformSource(_player.getAudioSessionId()) : null;
			
			_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_player.setOnPreparedListener(_playerCallbacks);
			_player.setOnErrorListener(_playerCallbacks);
			_player.setOnCompletionListener(_playerCallbacks);
			_player.setOnInfoListener(_playerCallbacks);
			_player.setOnSeekCompleteListener(_playerCallbacks);
			_player.setOnBufferingUpdateListener(_playerCallbacks);
			
			_player.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
			_player.setDataSource(_streamUrl);			
			// Returns at once; onPrepared later moves the state to READY_TO_PLAY on the main
			// thread, or onError moves it to ERROR.
			_player.prepareAsync();
		}
		catch( Exception e ) {
			_logger.error("Unexpected exception while preparing audio player with url " + _streamUrl + " : " + e.getMessage(), e);
			_setState(State.ERROR);
		}
	}
	
	public
	void play() {
		// READY_TO_PLAY covers the first start, STOPPED a resume after pause(), and ENDED a
		// replay, for which MediaPlayer starts again from the beginning.
		if( getState() == State.READY_TO_PLAY || getState() == State.STOPPED || getState() == State.ENDED ) {
			_setState(State.PLAYING);
			_player.start();
		}
	}
	
	public
	void stop() {
		if( getState() == State.PLAYING || getState() == State.BUFFERING ) {
			// Paused, not stopped: a stopped MediaPlayer can't start() again without preparing.
			_player.pause();
			_setState(State.STOPPED);
		}
	}
	
	public
	int getCurrentPosition() {
		// IDLE, PREPARING and READY_TO_PLAY report 0; the other five states ask MediaPlayer.
		switch(getState()) {
			case PLAYING:
			case BUFFERING:
			case STOPPED:
			case ERROR:
			case ENDED:
				return _player.getCurrentPosition();
			
			default:
				return 0;			
		}
	}
	
	@Override
	public
	Point getWaveformPoint() {
		// Both fields are read once into locals, so the check and the call below work on the same
		// values.
		WaveformSource source = _waveformSource;
		final State state = _state;
		
		// Points come only while audio is moving; paused, ended or failed players yield null.
		if( source != null && (state == State.PLAYING || state == State.BUFFERING) )
			return source.getWaveformPoint();
		
		return null;
	}

	@Override
	public
	State getState() {
		return _state;
	}
	
	private
	void _setState(State state) {
		// Repeats are dropped, e.g. a seek completing while already PLAYING notifies no one.
		if( _state != state ) {
			_logger.info(String.format("Changed state from %s to %s (stream url: %s)", _state, state, _streamUrl));
			
			_state = state;
			
			if( _listener != null )
				_listener.onAudioPlayerStateChange(this, state);
		}
	}
		
	/**
	 * Overridable factory so that a subclass can supply its own MediaPlayer.
	 */
	@SuppressWarnings("deprecation")
	protected
	MediaPlayer _createMediaPlayer() {
		return new MediaPlayer();
	}
	
	/**
	 * The Equalizer is optional, but the Visualizer is required: without the Visualizer this
	 * returns null and frees any Equalizer it made.
	 */
	protected
	WaveformSource _createWaveformSource(int audioSessionId) {
		Equalizer equalizer = null;
		Visualizer visualizer = null;
		
		// Skip the Equalizer on devices where it's known to be buggy
		if( ! DetectionUtil.isEqualizerBuggy() ) {
			try {
				equalizer = new Equalizer(0, audioSessionId);
			}
			catch( Throwable e ) {
				_logger.warn("Unable to instance Equalizer: " + e.getMessage(), e);
			}
		}
		
		try {
			visualizer = new Visualizer(audioSessionId);
		}
		catch( Throwable e ) {
			_logger.warn("Unable to instance Visualizer: " + e.getMessage(), e);
			
			// Freed here because no waveform source will take ownership of it.
			if( equalizer != null )
				equalizer.release();
		}
		
		return visualizer != null ? new MediaPlayerWaveformSource(visualizer, equalizer) : null;
	}
	
	/**
	 * One object serves as all six MediaPlayer listeners so prepare() can register it for each;
	 * every callback that changes state posts its work to the main looper, so _setState and the
	 * listener run on that thread.
	 */
	private
	class MediaPlayerCallbacks implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

		/**
		 * Shared with release(), which clears its queue.
		 */
		private final Handler _mainHandler = new Handler(Looper.getMainLooper());
		
		@Override
		public
		void onBufferingUpdate(MediaPlayer mp, int percent) {}

		@Override
		public
		boolean onError(MediaPlayer mp, final int what, final int extra) {
			_mainHandler.post(new Runnable() {
				@Override
				public
				void run() {
					_logger.error(String.format("Playback error: %d, extra: %d (stream url: %s)", what, extra, _streamUrl));
					_setState(State.ERROR);
				}
			});
			
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		@Override
		public
		void onCompletion(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public
				void run() {
					_setState(State.ENDED);
				}
			});
		}

		@Override
		public
		void onPrepared(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public
				void run() {
					_setState(State.READY_TO_PLAY);
				}
			});
		}

		@Override
		public
		boolean onInfo(MediaPlayer mp, final int what, int extra) {
			_mainHandler.post(new Runnable() {
				@SuppressLint("InlinedApi")
				@Override
				public
				void run() {
					// Only the start and end of buffering change the state; other info codes are
					// ignored.
					switch( what ) {
						case MediaPlayer.MEDIA_INFO_BUFFERING_START:
							_setState(State.BUFFERING);
							break;
						case MediaPlayer.MEDIA_INFO_BUFFERING_END:
							_setState(State.PLAYING);
							break;						
					}
				}
			});
			
			// Reports the info as not handled; the posted task changes the state either way.
			return false;
		}

		@Override
		public
		void onSeekComplete(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public
				void run() {
					// Any completed seek moves the state to PLAYING.
					_setState(State.PLAYING);
				}
			});
		}		
	}
}
