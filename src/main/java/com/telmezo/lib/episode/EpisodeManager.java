/*
 * Sends and deletes episode messages through the API and reports each state change on the event
 * bus. The text-based send builds a message for the current user and passes it to the
 * message-based send. That send marks the message SENDING, posts an event and calls the API, whose
 * callback records the server id and posts success or failure. Deleting follows the same pattern
 * with the DELETING and DELETE_* statuses. One message object is changed in place throughout, so
 * listeners that hold it see its status move.
 */
package com.telmezo.lib.episode;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.show.ShowManager;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

public class EpisodeManager {
	private final EventBus _bus;
	private final AsyncManager _asyncManager;
	private final ApiManager _apiManager;
	private final File _tmpDir;

    private final UserManager _userManager;
    private final ShowManager _showManager;

    public EpisodeManager(
    		EventBus bus,
    		AsyncManager asyncManager,
    		ApiManager apiManager,
            UserManager userManager,
            ShowManager showManager,
    		File tmpDir
    ) {
		_bus               = bus;
		_asyncManager      = asyncManager;
		_apiManager        = apiManager;
		_tmpDir            = tmpDir;

        _userManager       = userManager;
        _showManager       = showManager;
    }

    /**
     * Does nothing when the user lookup through Managers returns null, so no event is posted for a
     * signed-out user.
     */
    public void sendMessage(final int episodeId, final String text, boolean canModify) {
        User user = Managers.getManager(UserManager.class).getUser();

        if (user != null) {
            final EpisodeMessage message = new EpisodeMessage(0);
            // 130 random bits written in base 32 give a string of at most 26 characters (130 / 5).
            // It is sent with the publish call and kept on the message across retries.
            message.setLocalId(new BigInteger(130, new SecureRandom()).toString(32));
            message.setEpisodeId(episodeId);
            message.setText(text);
            message.setCreatedAt(new Date());
            message.setAuthorId(user.getUserId());
            message.setAuthorFullname(user.getFullname());
            message.setAuthorSiteUrl(user.getSiteUrl());
            message.setAuthorImageUrl(user.getImage() != null ? user.getImage().getLargeUrl() : null);
            message.setAuthorOwner(canModify);
            sendMessage(message);
        }
    }

    /**
     * The status is set and the event is posted before the API call, so listeners can show the
     * pending message at once.
     */
    public void sendMessage(final EpisodeMessage message) {
        message.setMetadata("status", EpisodeMessage.Status.SENDING);
        _bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.SENDING));

        _apiManager.publishEpisodeMessage(message.getEpisodeId(), message.getText(), message.getLocalId())
            .notify(new ApiCallbackMainThread<EpisodeMessage>(new ApiCallbackBase<EpisodeMessage>() {
                @Override
                public void onSuccess(EpisodeMessage result) {
                    // Change the message status
                    message.setMessageId(result.getMessageId());
                    message.setMetadata("status", EpisodeMessage.Status.SEND_SUCCESS);
                    _bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.SUCCESS));
                }

                @Override
                public void onFailure(ApiError error) {
                    // Change the message status
                    message.setMetadata("status", EpisodeMessage.Status.SEND_FAILURE);
                    // The failure event carries the ApiError. The message keeps its local id, so
                    // passing it to this method again retries with the same id.
                    _bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.FAILURE, error));
                }
            }));
    }

    /**
     * Uses the episode id and the server message id already on the message, with no check that a
     * send has succeeded.
     */
    public void deleteMessage(final EpisodeMessage message) {
        message.setMetadata("status", EpisodeMessage.Status.DELETING);
        _bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.SENDING));

        _apiManager.deleteEpisodeMessage(message.getEpisodeId(), message.getMessageId())
                .notify(new ApiCallbackMainThread<>(new ApiCallbackBase<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // Change the message status
                        message.setMetadata("status", EpisodeMessage.Status.DELETE_SUCCESS);
                        _bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.SUCCESS));
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // Change the message status
                        message.setMetadata("status", EpisodeMessage.Status.DELETE_FAILURE);
                        // Unlike the send failure, this event does not carry the ApiError.
                        _bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.FAILURE));
                    }
                }));
    }
}
