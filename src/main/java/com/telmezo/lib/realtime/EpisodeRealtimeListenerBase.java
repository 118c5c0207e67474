/*
 * Gives empty bodies to all six EpisodeRealtimeListener callbacks, so EpisodeMessagesAdapter's
 * handler overrides only message additions and deletions.
 */
package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

/**
 * An EpisodeRealtimeListener that ignores every update; subclasses override the ones they need.
 */
public abstract class EpisodeRealtimeListenerBase implements EpisodeRealtimeListener {

    @Override
    public void onMessageAdded(EpisodeMessage message) {}

    @Override
    public void onMessageDeleted(EpisodeMessage message) {}

    /**
     * Bans reach such a handler as no-ops unless it overrides this to drop the user's rows.
     */
    @Override
    public void onUserBanned(User user) {}

    @Override
    public void onUserSbanned(User user) {}

    @Override
    public void onUnreadMessagesChange(int unreadCount) {}

    @Override
    public void onCanReadMessagesChange(boolean canRead) {}
}
