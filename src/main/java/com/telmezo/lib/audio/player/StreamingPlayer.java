/*
 * Plays one episode as an optional preroll followed by the streamed content, driving two
 * AudioPlayer instances and exposing a single State to a StreamingPlayerListener. play() builds
 * both players, prepares them at once and makes the preroll current when it exists. Each player's
 * listener starts playback only for the current player, and when the preroll finishes, fails or
 * stops it hands over to the content player. The playback position is the stored offset plus the
 * content player's position, and that sum is folded back into the offset whenever the content
 * player is released. A timer task polls the position every 500 ms.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class plays an episode streaming from the content server and, when
 * starting from the beginning, it also plays a preroll before the episode.
 */
public class StreamingPlayer implements WaveformSource {

    /**
     * Outward state reported to the listener; while it is STOPPED or ENDED, stop() does nothing.
     */
    public enum State {
        BUFFERING,
        PLAYING,
        STOPPED,
        ENDED,
        ERROR
    }

    // Dependencies
    private final Context _context;
    protected AudioPlayer _prerollPlayer;
    protected AudioPlayer _contentPlayer;
    /**
     * Points at whichever player may start and drive the outward state; both listeners compare
     * against it, so the content player prepared in parallel stays silent until the preroll is
     * done.
     */
    protected AudioPlayer _currentPlayer;

    // Config
    private final int _episodeId;
    private final boolean _waveformEnabled;
    private final String _referrer;

    // Status handling
    private int _positionOffset;
    /**
     * Set as soon as a preroll player is created, so a later play(0) on this instance goes
     * straight to the content even if that preroll failed.
     */
    private boolean _prerollPlayed;

    // Audio handling
    private final ApiManager _apiManager;
    /**
     * Starts as STOPPED and changes only through _setState, which is also the only place the
     * listener is notified.
     */
    private State _currState;
    private StreamingPlayerListener _listener;
    private final AudioPlayerListener _prerollPlayerListener;
    private final AudioPlayerListener _contentPlayerListener;

    // Audio progress
    private final Timer _timer;
    /**
     * Non-null only while a polling task is scheduled on _timer; a cancelled TimerTask cannot be
     * scheduled again, so every start creates a new one.
     */
    private ProgressUpdater _progressUpdaterTask;

    public StreamingPlayer(Context context,
                           Timer timer,
                           int episodeId,
                           ApiManager apiManager,
                           boolean waveformEnabled,
                           String referrer
    ) {
        _timer = timer;
        _context = context;
        _episodeId = episodeId;
        _positionOffset = 0;

        // Audio handling
        _apiManager = apiManager;
        _waveformEnabled = waveformEnabled;
        _prerollPlayer = null;
        _contentPlayer = null;
        _currentPlayer = null;
        _currState = State.STOPPED;
        _listener = null;
        _referrer = referrer;
        _prerollPlayed = false;
        _prerollPlayerListener = new PrerollPlayerListener();
        _contentPlayerListener = new ContentPlayerListener();
    }

    // ----------------------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------------------


    public void setListener(StreamingPlayerListener listener) {
        _listener = listener;
    }



    /**
     * Delegates to the current player, so the waveform follows the preroll first and then the
     * content; null when no player is current.
     */
    public WaveformSource.Point getWaveformPoint() {
        return _currentPlayer != null ? _currentPlayer.getWaveformPoint() : null;
    }

    /**
     * Start playing the episode.
     * @param positionOffset The position from which start the playback
     */
    public void play(int positionOffset) {
        // Releases any previous players so their position is folded into the offset and their
        // listeners are detached; this does nothing while the state is STOPPED or ENDED, including
        // on the first call.
        stop();

        // Move the episode playback at the provided offset
        _positionOffset = Math.max(0, positionOffset);

        // If it's the episode from the beginning and the preroll hasn't been played yet,
        // then we start playing the preroll.
        if (_positionOffset == 0 && !_prerollPlayed) {
            // The preroll always starts at 0; the content player below is created in either case,
            // so both URL fetches run concurrently.
            _prerollPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.PREROLL, _apiManager, _episodeId, 0, _waveformEnabled, _referrer);
            _prerollPlayer.setListener(_prerollPlayerListener);

            // NOTE: We're assuming the preroll play will always succeed
            _prerollPlayed = true;
        }

