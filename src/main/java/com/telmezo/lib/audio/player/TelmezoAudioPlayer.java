/*
 * Wraps a NativeAudioPlayer behind the AudioPlayer interface after first asking ApiManager for the
 * URL to stream, either the episode's preroll or its content from a given offset. prepare() moves
 * from IDLE to PREPARING and starts the fetch. On success a native player is built for the URL,
 * and its state changes are mirrored into this player's own state and passed to the listener.
 * Until the native player exists, play and stop do nothing, and position and waveform return 0 and
 * null. release() aborts a pending fetch, frees the native player and returns to IDLE without
 * notifying the listener.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmezoAudioPlayer implements AudioPlayer {

    public enum Type {
        PREROLL,
        EPISODE
    }

    // Dependencies
    private final Context _context;
    private final Type _type;
    private final ApiManager _apiManager;

    // Config
    private final int _episodeId;
    private final boolean _waveformEnabled;
    private final String _referrer;
    /**
     * Start position sent with the content URL request; not used for prerolls.
     */
    private final int _offset;

    // Playback
    private State _state;
    private AudioPlayerListener _listener;
    /**
     * Null until the URL fetch succeeds, and again after release.
     */
    protected NativeAudioPlayer _nativePlayer;

    // Utilities
    private final Logger _logger;

    // Async operations
    protected ApiFuture<String> _future;


    public TelmezoAudioPlayer(Context context,
                               final Type type,
                               ApiManager apiManager,
                               int episodeId,
                               int offset,
                               boolean isWaveformEnabled,
                               String referrer
    ) {
        _context = context;
        _type = type;
        _apiManager = apiManager;
        _episodeId = episodeId;
        _waveformEnabled = isWaveformEnabled;
        _referrer = referrer;
        _offset = offset;

        // Playback
        _state = State.IDLE;
        _listener = null;
        _nativePlayer = null;

        // Utilities
        _logger = LoggerFactory.getLogger(TelmezoAudioPlayer.class);

        // Async operations
        _future = null;
    }


    public void setListener(AudioPlayerListener listener) {
        _listener = listener;
    }


    public void prepare() {
        // Fetch the URL to stream from
        if (_state == State.IDLE) {
            // Runs only from IDLE, so another call while a fetch or playback is under way does
            // nothing; after release() the player is IDLE again and can be prepared anew.
            _setState(State.PREPARING);

            switch (_type) {
                case PREROLL:
                    _future = _apiManager.getEpisodePrerollUrl(_episodeId);
                    break;

                case EPISODE:
                    _future = _apiManager.getEpisodeStreamingUrl(_episodeId, _offset, _referrer);
                    break;

                default:
                    _setState(State.ERROR);
                    return;
            }

            // The callback is wrapped in ApiCallbackMainThread before it is registered; each
            // outcome goes to a protected handler so subclasses can override it.
            _future.notify(new ApiCallbackMainThread<String>(new ApiCallbackBase<String>() {

                @Override
                public void onSuccess(String url) {
                    _onGetStreamUrlSuccess(url);
                }

                @Override
                public void onFailure(ApiError apiError) {
                    _onGetStreamUrlFailure(apiError);
                }

                @Override
                public void onDone() {
                    _onGetStreamUrlDone();
                }
            }));
        }
    }


    public void play() {
        // Before the fetch succeeds there is no native player and the call is ignored;
        // StreamingPlayer calls it only on READY_TO_PLAY, which comes from the native player.
        if (_nativePlayer != null) _nativePlayer.play();
    }


    public void stop() {
        if (_nativePlayer != null) _nativePlayer.stop();
    }


    public void release() {
        // Nothing to free in IDLE: the player was either never prepared or already released.
        if (_state == State.IDLE) return;

        // The listener is dropped first, so neither the native release nor the IDLE transition
        // below is reported.
        _listener = null;

        // Cancel the job while fetching the streaming URL
        if (_future != null) {
            // Aborts a URL fetch still in flight; _onGetStreamUrlDone clears the field once a
            // fetch completes, so a finished future is not aborted.
            _future.abort();
            _future = null;
        }

        // Release the native player
        if (_nativePlayer != null) {
            _nativePlayer.release();
            _nativePlayer = null;
        }

        // Update the state
        _setState(State.IDLE);
    }


    public int getCurrentPosition() {
        // Returns 0 until a native player exists; StreamingPlayer adds this value to its stored
        // offset.
        return _nativePlayer == null ? 0 : _nativePlayer.getCurrentPosition();
    }


    public State getState() {
        return _state;
    }


    public WaveformSource.Point getWaveformPoint() {
        return _nativePlayer == null ? null : _nativePlayer.getWaveformPoint();
    }

    // ----------------------------------------------------------------------------------
    // Protected
    // ----------------------------------------------------------------------------------

    protected void _onGetStreamUrlSuccess(String url) {
        _logger.info(String.format("Preparing playback (episode_id: %d, type: %s, url: %s)", _episodeId, _type, url));

        // Create and prepare the native player
        _nativePlayer = _createNativePlayer(url, _waveformEnabled);
        // NativePlayerListener maps native events onto this player's state; until it reports
        // READY_TO_PLAY, this player stays in PREPARING.
        _nativePlayer.setListener(new NativePlayerListener());
        _nativePlayer.prepare();
    }


    protected void _onGetStreamUrlFailure(ApiError error) {
        // HACK: HTTP 404 means there's no prerolls
        if (_type == Type.PREROLL && error.getStatusCode() == 404) {
            // ENDED lets StreamingPlayer's preroll listener move straight on to the content, as if
            // the preroll had played through.
            _setState(State.ENDED);
        } else {
            _logger.info(String.format("Error while fetching the stream url (episode_id: %d, type: %s, code: %s, message: %s)", _episodeId, _type, error.getStatusCode(), error.getMessage()));
            _setState(State.ERROR);
        }
    }


    protected void _onGetStreamUrlDone() {
        _future = null;
    }


    /**
     * Protected factory so subclasses can substitute the native player.
     */
    protected NativeAudioPlayer _createNativePlayer(String url, boolean waveformEnabled) {
        return new NativeAudioPlayer(_context, url, waveformEnabled);
    }


    protected void _setState(State state) {
        // Only real changes are logged and reported.
        if (_state != state) {
            _logger.info(String.format("TelmezoAudioPlayer changed state from %s to %s (episode_id: %d, type: %s)", _state, state, _episodeId, _type));

            _state = state;

            if (_listener != null) {
                _listener.onAudioPlayerStateChange(this, state);
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------------------

    private class NativePlayerListener implements AudioPlayerListener {

        @Override
        public void onAudioPlayerStateChange(AudioPlayer player, State state) {
            // States not listed here are not forwarded, so the PREPARING set in prepare() persists
            // until the native player becomes ready or fails.
            switch (state) {
                case READY_TO_PLAY:
                    _setState(State.READY_TO_PLAY);
                    break;

                case PLAYING:
                    _setState(State.PLAYING);
                    break;

                case BUFFERING:
                    _setState(State.BUFFERING);
                    break;

                case STOPPED:
                    _setState(State.STOPPED);
                    break;

                case ENDED:
                    _setState(State.ENDED);
                    break;

                case ERROR:
                    _setState(State.ERROR);
                    break;
            }
        }
    }

}
