/*
 * Android service that plays one episode at a time. It loads episode metadata, takes audio focus,
 * a wifi lock and foreground status, and drives a StreamingPlayer whose state changes it turns
 * into LoadingState and PlaybackState events on the EventBus. Commands arrive either as start
 * intents parsed by _handleIntent or as direct calls on the bound instance. reset() tears
 * everything down before a different episode is loaded. _onPlayerStop and _onPlayerError give back
 * focus, the lock and foreground status, except that a stop during a transient focus loss keeps
 * them so playback can resume. Subclasses supply the referrer and the foreground notification.
 */
package com.telmezo.lib.audio.player;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.util.ObjectUtil;
import com.telmezo.lib.util.TimerManager;
import com.telmezo.lib.waveform.WaveformDynamicProvider;
import com.telmezo.lib.waveform.WaveformProvider;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract
class PlayerService extends Service implements OnAudioFocusChangeListener {

	private Logger _logger;
	private final IBinder binder = new PlayerServiceBinder();
	private EventBus _bus;
	private ApiManager _api;
	private AudioManager _audioManager;
	private WifiLock _wifiLock;
	private Episode _currEpisode;
	/**
	 * Position reported while no player exists; play() stores the requested offset here, and
	 * reset() sets it to 0.
	 */
	private int _currOffset;
	private StreamingPlayer _currPlayer;
	private StreamingPlayerHandler _playerHandler;
	private WaveformDynamicProvider _waveformProvider;
	/**
	 * Set on a transient focus loss so that the stop which follows keeps focus, the lock and
	 * foreground status, and the next focus gain resumes playback.
	 */
	private boolean _shouldResumeSoon;
	private LoadingState _currLoadingState;
	private PlaybackState _currPlaybackState;
	/**
	 * Holds pending API requests so that reset() can abort them.
	 */
	private AsyncFutureGroup _futures;
	
	// ---------------------------------------------------
	// Service System Methods
	// ---------------------------------------------------
		
	protected abstract
	String _getReferrer();
	
	protected abstract
	Notification _buildNotification(Episode episode);
	
	@Override
	public
	void onCreate() {
		super.onCreate();
		
		_logger = LoggerFactory.getLogger(PlayerService.class);
		_bus = _getEventBus();
		_api = _getApiManager();
		_audioManager = _getAudioManager();
		_waveformProvider = _createWaveformProvider();
		_wifiLock = _createWifiLock();
		_currOffset = 0;
		_currEpisode = null;
		_shouldResumeSoon = false;
		_currLoadingState = LoadingState.UNLOADED;
		_currPlaybackState = PlaybackState.STOPPED;		
		_futures = new AsyncFutureGroup();
		_playerHandler = new StreamingPlayerHandler();
		
		// Registration lets onEventMainThread receive like changes.
		_bus.register(this);
	}

