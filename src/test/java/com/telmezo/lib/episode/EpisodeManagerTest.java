/*
 * Sends and deletes episode messages through EpisodeManager against the test server and reads back
 * the send-state events and the status kept in each message's metadata.
 */
package com.telmezo.lib.episode;

import static com.telmezo.TestSupport.*;
import static com.telmezo.lib.api.resources.EpisodeMessage.Status.*;
import static org.junit.Assert.*;

import com.telmezo.TestSupport;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent.State;
import com.telmezo.lib.managers.Managers;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeManagerTest {

	@Rule public TestSupport support = new TestSupport();

	private final EpisodeManager _episodes = Managers.getManager(EpisodeManager.class);
	private final EventLog _events = recordEvents();

	@Test
	public void sendsThenDeletesAMessage() {
		signIn("alan@example.com", "turing-1912");
		_episodes.sendMessage(105, "Hello", false);
		// Each send posts two events: SENDING, then SUCCESS or FAILURE.
		idleUntil(() -> _sent().size() == 2);
		EpisodeMessage message = _sent().get(1).getMessage();
		assertTrue(_sent().get(0).getState() == State.SENDING && _sent().get(1).getState() == State.SUCCESS);
		assertEquals(SEND_SUCCESS, _status(message));
		// Sent successfully, the message carries an id from the server.
		assertTrue(message.getMessageId() > 0);
		_episodes.deleteMessage(message);
		idleUntil(() -> _status(message) == DELETE_SUCCESS);
	}

	@Test
	public void bannedUsersMessageFailsWithTheError() {
		// This account's send is refused: the failure event carries the 403, and the message's
		// status becomes SEND_FAILURE.
		signIn("mallory@example.com", "mallory-0000");
		_episodes.sendMessage(105, "spam", false);
		idleUntil(() -> _sent().size() == 2);
		assertEquals(State.FAILURE, _sent().get(1).getState());
		assertEquals(403, _sent().get(1).getError().getStatusCode());
		assertEquals(SEND_FAILURE, _status(_sent().get(1).getMessage()));
	}

	private List<EpisodeMessageSendStateChangeEvent> _sent() {
		return _events.of(EpisodeMessageSendStateChangeEvent.class);
	}

	/**
	 * The status is kept as metadata under "status", not as a field of the message.
	 */
	private static EpisodeMessage.Status _status(EpisodeMessage message) {
		return message.getMetadata("status", EpisodeMessage.Status.class);
	}
}
