package com.telmezo.lib.messages;

import com.telmezo.lib.api.resources.EpisodeMessage;

/**
 * Hears the action buttons of an EpisodeMessagesAdapter's rows, each with the row's message.
 */
public interface EpisodeMessagesAdapterListener {

	void onDeleteClick(EpisodeMessage message);

	void onBanClick(EpisodeMessage message);

	void onRetryClick(EpisodeMessage message);
}
