/*
 * Feeds Pusher frames straight into the episode channel held by RealtimeClient and checks what
 * EpisodeRealtimeManager passes to its listeners. Log records each callback as a string so that a
 * whole sequence can be compared in one assert. The client's private fields are read by reflection
 * to see which channels it holds and whether it is still connected.
 */
package com.telmezo.lib.realtime;

import static com.telmezo.TestSupport.*;
import static org.junit.Assert.*;

import com.pusher.client.Pusher;
import com.pusher.client.channel.impl.ChannelImpl;
import com.telmezo.TestSupport;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;

import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeRealtimeTest {

	@Rule public TestSupport support = new TestSupport();

	private final EpisodeRealtimeManager _realtime = Managers.getManager(EpisodeRealtimeManager.class);

	@Test
	public void channelEventReachesListenersWithTheUnreadCounter() throws Exception {
		signIn("alan@example.com", "turing-1912"); // user 2
		Log log = new Log();
		_realtime.addListener(105, log);
		// Author 3 is someone else: the message counts as unread, and its local id is not kept
		// ("added 30 null").
		_deliver(30, 3, "theirs");
		_deliver(31, 2, "mine"); // own: keeps its local id, not unread
		// Two added and two unread entries; the own message leaves the counter at 1.
		idleUntil(() -> log.size() == 4);
		// Allowing reading reports "read true" and then clears the counter to 0.
		_realtime.setCanReadMessages(105, true);
		idleUntil(() -> log.size() == 6);
		assertEquals(Arrays.asList("added 30 null", "unread 1", "added 31 mine", "unread 1", "read true", "unread 0"), log);
	}

	@Test
	public void clientHoldsAChannelWhileItsEpisodeHasListeners() throws Exception {
		Log first = new Log(), second = new Log();
		_realtime.addListener(105, first);
		_realtime.addListener(105, second);
		Object bindings = Collections.singletonMap("episode_105", 4); // one handler binds its 4 events
		assertEquals(bindings, _client("_subscribers"));
		// One listener left: the channel and its bindings stay.
		_realtime.removeListener(105, first);
		assertEquals(bindings, _client("_subscribers"));
		_realtime.removeListener(105, second);
		assertEquals(Collections.emptyMap(), _client("_subscribers"));
		// The last listener gone, the channel is dropped and the connection is closed.
		assertNull(_client("_pusher")); // disconnected: no channel left
	}

	/** As the Pusher service delivers a MESSAGE_ADDED on episode 105's channel. */
	private void _deliver(int messageId, int authorId, String localId) throws Exception {
		// created_at 0 and text "hi" just fill the fields a message needs.
		String message = new JSONObject().put("message_id", messageId).put("episode_id", 105).put("local_id", localId)
				.put("text", "hi").put("created_at", 0).put("author_id", authorId).toString();
		// Frame as the service sends it: the event name, with the message as a JSON string inside
		// the JSON.
		String frame = new JSONObject().put("event", "message_added").put("data", message).toString();
		((ChannelImpl) ((Pusher) _client("_pusher")).getChannel("episode_105")).onMessage("message_added", frame);
	}

	/**
	 * Reads a private field of the RealtimeClient instance held by Managers; the test depends on
	 * the field names.
	 */
	private static Object _client(String field) throws Exception {
		Field f = RealtimeClient.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(Managers.getManager(RealtimeClient.class));
	}

	/**
	 * The same object is the listener and the record; deletion and ban callbacks record nothing.
	 */
	private static class Log extends ArrayList<String> implements EpisodeRealtimeListener {
		public void onMessageAdded(EpisodeMessage m) { add("added " + m.getMessageId() + " " + m.getLocalId()); }
		public void onUnreadMessagesChange(int count) { add("unread " + count); }
		public void onCanReadMessagesChange(boolean canRead) { add("read " + canRead); }
		public void onMessageDeleted(EpisodeMessage m) {}
		public void onUserBanned(User u) {}
		public void onUserSbanned(User u) {}
	}
}
