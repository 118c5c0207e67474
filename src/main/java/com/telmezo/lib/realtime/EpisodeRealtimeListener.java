package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

/**
 * Real-time updates of one episode, called by EpisodeRealtimeHandler on the main thread.
 */
public interface EpisodeRealtimeListener {

    void onMessageAdded(EpisodeMessage message);

    void onMessageDeleted(EpisodeMessage message);

    /**
     * The user was banned from the chat; their messages are to go.
     */
    void onUserBanned(User user);

    /**
     * The user's ban was lifted.
     */
    void onUserSbanned(User user);

    void onUnreadMessagesChange(int unreadCount);

    void onCanReadMessagesChange(boolean canRead);
}
