/*
 * Drives ChatMessagesAdapter inside a Robolectric activity against a realtime client whose
 * subscriptions are only recorded in _bound. setUp registers the EpisodeRealtimeManager and
 * inflates the chat layout, and must run before anything else. Each test then calls _open, which
 * builds an adapter for episode 105, attaches it to the list and waits for the first 20 messages.
 * Rows are read back through _row, which scrolls the list and checks the position tag. Realtime
 * events are pushed in with _deliver, which calls the listener bound for "episode_105.<event>" and
 * drains the main looper.
 */
package com.telmezo.custom.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telmezo.TestSupport;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.realtime.RealtimeClient;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagesAdapterTest {

	/**
	 * Skin colour given to every adapter; own rows are expected to be tinted with it, while
	 * others' rows use the fixed grey 0xffebebeb.
	 */
	private static final int COLOR = 0xffd9532b;

	@Rule public TestSupport support = new TestSupport();

	/** What the Pusher service holds: the listener bound to each "channel.event". */
	private final Map<String, RealtimeClient.EventListener> _bound = new HashMap<>();
	/**
	 * One string per listener callback in the long-press test, so the order of the clicks can be
	 * compared at the end.
	 */
	private final List<String> _clicks = new ArrayList<>();
	private PaginatedListView _list;
	private ChatMessagesAdapter _adapter;

	@Before
	public void setUp() {
		// The app's RealtimeClient would reach the Pusher service; this one lets the test play it.
		RealtimeClient pusher = new RealtimeClient("local") {
			@Override
			public void subscribe(String channel, String event, EventListener listener) {
				// Keyed by channel and event, so a second subscription to the same pair replaces
				// the first, and release() can be checked by the map ending empty.
				_bound.put(channel + "." + event, listener);
			}

			@Override
			public void unsubscribe(String channel, String event, EventListener listener) {
				// Removes by key only; the listener passed in is not compared.
				_bound.remove(channel + "." + event);
			}
		};
		// Registered before any adapter is built in _open, so the adapter's subscriptions land in
		// _bound, where _deliver finds them.
		Managers.register(EpisodeRealtimeManager.class, new EpisodeRealtimeManager(Managers.getManager(UserManager.class), pusher));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View frame = LayoutInflater.from(activity).inflate(R.layout.chat, null);
		activity.setContentView(frame);
		// Every test attaches its adapter to this list; setting the frame as content view is what
		// lets _row read laid-out children.
		_list = (PaginatedListView)frame.findViewById(R.id.chat_messages_view);
	}

	@Test
	public void firstPageThenNextWhenScrolledToTheEnd() {
		_open(false);
		// Newest first: the first page holds message ids 25 down to 6, that is 20 items.
		assertEquals(25, _adapter.getItem(0).getMessageId());
		assertEquals(6, _adapter.getItem(19).getMessageId());
		// Laying out only the top rows must not load another page, so the count stays 20.
		_row(0);   // laid out: its last rows don't show yet
		assertEquals(20, _adapter.getCount());

		// Selecting the last loaded row reaches the end of the list, which loads the next 5 (ids 5
		// down to 1): 20 + 5 = 25.
		_list.setSelection(19);
		TestSupport.idleUntil(() -> _adapter.getCount() == 25);
		assertEquals(1, _adapter.getItem(24).getMessageId());
	}

	@Test
	public void ownAndOthersRowsTakeTheirLayoutsAndTints() {
		_signIn();
		_open(false);
		// With user 2 signed in, message 24 by user 2 is an own row and message 25 by user 3 is
		// another's.
		View mine = _row(_positionOf(24));     // Alan's
		View others = _row(_positionOf(25));   // Katherine's

		// The two layouts differ by where the author image sits: first child for others, third
		// child for own rows.
		assertEquals(R.id.chat_item_author_image, ((ViewGroup)others).getChildAt(0).getId());
		assertEquals(R.id.chat_item_author_image, ((ViewGroup)mine).getChildAt(2).getId());
		// Own balloon and its arrow are both multiplied by COLOR, the value passed to the adapter
		// in _open.
		assertEquals(_tint(COLOR), mine.findViewById(R.id.chat_item_baloon).getBackground().getColorFilter());
		assertEquals(_tint(COLOR), mine.findViewById(R.id.chat_item_baloon_arrow).getBackground().getColorFilter());
		assertEquals(_tint(0xffebebeb), others.findViewById(R.id.chat_item_baloon).getBackground().getColorFilter());
		// Others' sent messages have no actions unless the user moderates the chat
		assertNull(shadowOf(others).getOnLongClickListener());
	}

	@Test
	public void statusRowsShowTheirStatusAndActions() {
		_signIn();
		_open(false);
		// Each add at 0 pushes earlier rows down, so after three inserts c (SENDING) is at 0, b
		// (SEND_FAILURE) at 1 and a (DELETE_FAILURE, id 30) at 2.
		_adapter.add(0, _local("a", EpisodeMessage.Status.DELETE_FAILURE, 30));
		_adapter.add(0, _local("b", EpisodeMessage.Status.SEND_FAILURE, 0));
		_adapter.add(0, _local("c", EpisodeMessage.Status.SENDING, 0));

		View sending = _row(0);
		// Sending and failed-send rows dim the balloon to 0.25; a failed delete keeps full alpha
		// but shows the error icon and the delete button.
		assertStatus(sending, R.drawable.spinner_white, 0.25f);
		assertEquals(View.GONE, sending.findViewById(R.id.chat_item_delete_button).getVisibility());
		assertEquals(View.GONE, sending.findViewById(R.id.chat_item_retry_button).getVisibility());
		assertNull(shadowOf(sending).getOnLongClickListener());

		View failed = _row(1);
		assertStatus(failed, R.drawable.chat_icon_error, 0.25f);
		assertEquals(View.GONE, failed.findViewById(R.id.chat_item_delete_button).getVisibility());
		assertEquals(View.VISIBLE, failed.findViewById(R.id.chat_item_retry_button).getVisibility());

		View notDeleted = _row(2);
		assertStatus(notDeleted, R.drawable.chat_icon_error, 1f);
		assertEquals(View.VISIBLE, notDeleted.findViewById(R.id.chat_item_delete_button).getVisibility());
		assertEquals(View.GONE, notDeleted.findViewById(R.id.chat_item_retry_button).getVisibility());
	}

	@Test
	public void longPressOpensActionsAndTheirClicksReachTheListener() {
		_signIn();
		_open(false);
		// Set after _open, so the first page is already loaded; delete records the message id and
		// retry the local id, since an unsent message has id 0.
		_adapter.setEpisodeMessagesListener(new EpisodeMessagesAdapterListener() {
			public void onDeleteClick(EpisodeMessage message) { _clicks.add("delete " + message.getMessageId()); }
			public void onBanClick(EpisodeMessage message) { _clicks.add("ban"); }
			public void onRetryClick(EpisodeMessage message) { _clicks.add("retry " + message.getLocalId()); }
		});
		// Inserting at 0 shifts message 24 down by one, which is why its position is looked up
		// only after this.
		_adapter.add(0, _local("b", EpisodeMessage.Status.SEND_FAILURE, 0));
		int position = _positionOf(24);

		// A long press on an own sent message opens its actions; the row is read again because
		// they show only once it is laid out anew.
		assertTrue(_row(position).performLongClick());
		View row = _row(position);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_item_actions).getVisibility());
		assertEquals(0.25f, row.findViewById(R.id.chat_item_baloon).getAlpha(), 0);
		row.findViewById(R.id.chat_item_delete_button).performClick();

		// A plain tap closes the actions, and the flag is kept as actionsVisible metadata on the
		// item rather than on the view.
		row.performClick();
		assertEquals(View.GONE, _row(position).findViewById(R.id.chat_item_actions).getVisibility());
		assertFalse(_adapter.getItem(position).getMetadata("actionsVisible", Boolean.class));

		_row(0).performLongClick();
		_row(0).findViewById(R.id.chat_item_retry_button).performClick();
		// Exactly two callbacks arrive, in order: delete with id 24, then retry with local id "b".
		assertEquals(Arrays.asList("delete 24", "retry b"), _clicks);
	}

	@Test
	public void realtimeMessagesAddReplaceAndDeleteRowsUntilReleased() {
		_signIn();
		_open(false);
		// Another author's message with no matching local row is inserted at the top: 20 becomes
		// 21.
		_deliver("message_added", "{\"message_id\": 26, \"episode_id\": 105, \"local_id\": \"x\", \"text\": \"Hi\","
				+ " \"created_at\": " + System.currentTimeMillis() + ", \"author_id\": 3, \"author_fullname\": \"Katherine Johnson\"}");
		assertEquals(21, _adapter.getCount());
		assertEquals(26, _adapter.getItem(0).getMessageId());

		EpisodeMessage sending = _local("mine-1", EpisodeMessage.Status.SENDING, 0);
		// The local id "mine-1" is what ties the server's echo below to this pending row; the add
		// makes 22 rows.
		_adapter.add(0, sending);
		_deliver("message_added", "{\"message_id\": 27, \"episode_id\": 105, \"local_id\": \"mine-1\", \"text\": \"Hello\","
				+ " \"created_at\": " + System.currentTimeMillis() + ", \"author_id\": 2, \"author_fullname\": \"Alan Turing\"}");
		// The echo carrying local_id "mine-1" replaces the pending row instead of adding one, so
		// the count stays 22, and item 0 is a new object with id 27 and SEND_SUCCESS status.
		assertEquals(22, _adapter.getCount());
		assertEquals(27, _adapter.getItem(0).getMessageId());
		assertEquals(EpisodeMessage.Status.SEND_SUCCESS, _adapter.getItem(0).getMetadata("status", EpisodeMessage.Status.class));
		assertNotSame(sending, _adapter.getItem(0));

		// Deleting id 25 drops its row: 22 becomes 21.
		_deliver("message_deleted", "{\"message_id\": 25, \"episode_id\": 105, \"text\": \"\", \"created_at\": 0, \"author_id\": 3}");
		assertEquals(21, _adapter.getCount());
		assertEquals(-1, _positionOf(25));

		// Removing all of author 3's rows takes away seven, leaving 14.
		_adapter.removeByAuthorId(3);
		for (int i = 0; i < _adapter.getCount(); i++) {
			assertTrue(_adapter.getItem(i).getAuthorId() != 3);
		}
		assertEquals(14, _adapter.getCount());

		// release must unsubscribe every binding the adapter made, so nothing is left in _bound.
		_adapter.release();
		assertTrue(_bound.isEmpty());
	}

	@Test
	public void timeAgoPluralForms() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Milliseconds per unit: 60000 per minute, 3600000 per hour, 86400000 per day.
		long minute = 60000, hour = 60 * minute, day = 24 * hour;

		assertEquals("a few seconds ago", DateTimeFormatter.formatTimeAgo(context, now - 5000));
		assertEquals("1 minute ago", DateTimeFormatter.formatTimeAgo(context, now - minute));
		// Half a second past two minutes still reads as 2 minutes.
		assertEquals("2 minutes ago", DateTimeFormatter.formatTimeAgo(context, now - 2 * minute - 500));
		assertEquals("3 hours ago", DateTimeFormatter.formatTimeAgo(context, now - 3 * hour));
		assertEquals("1 day ago", DateTimeFormatter.formatTimeAgo(context, now - day));
		// 29 days stays in days, while 60 days reads as 2 months, 365 as 1 year and 800 as 2
		// years.
		assertEquals("29 days ago", DateTimeFormatter.formatTimeAgo(context, now - 29 * day));
		assertEquals("2 months ago", DateTimeFormatter.formatTimeAgo(context, now - 60 * day));
		assertEquals("1 year ago", DateTimeFormatter.formatTimeAgo(context, now - 365 * day));
		assertEquals("2 years ago", DateTimeFormatter.formatTimeAgo(context, now - 800 * day));
	}

	/** Signs Alan Turing (user 2) in through the app's UserManager. */
	private void _signIn() {
		TestSupport.signIn("alan@example.com", "turing-1912");
	}

	private void _open(boolean canModify) {
		// Episode 105 is also the suffix of the channel name that _deliver looks up.
		_adapter = new ChatMessagesAdapter(105, canModify, COLOR);
		_list.setAdapter(_adapter);
		_adapter.loadFirstPage();
		// Waits for the first page; "at least" keeps the wait from hanging if more rows arrive
		// meanwhile.
		TestSupport.idleUntil(() -> _adapter.getCount() >= 20);
	}

	/** The row showing position, laid out as the list draws it. */
	private View _row(int position) {
		// Scrolls so the position is drawn, then lets the main looper run 100 ms of layout.
		_list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		// Children are counted from the first visible row, so the child index is the position
		// minus that first position.
		View row = _list.getChildAt(position - _list.getFirstVisiblePosition());
		// The position tag catches a recycled view that still shows another row.
		assertEquals(position, row.getTag(R.id.list_view_position));
		return row;
	}

	private int _positionOf(int messageId) {
		for (int i = 0; i < _adapter.getCount(); i++) {
			if (_adapter.getItem(i).getMessageId() == messageId) {
				return i;
			}
		}
		return -1;
	}

	private void _deliver(String event, String json) {
		// Calls the bound listener directly, then idles the main looper so work it posts is done
		// before the caller asserts; nothing bound for the event means a NullPointerException.
		_bound.get("episode_105." + event).onEvent("episode_105", event, json);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A message of the signed-in user as EpisodeManager builds it. */
	private static EpisodeMessage _local(String localId, EpisodeMessage.Status status, int messageId) {
		// Author 2 matches the signed-in user, so these rows count as own; status lives in
		// metadata, where the adapter reads it.
		EpisodeMessage message = new EpisodeMessage(messageId);
		message.setLocalId(localId);
		message.setEpisodeId(105);
		message.setText("Mine " + localId);
		message.setCreatedAt(new Date());
		message.setAuthorId(2);
		message.setAuthorFullname("Alan Turing");
		message.setMetadata("status", status);
		return message;
	}

	private static PorterDuffColorFilter _tint(int color) {
		// MULTIPLY is the mode the tint assertions expect, together with the colour.
		return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	private static void assertStatus(View row, int drawable, float balloonAlpha) {
		ImageView status = (ImageView)row.findViewById(R.id.chat_item_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		// Compares the resource the status drawable was created from, as recorded by Robolectric's
		// shadow.
		assertEquals(drawable, shadowOf(status.getDrawable()).getCreatedFromResId());
		assertEquals(balloonAlpha, row.findViewById(R.id.chat_item_baloon).getAlpha(), 0);
	}
}