        // Create the content player
        _contentPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.EPISODE, _apiManager, _episodeId, _positionOffset, _waveformEnabled, _referrer);
        _contentPlayer.setListener(_contentPlayerListener);

        // The current player is the one that will play first
        _currentPlayer = _prerollPlayer != null ? _prerollPlayer : _contentPlayer;

        // Prepare the players (or player)
        if (_prerollPlayer != null) _prerollPlayer.prepare();
        // Preparing the content now lets it buffer during the preroll; its READY_TO_PLAY is
        // ignored until it becomes the current player.
        _contentPlayer.prepare();

        // Polling starts before any player is ready; repeated calls are ignored while a task is
        // already scheduled.
        _startPollingPosition();
    }


    public void stop() {
        // The content listener has already stopped polling and released the content player on its
        // own terminal states, so nothing is left to free here.
        if (_currState == State.STOPPED || _currState == State.ENDED) return;

        // Stop polling the position
        _stopPollingPosition();

        // Release players
        _releasePrerollPlayer();
        _releaseContentPlayer();

        // Update state
        _setState(State.STOPPED);
    }


    public int getCurrentPosition() {
        // Example: after play(30000) and 12000 ms of streamed audio this returns 42000; after a
        // release the offset itself holds 42000 and the player is null, so the value does not
        // jump.
        int output = _positionOffset;

        if (_contentPlayer != null) {
            output += _contentPlayer.getCurrentPosition();
        }

        return output;
    }

    // ----------------------------------------------------------------------------------
    // Protected
    // ----------------------------------------------------------------------------------

    protected AudioPlayer _createAudioPlayer(TelmezoAudioPlayer.Type type, ApiManager apiManager, int episodeId, int positionOffset, boolean waveformEnabled, String referrer) {
        // Protected factory so subclasses can supply a different AudioPlayer.
        return new TelmezoAudioPlayer(_context, type, apiManager, episodeId, positionOffset, waveformEnabled, referrer);
    }


    // ----------------------------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------------------------

    private void _setState(State state) {
        // Repeated states are dropped, so the listener sees each transition once.
        if (_currState != state) {
            _currState = state;

            if (_listener != null) {
                _listener.onStreamingPlayerStateChange(this, state);
            }
        }
    }


    private void _releasePrerollPlayer() {
        if (_prerollPlayer != null) {
            // The listener is cleared before stop() and release() so the state changes they cause
            // are not routed back into PrerollPlayerListener.
            _prerollPlayer.setListener(null);
            _prerollPlayer.stop();
            _prerollPlayer.release();
            _prerollPlayer = null;
        }
    }


    private void _releaseContentPlayer() {
        if (_contentPlayer != null) {
            // Adds the played stream time to the offset before the player goes away, keeping
            // getCurrentPosition continuous across a release.
            _positionOffset += _contentPlayer.getCurrentPosition();
            _contentPlayer.setListener(null);
            _contentPlayer.stop();
            _contentPlayer.release();
            _contentPlayer = null;
        }
    }

    // ----------------------------------------------------------------------------------
    // Audio progress
    // ----------------------------------------------------------------------------------

    protected void _startPollingPosition() {
        // Internal progress polling
        if (_progressUpdaterTask == null) {
            _progressUpdaterTask = new ProgressUpdater();
            // Runs at once and then every 500 ms on the Timer's own thread.
            _timer.scheduleAtFixedRate(_progressUpdaterTask, 0, 500);
        }
    }


    protected void _stopPollingPosition() {
        if (_progressUpdaterTask != null) {
            _progressUpdaterTask.cancel();
            _progressUpdaterTask = null;
        }
    }


    private class ProgressUpdater extends TimerTask {

        /**
         * Bound to the main looper, so the position is read on the main thread rather than on the
         * timer thread.
         */
        private final Handler _handler = new Handler(Looper.getMainLooper());
        private final Runnable _updater = new Runnable() {
            @Override
            public void run() {
                getCurrentPosition();
            }
        };

        @Override
        public void run() {
            _handler.post(_updater);
        }
    }

    // ----------------------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------------------

    private class PrerollPlayerListener implements AudioPlayerListener {

        @Override
        public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state) {
            switch (state) {
                case READY_TO_PLAY:
                    // The preroll stays current until it terminates, so it starts as soon as its
                    // URL and stream are ready.
                    if (player == _currentPlayer) {
                        player.play();
                    }
                    break;

                case PLAYING:
                    if (player == _currentPlayer) {
                        _setState(State.PLAYING);
                    }
                    break;

                case ERROR:
                case STOPPED:
                case ENDED:
                    // Released before the handover; the player argument still refers to it, so the
                    // comparison below works even though _prerollPlayer is now null.
                    _releasePrerollPlayer();

                    if (player == _currentPlayer) {
                        _currentPlayer = _contentPlayer;

                        // The content may already be null, because ContentPlayerListener releases
                        // it on its own terminal state, or it may be in ERROR; either way the
                        // stream as a whole fails.
                        if (_contentPlayer == null || _contentPlayer.getState() == AudioPlayer.State.ERROR) {
                            _setState(State.ERROR);
                        } else if (_contentPlayer.getState() == AudioPlayer.State.READY_TO_PLAY) {
                            _contentPlayer.play();
                        } else {
                            // Content is still preparing or buffering; now that it is current, its
                            // own READY_TO_PLAY will start it.
                            _setState(State.BUFFERING);
                        }
                    }
                    break;

                case PREPARING:
                case BUFFERING:
                    if (player == _currentPlayer) {
                        _setState(State.BUFFERING);
                    }
                    break;
            }
        }
    }


    private class ContentPlayerListener implements AudioPlayerListener {

        @Override
        public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state) {
            // Terminal states release the content player whether or not it is current, which also
            // folds its position into the offset.
            if (state == AudioPlayer.State.ERROR || state == AudioPlayer.State.STOPPED || state == AudioPlayer.State.ENDED) {
                _stopPollingPosition();
                _releaseContentPlayer();
            }

            // player is the callback's own reference and stays valid after the release above, so a
            // terminal state of the current content player is still reported outward.
            if (player == _currentPlayer) {
                switch (state) {
                    case READY_TO_PLAY:
                        player.play();
                        break;

                    case PLAYING:
                        _setState(State.PLAYING);
                        break;

                    case ERROR:
                        _setState(State.ERROR);
                        break;

                    case STOPPED:
                        _setState(State.STOPPED);
                        break;

                    case ENDED:
                        _setState(State.ENDED);
                        break;

                    case PREPARING:
                    case BUFFERING:
                        _setState(State.BUFFERING);
                        break;
                }
            }
        }
    }

}
