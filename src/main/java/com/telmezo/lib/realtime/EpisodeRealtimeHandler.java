package com.telmezo.lib.realtime;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.SafeCollection;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Handle the real-time updates for a certain episode id.
 */
public class EpisodeRealtimeHandler implements RealtimeClient.EventListener {
    /**
     * Possible real-time events.
     */
    public enum Event {
        /**
         * Lowercased constant names are the event names bound on the channel, and incoming ids are
         * mapped back with toUpperCase, so renaming a constant changes the event name it listens
         * to.
         */
        MESSAGE_ADDED,
        MESSAGE_DELETED,
        USER_BANNED,
        USER_SBANNED,
    }

    // Dependencies
    private final UserManager _userManager;
    private final Handler _handler;
    private final RealtimeClient _client;

    // Configs
    private int _episodeId;

    // State
    private boolean _canReadMessages;
    private int _unreadCounter;
    private SafeCollection<EpisodeRealtimeListener> _listeners;
    private String _channel;

    public EpisodeRealtimeHandler(UserManager userManager, RealtimeClient client, int episodeId) {
        _userManager = userManager;
        // Main-looper handler, so listener notifications and counter updates run on the main
        // thread.
        _handler = new Handler(Looper.getMainLooper());
        _client = client;
        _episodeId = episodeId;
        _canReadMessages = false;
        _unreadCounter = 0;
        _listeners = new SafeCollection<EpisodeRealtimeListener>();

        // For example, episode 42 uses channel "episode_42".
        _channel = "episode_"+ _episodeId;
    }

    /**
     * Check if this handler has listeners.
     */
    public boolean hasListeners() {
        return _listeners.size() > 0;
    }

    /**
     * Add a real-time listener.
     */
    public void addListener(EpisodeRealtimeListener listener) {
        // Bind to the channel only for the first listener; later listeners share the same
        // bindings.
        if(!hasListeners()) {
            _subscribe();
        }

        _listeners.add(listener);
    }

    /**
     * Remove a real-time listener.
     */
    public void removeListener(EpisodeRealtimeListener listener) {
        _listeners.remove(listener);

        // Unbind once the last listener leaves, so each subscribe here is balanced by one
        // unsubscribe in the client's counter.
        if(!hasListeners()) {
            _unsubscribe();
        }
    }

    /**
     * Change the "can read messages" flag.
     */
    public void setCanReadMessages(final boolean canRead) {
        // Only a real change notifies; setting the same value again does nothing.
        if(canRead != _canReadMessages) {
            _canReadMessages = canRead;

            // Notify can read change
            _handler.post(new Runnable() {
                public void run() {
                    _notifyCanReadChange(canRead);
                }
            });

            // Check if we should reset the unread counter
            if(canRead) {
                // Becoming readable clears the counter, and listeners are told it is 0.
                _unreadCounter = 0;

                _handler.post(new Runnable() {
                    public void run() {
                        _notifyUnreadChange(0);
                    }
                });
            }
        }
    }

    @Override
    public void onEvent(String channelName, String eventId, final String data) {
        try {
            // valueOf throws IllegalArgumentException for names not in Event; such events are
            // dropped by the empty catch below.
            final Event eventType = Event.valueOf(eventId.toUpperCase());

            if(eventType != null) {
                // Parsing and listener calls are posted to the main thread, where the unread
                // counter is also changed.
                _handler.post(new Runnable() {
                    public void run() {
                        _onEventMainThread(eventType, data);
                    }
                });
            }
        }
        catch (IllegalArgumentException ex) {}
    }

    /**
     * Subscribe to channel.
     */
    protected void _subscribe() {
        for (Event event : Event.values()) {
            _client.subscribe(_channel, event.toString().toLowerCase(), this);
        }
    }

    /**
     * Unsubscribe from channel.
     */
    protected void _unsubscribe() {
        for (Event event : Event.values()) {
            _client.unsubscribe(_channel, event.toString().toLowerCase(), this);
        }
    }

    /**
     * Event received on main thread.
     */
    private void _onEventMainThread(final Event event, final String data) {
        switch(event) {
            case MESSAGE_ADDED:
                _onMessageAdded(data);
                break;

            case MESSAGE_DELETED:
                _onMessageDeleted(data);
                break;

            case USER_BANNED:
                _onUserBanned(data);
                break;

            case USER_SBANNED:
                _onUserSbanned(data);
                break;
        }
    }

    // Parse a message json
    private EpisodeMessage _parseMessage(String json) {
        try {
            return EpisodeMessage.PARSER.parse(new JSONObject(json));
        }
        catch (JSONException e) {
            // Invalid JSON yields null, and the caller then skips the event.
            LoggerFactory.getLogger(EpisodeRealtimeManager.class).error("Unable to parse RT episode message: "+ json, e);
            return null;
        }
    }

    // Parse an user json
    private User _parseUser(String json) {
        try {
            return User.PARSER.parse(new JSONObject(json));
        }
        catch (JSONException e) {
            // Invalid JSON yields null, and the caller then skips the event.
            LoggerFactory.getLogger(EpisodeRealtimeManager.class).error("Unable to parse RT user: "+ json, e);
            return null;
        }
    }

    // Message added
    private void _onMessageAdded(String json) {
        EpisodeMessage message = _parseMessage(json);

        if(message != null) {
            User loggedUser = _userManager.getUser();
            // With no logged-in user, every message counts as coming from someone else.
            boolean isFromCurrentUser = loggedUser != null && loggedUser.getUserId() == message.getAuthorId();

            // Only messages from the current user keep their local id, so listeners
            // can match them with the message previously added in the ui
            if(!isFromCurrentUser) {
                message.setLocalId(null);
            }

            // Notify the new message
            _notifyMessageAdded(message);

            // Update unread messages
            if(_canReadMessages) {
                // While readable, the counter stays 0. Otherwise, two messages from others give 1
                // then 2, and an own message leaves it unchanged. Listeners are notified after
                // every message, even when the value did not change.
                _unreadCounter = 0;
            }
            // Increment unread counter only if it's not our message
            else if(!isFromCurrentUser) {
                _unreadCounter++;
            }

            _notifyUnreadChange(_unreadCounter);
        }
    }

    // Message deleted
    private void _onMessageDeleted(String json) {
        EpisodeMessage message = _parseMessage(json);

        if(message != null) {
            _notifyMessageDeleted(message);
        }
    }

    // User banned
    private void _onUserBanned(String json) {
        User user = _parseUser(json);

        if(user != null) {
            _notifyUserBanned(user);
        }
    }

    // User message banned
    private void _onUserSbanned(String json) {
        User user = _parseUser(json);

        if(user != null) {
            _notifyUserSbanned(user);
        }
    }

    /**
     * Notify: message added.
     */
    private void _notifyMessageAdded(EpisodeMessage message) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onMessageAdded(message);
        }
    }

    /**
     * Notify: message deleted.
     */
    private void _notifyMessageDeleted(EpisodeMessage message) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onMessageDeleted(message);
        }
    }

    /**
     * Notify: user banned.
     */
    private void _notifyUserBanned(User user) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onUserBanned(user);
        }
    }

    /**
     * Notify: user message banned.
     */
    private void _notifyUserSbanned(User user) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onUserSbanned(user);
        }
    }

    /**
     * Notify: unread messages change.
     */
    private void _notifyUnreadChange(int value) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onUnreadMessagesChange(value);
        }
    }

    /**
     * Notify: can read messages change.
     */
    private void _notifyCanReadChange(boolean value) {
        for(EpisodeRealtimeListener listener : _listeners) {
            listener.onCanReadMessagesChange(value);
        }
    }
}
