package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.TestSupport;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.player.CustomAppPlayerService;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as it starts (CustomApp, MainActivity) on the API stand-in; the test plays the system's
 * part for the player service. Rows: 0 = live episode 105 (with chat), 3 = episode 102.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Also drops the default EventBus after each test, so one app's subscribers never hear the
	 * next test's events.
	 */
	@Rule public TestSupport support = new TestSupport();

	/**
	 * The one service instance every started intent is delivered to; without those deliveries the
	 * playback state never moves.
	 */
	private CustomAppPlayerService _service;
	private MainActivity _activity;
	/** Holds HockeySDK's AsyncTasks (its update check) unrun: no network. */
	private PausedExecutorService _background = new PausedExecutorService();

	@Before
	public void start() {
		// A 600000 ms (ten-minute) duration and a 0 ms preparation delay for every source, so
		// prepare completes on the next looper pass.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The last test reads this executor to tell whether an update check was started.
		ShadowPausedAsyncTask.overrideExecutor(_background);
		// Needs the binding PlayerManager made when the app started, and takes the first bound
		// connection.
		_service = TestSupport.connectPlayerService();
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The episodes arrive over background HTTP, so the looper runs until all five seeded rows
		// are laid out.
		TestSupport.idleUntil(() -> _list().getChildCount() == 5);
	}

	@Test
	public void startShowsTheShowTitleAndEpisodes() {
		assertEquals("The Machine Room", ((TextView) _bar(R.id.actionbar_main_title)).getText().toString());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			// Each row is itself a TextView holding the episode title.
			rows.add(((TextView) _list().getChildAt(i)).getText().toString());
		}
		// Newest first, with the live episode on row 0.
		assertEquals(Arrays.asList("Live: listener questions", "Episode 4: Compilers for everyone",
			"Episode 3: The first bug", "Episode 2: Punched cards", "Episode 1: Hello, world"), rows);
		assertEquals(View.VISIBLE, _bar(R.id.actionbar_normal).getVisibility());
	}

	@Test
	public void tapPlaysInTheOpenedDrawerWhichCloseAndBackClose() {
		// Row 3 is episode 102, as the next two assertions confirm.
		_play(3);
		assertEquals(102, Managers.getManager(PlayerManager.class).getCurrentEpisode().getEpisodeId());
		assertEquals("Episode 2: Punched cards", ((TextView) _view(R.id.player_info_title)).getText().toString());
		// Playback opens the right-hand player drawer; _play has already settled it.
		assertTrue(_drawer().isDrawerOpen(Gravity.RIGHT));

		// Each drawer move needs settleDrawer, since nothing is drawn and the slide would
		// otherwise never finish.
		_bar(R.id.actionbar_button_player_close).performClick();
		TestSupport.settleDrawer(_drawer());
		assertFalse(_drawer().isDrawerOpen(Gravity.RIGHT));
		_bar(R.id.actionbar_button_player_open).performClick();
		TestSupport.settleDrawer(_drawer());
		assertTrue(_drawer().isDrawerOpen(Gravity.RIGHT));
		// With the drawer open, back closes it instead of finishing the activity.
		_activity.onBackPressed();
		TestSupport.settleDrawer(_drawer());
		assertFalse(_drawer().isDrawerOpen(Gravity.RIGHT));
		assertFalse(_activity.isFinishing());
	}

	@Test
	public void playButtonStopsAndPlays() {
		_play(3);
		ImageView button = _view(R.id.player_controls_playButton);
		// getCreatedFromResId tells which drawable resource the button shows: stop while playing,
		// play once stopped.
		assertEquals(R.drawable.player_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		// _until delivers the stop intent the click started; idling alone would leave the state
		// PLAYING.
		_until(() -> Managers.getManager(PlayerManager.class).getPlaybackState() == PlaybackState.STOPPED);
		assertEquals(R.drawable.player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		_until(() -> Managers.getManager(PlayerManager.class).getPlaybackState() == PlaybackState.PLAYING);
	}

	@Test
	public void likeWhileSignedOutAsksForSignInAndLikesAfterIt() {
		_play(3);
		View like = _view(R.id.player_controls_likeButton);
		like.performClick();
		// The like shows as selected at once, before the sign-in it triggers.
		assertTrue(like.isSelected());
		IntentForResult login = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A login result with code 3 makes the activity clear the selection again.
		shadowOf(_activity).receiveResult(login.intent, 3, login.intent);
		assertFalse(like.isSelected());

		like.performClick();
		login = shadowOf(_activity).getNextStartedActivityForResult();
		// The user is signed in before the result with code 2 arrives, so the activity goes on to
		// send the like.
		_signIn("alan@example.com", "turing-1912");
		shadowOf(_activity).receiveResult(login.intent, 2, login.intent);
		// The like lands only after the server's answer, so the test waits for the episode to
		// report it.
		TestSupport.idleUntil(() -> Managers.getManager(PlayerManager.class).getCurrentEpisode().getLike());
		assertTrue(like.isSelected());
	}

	@Test
	public void shareAndDownloadIntents() {
		_play(3);
		_view(R.id.player_controls_shareButton).performClick();
		// Sharing opens a chooser that wraps the actual share intent in EXTRA_INTENT.
		Intent chooser = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://machineroom.example/episodes/102", share.getStringExtra(Intent.EXTRA_TEXT));
		_view(R.id.player_controls_downloadButton).performClick();
		assertEquals("http://127.0.0.1:8765/episodes/102/download", shadowOf(_activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void chatOpensFromTheControlsAndBackClosesItFirst() {
		_openChat(0);
		// 20 is EpisodeMessagesAdapter's page size: the first page of the live episode's chat.
		TestSupport.idleUntil(() -> _chat().getCount() == 20);
		// The first back hides the chat but leaves the drawer open; only the second closes the
		// drawer.
		_activity.onBackPressed();
		TestSupport.settleDrawer(_drawer());
		assertEquals(View.GONE, _view(R.id.player_chat_container).getVisibility());
		assertTrue(_drawer().isDrawerOpen(Gravity.RIGHT));
		_activity.onBackPressed();
		TestSupport.settleDrawer(_drawer());
		assertFalse(_drawer().isDrawerOpen(Gravity.RIGHT));
	}

	@Test
	public void signedInUserSendsDeletesAndRetries() {
		// Signed in before the chat opens, so the send field is there.
		_signIn("alan@example.com", "turing-1912");
		_openChat(3);
		_send("Hello from the test");
		// Item 0 is the newest row: the sent message is listed at once, with status SENDING.
		EpisodeMessage message = _chat().getItem(0);
		assertEquals(Status.SENDING, message.getMetadata("status", Status.class));
		_until(() -> message.getMetadata("status", Status.class) == Status.SEND_SUCCESS);
		assertEquals("", ((TextView) _view(R.id.chat_send_message)).getText().toString());

		// _rowButton hydrates a fresh row for position 0, whose position tag leads the handler to
		// the message.
		_rowButton(0, R.id.chat_item_delete_button).performClick();
		_until(() -> _chat().getCount() == 0);

		TestSupport.server().refuseNextMessage();
		_send("Once more");
		EpisodeMessage failed = _chat().getItem(0);
		_until(() -> failed.getMetadata("status", Status.class) == Status.SEND_FAILURE);
		// The retry button is for the signed-in user's failed messages only.
		_rowButton(0, R.id.chat_item_retry_button).performClick();
		// Retrying sets SENDING synchronously, before any answer.
		assertEquals(Status.SENDING, failed.getMetadata("status", Status.class));
		_until(() -> failed.getMetadata("status", Status.class) == Status.SEND_SUCCESS);
		// The retried message replaces its failed row instead of adding a second one, so the chat
		// holds one message.
		assertEquals(1, _chat().getCount());
	}

	@Test
	public void bannedUsersSendHidesTheInputAndRemovesTheirRows() {
		_signIn("mallory@example.com", "mallory-0000");
		_openChat(0);
		TestSupport.idleUntil(() -> _chat().getCount() == 20);
		_send("Buy now");
		_until(() -> _view(R.id.chat_send_banned).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, _view(R.id.chat_send_message).getVisibility());
		// The ban removed every row by the banned author: one of the 20, leaving 19.
		assertEquals(19, _chat().getCount());
		for (int i = 0; i < _chat().getCount(); i++) {
			// None left by author 4.
			assertTrue(_chat().getItem(i).getAuthorId() != 4);
		}
	}

	@Test
	public void unverifiedUserSeesTheVerifyLinkAndLogoutUpdatesMenuAndChat() {
		_signIn("edsger@example.com", "dijkstra-1930");
		_openChat(3);
		// An unverified account gets a verify link instead of the send field.
		assertEquals(View.GONE, _view(R.id.chat_send_message).getVisibility());
		_view(R.id.chat_send_unverified).performClick();
		assertTrue(shadowOf(_activity).getNextStartedActivity().getDataString().contains("/account/verify"));
		assertTrue(_menuShows(R.id.menu_logout));

		// Logout updates the chat input synchronously, with no wait.
		shadowOf(_activity).clickMenuItem(R.id.menu_logout);
		assertEquals(View.VISIBLE, _view(R.id.chat_send_message).getVisibility());
		assertEquals(View.GONE, _view(R.id.chat_send_unverified).getVisibility());
		assertTrue(_menuShows(R.id.menu_login));
		assertFalse(_menuShows(R.id.menu_logout));
	}

	@Test
	public void menuFollowsTheUserAndHelpOpensTheMailChooser() {
		// Signed out: login and help show; logout and refresh don't.
		assertTrue(_menuShows(R.id.menu_login) && _menuShows(R.id.menu_help));
		assertFalse(_menuShows(R.id.menu_logout) || _menuShows(R.id.menu_refresh));
		shadowOf(_activity).clickMenuItem(R.id.menu_help);
		// The mail chooser is started from a posted task, so the looper runs first.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@machineroom.example", mail.getDataString());
		// The mail body carries the app name and version and the device model.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Telmezo Podcast 1.0"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));

		_signIn("alan@example.com", "turing-1912");
		assertFalse(_menuShows(R.id.menu_login) || _menuShows(R.id.menu_refresh));
		// Logs out between the two sign-ins, so the second account is the only one signed in.
		Managers.getManager(UserManager.class).logout();
		_signIn("grace@example.com", "hopper-1906");
		// Only the second account is offered refresh.
		assertTrue(_menuShows(R.id.menu_refresh));
		shadowOf(_activity).clickMenuItem(R.id.menu_refresh);
		// Refresh swaps the action bar for its progress view until the reload ends and the normal
		// bar returns.
		assertEquals(View.VISIBLE, _bar(R.id.actionbar_refresh).getVisibility());
		_until(() -> _bar(R.id.actionbar_normal).getVisibility() == View.VISIBLE);
	}

	@Test
	public void startInstallsTheCrashHandlerAndChecksNoUpdatesAsTheSettingsSay() {
		// The app's start installed HockeySDK's crash handler but queued no update check, since
		// crash reports are enabled and update checks aren't in the settings.
		UncaughtExceptionHandler started = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(started instanceof ExceptionHandler);
		assertFalse(_background.hasQueuedTasks());
		try {
			// Cleared so that a new crash registration would show.
			Thread.setDefaultUncaughtExceptionHandler(null);
			// Crash check off, update check on: the handler must stay null while an update task is
			// queued.
			HockeyAppService hockeyApp = new HockeyAppService(_activity, CustomAppConfig.getCurrent(), false, true);
			hockeyApp.checkForCrashes();
			hockeyApp.checkForUpdates();
			assertNull(Thread.getDefaultUncaughtExceptionHandler());
			assertTrue(_background.hasQueuedTasks());
		}
		finally {
			// Restores the handler the app installed, whatever the assertions did.
			Thread.setDefaultUncaughtExceptionHandler(started);
		}
	}

	private void _play(int row) {
		// Position and id are both the row index.
		_list().performItemClick(_list().getChildAt(row), row, row);
		_until(() -> Managers.getManager(PlayerManager.class).getPlaybackState() == PlaybackState.PLAYING);
		// Lets the player drawer that playback opens finish sliding.
		TestSupport.settleDrawer(_drawer());
	}

	private void _openChat(int row) {
		_play(row);
		_view(R.id.player_controls_chatButton).performClick();
		assertEquals(View.VISIBLE, _view(R.id.player_chat_container).getVisibility());
	}

	private void _send(String text) {
		TextView field = _view(R.id.chat_send_message);
		field.setText(text);
		// Fires the keyboard's send action, as pressing send on the soft keyboard would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	private View _rowButton(int position, int id) {
		// A null convertView makes getView inflate a new row rather than reuse one on screen.
		return _chat().getView(position, null, (ListView) _view(R.id.chat_messages_view)).findViewById(id);
	}

	private void _signIn(String email, String password) {
		Managers.getManager(UserManager.class).loginWithTelmezo(email, password);
		TestSupport.idleUntil(() -> Managers.getManager(UserManager.class).isUserLogged());
	}

	private boolean _menuShows(int id) {
		// A fresh menu, created and then prepared as the framework does, so visibility follows the
		// current user.
		RoboMenu menu = new RoboMenu(_activity);
		_activity.onCreateOptionsMenu(menu);
		_activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	/** Hands the service what the app started, then runs the looper until the condition holds. */
	private void _until(Callable<Boolean> condition) {
		// Delivers the intents on every poll, since the app may start the service at any point
		// while the test waits.
		TestSupport.idleUntil(() -> {
			TestSupport.deliverStartedServices(_service);
			return condition.call();
		});
	}

	private EpisodeMessagesAdapter _chat() {
		return (EpisodeMessagesAdapter) ((ListView) _view(R.id.chat_messages_view)).getAdapter();
	}

	private ListView _list() {
		return _view(R.id.show_episodes);
	}

	private DrawerLayout _drawer() {
		return _view(R.id.main_layout);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T _view(int id) {
		// Unchecked: asking for the wrong view type fails with ClassCastException at the caller.
		return (T) _activity.findViewById(id);
	}

	private View _bar(int id) {
		// These controls live in the action bar's custom view, not in the activity's content.
		return _activity.getSupportActionBar().getCustomView().findViewById(id);
	}
}
