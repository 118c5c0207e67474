/*
 * Client-side handle to a player service. It binds to the given service class on construction so
 * that the getters can read its state, and it sends play, seek and stop commands as start intents
 * with actions PLAY, SEEK and STOP plus EPISODE and OFFSET extras. Until the binding completes, or
 * after the service disconnects, the getters return fallbacks: null, UNLOADED, STOPPED or 0.
 */
package com.telmezo.lib.audio.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.waveform.WaveformProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class PlayerManager {

	private final Logger _logger;
	private PlayerService _playerService;
	private final PlayerServiceConnection _serviceConnection;
	private final Context _context;
	/**
	 * Must name a PlayerService subclass: the intents target it, and onServiceConnected casts its
	 * binder to PlayerServiceBinder.
	 */
	private final Class _serviceClass;
	
	public
	PlayerManager(Context context, Class serviceClass) {
		_context = context;
		_serviceClass = serviceClass;
		_logger = LoggerFactory.getLogger(PlayerManager.class);
		_serviceConnection = new PlayerServiceConnection();
		
		// BIND_AUTO_CREATE creates the service if it is not running; binding is asynchronous, so
		// _playerService stays null until onServiceConnected runs.
		_context.bindService(new Intent(_context, _serviceClass), _serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public
	WaveformProvider getWaveformProvider() {
		return _playerService != null ? _playerService.getWaveformProvider() : null;
	}
	
	public
	void play() {
		Intent intent = new Intent(_context, _serviceClass);
		intent.setAction("PLAY");
		
		// startService delivers the intent to onStartCommand even when the service is already
		// running, so commands work before binding finishes.
		_context.startService(intent);
	}
	
	public
	void play(Episode episode) {
		Intent intent = new Intent(_context, _serviceClass);
		intent.setAction("PLAY");
		intent.putExtra("EPISODE", episode);
		
		_context.startService(intent);
	}
	
	public
	void seek(int offset) {
		Intent intent = new Intent(_context, _serviceClass);
		intent.setAction("SEEK");
		// The service treats a negative offset as 0.
		intent.putExtra("OFFSET", offset);
		
		_context.startService(intent);
	}
	
	public
	void stop() {
		Intent intent = new Intent(_context, _serviceClass);
		intent.setAction("STOP");
		
		_context.startService(intent);
	}
	
	public
	LoadingState getLoadingState() {
		return _playerService != null ? _playerService.getLoadingState() : LoadingState.UNLOADED;
	}
	
	public
	PlaybackState getPlaybackState() {
		return _playerService != null ? _playerService.getPlaybackState() : PlaybackState.STOPPED;
	}
	
	public
	Episode getCurrentEpisode() {
		return _playerService != null ? _playerService.getCurrentEpisode() : null;
	}
	
	public
	int getCurrentLength() {
		return _playerService != null ? _playerService.getCurrentLength() : 0;
	}
	
	public
	int getCurrentPosition() {
		return _playerService != null ? _playerService.getCurrentPosition() : 0;
	}
	
	private
	class PlayerServiceConnection implements ServiceConnection {

		@Override
		public
		void onServiceConnected(ComponentName name, IBinder service) {
			_logger.info("PlayerService connected successfully");
			
			// The cast works because PlayerService.onBind returns its own PlayerServiceBinder.
			_playerService = ((PlayerService.PlayerServiceBinder)service).getService();
		}

		@Override
		public
		void onServiceDisconnected(ComponentName name) {
			_playerService = null;
		}
	}
}
