package com.telmezo.lib.realtime;

import android.util.SparseArray;

import com.telmezo.lib.user.UserManager;

/**
 * Manage the real-time updates for multiple episodes.
 */
public class EpisodeRealtimeManager {
    // Dependencies
    private final UserManager _userManager;
    private final RealtimeClient _client;

    // State
    private SparseArray<EpisodeRealtimeHandler> _handlers;

    public EpisodeRealtimeManager(UserManager userManager, RealtimeClient client) {
        _userManager = userManager;
        _client = client;

        // State
        _handlers = new SparseArray<EpisodeRealtimeHandler>();
    }

    /**
     * Add a real-time listener.
     */
    public void addListener(int episodeId, EpisodeRealtimeListener listener) {
        // One handler per episode id, created when the first listener for that episode arrives.
        if(_handlers.get(episodeId) == null) {
            _handlers.put(episodeId, new EpisodeRealtimeHandler(_userManager, _client, episodeId));
        }

        _handlers.get(episodeId).addListener(listener);
    }

    /**
     * Remove a real-time listener.
     */
    public void removeListener(int episodeId, EpisodeRealtimeListener listener) {
        EpisodeRealtimeHandler handler = _handlers.get(episodeId);

        if(handler != null) {
            handler.removeListener(listener);

            // Drop the empty handler; a later addListener creates a fresh one with canRead false
            // and counter 0.
            if(!handler.hasListeners()) {
                _handlers.remove(episodeId);
            }
        }
    }

    /**
     * Change the "can read messages" flag.
     */
    public void setCanReadMessages(int episodeId, final boolean canRead) {
        // Ignored when the episode has no listeners; the flag is not remembered for a handler
        // created later.
        if(_handlers.get(episodeId) != null) {
            _handlers.get(episodeId).setCanReadMessages(canRead);
        }
    }
}
