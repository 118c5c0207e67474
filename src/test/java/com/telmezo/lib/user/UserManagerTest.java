/*
 * Drives UserManager sign-in, sign-up, sync and logout against the test server and checks the
 * events on the bus, the user kept in UserConfig and the push topics subscribed for the current
 * instance token.
 */
package com.telmezo.lib.user;

import static com.telmezo.TestSupport.*;
import static com.telmezo.lib.user.UserManager.LoginChannel.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.telmezo.TestSupport;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.events.*;
import com.telmezo.lib.gcm.GcmReceiverService;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	@Rule public TestSupport support = new TestSupport();

	private final Application _app = RuntimeEnvironment.getApplication();
	private final UserManager _users = Managers.getManager(UserManager.class);
	private final EventLog _events = recordEvents();

	@Test
	public void ownLoginSignsInAndSubscribesTheUserTopic() throws Exception {
		// A wrong password gives two events, the second a failure carrying the server's message;
		// the good login's success is then the fourth.
		_users.loginWithTelmezo("alan@example.com", "wrong");
		idleUntil(() -> _events.all.size() == 2);
		assertEquals("The email or password you entered is incorrect.", ((UserSignInFailureEvent) _events.all.get(1)).getMessage());
		_users.loginWithTelmezo("alan@example.com", "turing-1912");
		// Waiting for the user's topic also waits for the sign-in to finish.
		idleUntil(() -> _topics().contains("/topics/user_2"));
		assertEquals(TELMEZO, ((UserSignInSuccessEvent) _events.all.get(3)).getChannel());
		assertEquals(2, new UserConfig(_app).getLoggedUser().getUserId()); // kept
	}

	@Test
	public void socialLoginWithNoLinkedAccountSignsUp() {
		// The same token the Session class hands out; with no account linked to it, the login
		// signs up.
		_users.loginWithFacebook("fb-local-10150001");
		idleUntil(() -> _count(UserSignInSuccessEvent.class) == 1);
		_users.loginWithTwitter("tw-local-token", "tw-local-secret");
		idleUntil(() -> _count(UserSignInSuccessEvent.class) == 2);
		List<UserSignInSuccessEvent> signIns = _events.of(UserSignInSuccessEvent.class);
		assertTrue(signIns.get(0).getChannel() == FACEBOOK && signIns.get(0).isSignup());
		assertTrue(signIns.get(1).getChannel() == TWITTER && signIns.get(1).isSignup());
	}

	@Test
	public void syncsTheUserEverySixHoursUnlessForced() throws Exception {
		signIn("alan@example.com", "turing-1912");
		_users.syncUser(false); // never synced yet
		// The second UserUpdateSuccessEvent is the one from this sync.
		idleUntil(() -> _updates() == 2);
		Intent push = new Intent().putExtra("action", "sync").putExtra("what", "user");
		// A push asking to sync the user forces it whatever the last sync time was.
		Robolectric.buildService(GcmReceiverService.class, push).create().startCommand(0, 1);
		idleUntil(() -> _updates() == 3);
		_users.syncUser(false); // synced just now: skipped
		// Gives a skipped sync time to show up if it ran: the count must stay at 3.
		Thread.sleep(100);
		idleUntil(() -> true);
		assertEquals(3, _updates());
	}

	@Test
	public void logsOutOnClientErrorAndOnUnauthenticatedEvent() {
		signIn("alan@example.com", "turing-1912");
		idleUntil(() -> _topics().contains("/topics/user_2"));
		server().reset(); // forgets the auth keys: the sync gets a 401
		// The forced sync's 401 signs out user 2, clears the kept user and unsubscribes the user
		// topic.
		_users.syncUser(true);
		idleUntil(() -> !_users.isUserLogged() && !_topics().contains("/topics/user_2"));
		assertEquals(2, _events.of(UserSignOutEvent.class).get(0).getUserId());
		assertNull(Managers.getManager(UserConfig.class).getLoggedUser());

		signIn("alan@example.com", "turing-1912");
		// Handled on the posting thread: the user is logged out before post returns, so no idling
		// is needed.
		EventBus.getDefault().post(new UserUnauthenticatedEvent());
		assertFalse(_users.isUserLogged());
	}

	@Test
	public void likeEventCarriesWhatTheServerHolds() {
		signIn("alan@example.com", "turing-1912");
		UserActionsManager actions = Managers.getManager(UserActionsManager.class);
		// Each like or unlike posts one EpisodeLikeChangeEvent carrying what the server holds.
		actions.likeEpisode(104);
		idleUntil(() -> _count(EpisodeLikeChangeEvent.class) == 1);
		actions.unlikeEpisode(104);
		idleUntil(() -> _count(EpisodeLikeChangeEvent.class) == 2);
		_users.logout();
		// Signed out, the like is refused, and the event reports false.
		actions.likeEpisode(104); // 401: the server kept no like
		idleUntil(() -> _count(EpisodeLikeChangeEvent.class) == 3);
		List<EpisodeLikeChangeEvent> likes = _events.of(EpisodeLikeChangeEvent.class);
		assertEquals(104, likes.get(0).getEpisodeId());
		assertTrue(likes.get(0).getLike());
		assertFalse(likes.get(1).getLike() || likes.get(2).getLike());
	}

	private int _updates() {
		return _count(UserUpdateSuccessEvent.class);
	}

	private int _count(Class<?> type) {
		return _events.of(type).size();
	}

	/**
	 * The topics of the token for sender "0" and scope "GCM".
	 */
	private Set<String> _topics() throws Exception {
		return GcmPubSub.getInstance(_app).getTopics(InstanceID.getInstance(_app).getToken("0", "GCM"));
	}
}