	@Override
	public
	void onDestroy() {
		// Stops the player and gives back the wifi lock, audio focus, waveform timer and requests.
		reset();
		_bus.unregister(this);
		super.onDestroy();
	}

	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId) {
		_handleIntent(intent);
		
		// The restart mode comes from the base Service; a null intent is ignored by _handleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public
	IBinder onBind(Intent intent) {
		return binder;
	}
	
	// ---------------------------------------------------
	// Player Control
	// ---------------------------------------------------
	
	public
	void load(Episode episode) {
		// Loading the episode that is already current does nothing, so play() can call load() on
		// every call without restarting playback.
		if( ! ObjectUtil.safeEquals(_currEpisode, episode) ) {
			_logger.info("Loading episode: " + episode.getEpisodeId());
		
			// Tears down the previous episode's player, requests and held resources before
			// switching.
			reset();
			
			_currEpisode = episode;
			_setLoadingState(LoadingState.LOADING);
			
			// An episode that already carries every field checked by _hasEpisodeEnoughData skips
			// the API call and becomes LOADED at once.
			if( _hasEpisodeEnoughData(_currEpisode) ) {
				_onLoadSuccess(_currEpisode);
			}
			else {
				// The callback runs on the main thread; joining _futures lets reset() abort the
				// request if another episode is loaded first.
				_api.getEpisode(episode.getEpisodeId())
					.notify(_futures)
					.notify(new ApiCallbackMainThread<Episode>(new ApiCallbackBase<Episode>() {
							@Override 
							public void onSuccess(Episode episode) { PlayerService.this._onLoadSuccess(episode); }
							
							@Override
							public void onFailure(ApiError error) { PlayerService.this._onLoadFailure(error); }
						}
					));
			}
		}
	}
	
	public
	void seek(int offset) {
		if( _currEpisode != null )
			play(_currEpisode, offset);
	}	
	
	public
	void play() {
		if( _currEpisode != null )
			play(_currEpisode, getCurrentPosition());
	}
	
	public
	void play(Episode episode) {
		// Replaying the current episode continues from its current position; a different episode
		// starts at 0.
		play(episode, ObjectUtil.safeEquals(_currEpisode, episode) ? getCurrentPosition() : 0);
	}

	public
	void play(Episode episode, int offset) {
		_logger.info("Start playing episode: " + episode.getEpisodeId() + " from offset: " + offset);
		
		// Load the episode
		load(episode);
		
		// Stop the current player (if any)
		if( _currPlayer != null )
			_currPlayer.stop();
		
		// Handle the case we're trying to play at the end
		// of a audio file, we should play from the start.
		if( getCurrentLength() > 0 && offset >= getCurrentLength() - 1000)
			offset = 0;
		
		// Set the offset
		_currOffset = offset;
		_shouldResumeSoon = false;

		// Request audio focus
		int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if( result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
			_logger.error("Unable to start playback, audio focus not granted");
		}
		else {
			_logger.info("Audio focus granted. Enter foreground state and starting playback");
			
			_acquireWifiLock();
			_startForeground(episode);
			
			// The player is reused for seeks and resumes of the same episode; reset() clears it
			// when the episode changes.
			if( _currPlayer == null ) {
				_currPlayer = _createStreamingPlayer(episode.getEpisodeId(), _api, episode.isLive(), _getReferrer());
				_currPlayer.setListener(_playerHandler);
				
				// isLive() is passed as the player's waveform flag, and the dynamic waveform
				// provider is started only in that case.
				if( episode.isLive() )
					_waveformProvider.start(_currPlayer);
			}
			
			_currPlayer.play(offset);
		}
	}
	
	public
	void stop() {
		if( _currPlayer != null )
			_currPlayer.stop();
	}
	
	public
	void reset() {
		// Stop dynamic waveform provider
		_waveformProvider.stop();
		
		// Detached before stopping so that this player's final state change is not handled.
		if( _currPlayer != null ) {
			_currPlayer.setListener(null);
			_currPlayer.stop();
			_currPlayer = null;
		}
		
		// These events still carry the old episode, since _currEpisode is cleared only afterwards.
		_setPlaybackState(PlaybackState.STOPPED);
		_releaseResources();
		_futures.abort();
		_currOffset = 0;
		_currEpisode = null;
		_setLoadingState(LoadingState.UNLOADED);
	}
	
	public
	LoadingState getLoadingState() {
		return _currLoadingState;
	}

	public
	PlaybackState getPlaybackState() {
		return _currPlaybackState;
	}
	
	public
	Episode getCurrentEpisode() {
		return _currEpisode;
	}
	
	public
	int getCurrentLength() {
		return _currEpisode != null ? _currEpisode.getLength() : 0;
	}
	
	public
	int getCurrentPosition() {
		// With no player this is the last requested offset, or 0 after reset().
		return _currPlayer == null ? _currOffset : _currPlayer.getCurrentPosition(); 
	}
	
	public
	WaveformProvider getWaveformProvider() {
		return _waveformProvider;
	}
	
	// ---------------------------------------------------
	// Internals
	// ---------------------------------------------------
	
	private
	void _handleIntent(Intent intent) {
		if( intent == null || intent.getAction() == null )
			return;
		
		final String action = intent.getAction();
		final Episode episode = (Episode) intent.getSerializableExtra("EPISODE");
		// -1 marks a missing OFFSET, so PLAY can tell "no offset" apart from an explicit 0.
		final int offset = intent.getIntExtra("OFFSET", -1);
		
		if( action.equals("STOP") ) {
			// A user stop also cancels a resume pending after a transient focus loss, because
			// stop() alone would leave the resources held.
			_dropPendingResume();
			stop();
		}
		else if( action.equals("SEEK") ) {
			// SEEK without an OFFSET seeks to 0.
			seek(Math.max(offset, 0));
		}
		else if( action.equals("PLAY") ) {
			// PLAY with no episode resumes the current one; with an episode but no offset it
			// continues if that episode is current, otherwise it starts at 0.
			if( episode == null )
				play();
			else if( offset < 0 )
				play(episode);
			else
				play(episode, offset);
		}		
	}
	
	private
	void _onLoadSuccess(Episode episode) {
		_currEpisode = episode;
		_setLoadingState(LoadingState.LOADED);
	}
	
	private
	void _onLoadFailure(ApiError error) {
		_setLoadingState(LoadingState.LOADED);
	}
	
	private
	void _setLoadingState(LoadingState state) {
		// Events are posted only on a real change, each carrying the episode that is current at
		// that moment.
		if( state != _currLoadingState ) {
			_currLoadingState = state;
			_bus.post(new PlayerLoadingChangeEvent(state, _currEpisode));
		}
	}
	
	private
	void _setPlaybackState(PlaybackState state) {
		if( state != _currPlaybackState ) {
			_currPlaybackState = state;
			_bus.post(new PlayerPlaybackChangeEvent(state, _currEpisode));
		}
	}	
	
	private
	boolean _hasEpisodeEnoughData(Episode episode) {
	    // Every listed field must be present; any missing one sends load() to the API.
	    return episode != null &&
				episode.getTitle() != null &&
		        episode.getType() != null &&
		        episode.getAuthor() != null &&
		        episode.existLength() &&
		        episode.existLike() &&
		        episode.getSiteUrl() != null &&
		        episode.existDownloadEnabled();
	}
	
	protected
	void _onPlayerPlay() {
		_setPlaybackState(PlaybackState.PLAYING);
	}
	
	protected
	void _onPlayerBuffering() {
		_setPlaybackState(PlaybackState.BUFFERING);
	}
	
	protected
	void _onPlayerStop() {
		_logger.info("Player stopped. Exiting foreground state and releasing resources");
		
		// During a transient focus loss the resources are kept so that onAudioFocusChange can
		// resume directly.
		if( ! _shouldResumeSoon )
			_releaseResources();
		
		_setPlaybackState(PlaybackState.STOPPED);
	}
	
	protected
	void _onPlayerError() {
		_logger.error("Player error. Exiting foreground state and releasing resources");
		
		// Unlike a stop, an error also halts the dynamic waveform and releases resources even when
		// a resume is pending.
		_waveformProvider.stop();
		_releaseResources();
		_setPlaybackState(PlaybackState.STOPPED);
	}
	
	// ---------------------------------------------------
	// Handlers
	// ---------------------------------------------------
	
	public
	void onEventMainThread(EpisodeLikeChangeEvent event) {
		// Keeps the loaded episode's like flag in step with changes posted elsewhere.
		if( _currEpisode != null && _currEpisode.getEpisodeId() == event.getEpisodeId() ) 
			_currEpisode.setLike(event.getLike());
	}

	@Override
	public
	void onAudioFocusChange(int focusChange) {
		switch( focusChange ) {
			case AudioManager.AUDIOFOCUS_GAIN:
				_logger.info("Re-gained audio focus. Resume playback: " + _shouldResumeSoon);
				
				// Only a resume pending after a transient loss restarts playback, at the current
				// position; any other gain changes nothing.
				if( _shouldResumeSoon ) {
					_shouldResumeSoon = false;
					play(_currEpisode, getCurrentPosition());			
				}
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS:
				_logger.info("Audio focus lost. Stopping playback");				

				_dropPendingResume();
				stop();
				break;
				
			// Ducking is handled like a transient loss: playback pauses rather than lowering its
			// volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				_logger.info("Audio focus temporarily lost. Pausing playback");				
				
				_shouldResumeSoon = true;
				stop();
				break;
		}
	}
	
	// ---------------------------------------------------
	// StreamingPlayerListener
	// ---------------------------------------------------
		
	private
	void _onPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state) {
		// Make sure it's notifying of its own state
		if( player != _currPlayer )
			return;
		
		switch( state ) {
			case BUFFERING:
				_onPlayerBuffering();
				break;
				
			case ENDED:
				// An ENDED that arrives before the last 1000 of a known length counts as an error;
				// otherwise it falls through to the STOPPED handling. E.g. length 60000: position
				// 58500 gives an error, position 59200 a stop.
				if( ! _hasStoppedSafely(getCurrentPosition()) ) {
					_logger.warn("ENDED notification came too early. Switch to ERROR state");
					
					_onPlayerError();
					break;
				}
				
			case STOPPED:
				_onPlayerStop();
				break;
			
			case PLAYING:
				_onPlayerPlay();
				break;
				
			case ERROR:
				_onPlayerError();
				break;
		}
	}
	
	/**
	 * During a transient focus loss the player is already stopped, so a later stop() reports
	 * nothing: the pending resume is dropped here and what it kept is released.
	 */
	private
	void _dropPendingResume() {
		if( _shouldResumeSoon ) {
			_shouldResumeSoon = false;
			_releaseResources();
		}
	}
	
	/**
	 * True when the length is unknown (0 or less) or the position is within 1000 of the end.
	 */
	protected
	boolean _hasStoppedSafely(int currPosition) {
		return getCurrentLength() <= 0 || currPosition >= getCurrentLength() - 1000;
	}
	
	protected
	void _releaseResources() {
		// Gives back the foreground status, audio focus and wifi lock that play() takes once focus
		// is granted.
		_stopForeground();				
		_audioManager.abandonAudioFocus(this);
		_releaseWifiLock();
	}
	
	// -----------------------------------------------------
	// Factories methods
	// -----------------------------------------------------
	
	@SuppressWarnings("deprecation")
	protected
	void _acquireWifiLock() {
		_wifiLock.acquire();
	}
	
	@SuppressWarnings("deprecation")
	protected
	void _releaseWifiLock() {
		_wifiLock.release();
	}
	
	protected
	EventBus _getEventBus() {
		return EventBus.getDefault();
	}
	
	protected
	ApiManager _getApiManager() {
		return Managers.getManager(ApiManager.class);
	}
	
	protected
	AudioManager _getAudioManager() {
		return (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	protected
	WifiLock _createWifiLock() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "telmezo_player");
		
		// Not reference-counted, so a single release() frees the lock however many times play()
		// acquired it.
		lock.setReferenceCounted(false);
		
		return lock;
	}

	protected
	StreamingPlayer _createStreamingPlayer(int episodeId, ApiManager api, boolean waveformEnabled, String referrer) {
		return new StreamingPlayer(this, Managers.getManager(TimerManager.class).getTurkTimer(), episodeId, api, waveformEnabled, referrer);
	}
	
	protected
	WaveformDynamicProvider _createWaveformProvider() {
		return new WaveformDynamicProvider(Managers.getManager(TimerManager.class).getSwissTimer());
	}
	
	protected
	void _startForeground(Episode episode) {
		// Using the same notification id on each play() replaces the notification instead of
		// adding another one.
		startForeground(
			10001,
			_buildNotification(episode)
		);
	}

	protected
	void _stopForeground() {
		// Passing true also removes the notification.
		stopForeground(true);
	}
	
	/**
	 * Forwards player callbacks; _onPlayerStateChange ignores those from a player that is no
	 * longer current.
	 */
	private
	class StreamingPlayerHandler implements StreamingPlayerListener {

		@Override
		public
		void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state) {
			_onPlayerStateChange(player, state);
		}		
	}
	
	// -----------------------------------------------------
	// Binder class
	// -----------------------------------------------------
	
	public
	class PlayerServiceBinder extends Binder {
		/**
		 * Returned by onBind; PlayerManager casts the binder to reach this instance directly,
		 * which works only within the same process.
		 */
		public
		PlayerService getService() {
			return PlayerService.this;
		}
	}
}
