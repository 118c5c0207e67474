/*
 * Runs LoginActivity under Robolectric through each login channel. It checks what the activity
 * leaves behind: the fragment in login_frame, the loading view, the last analytics screen name,
 * the result code and the posted UserSignInSuccessEvent. _start registers the test on EventBus so
 * onEvent captures that event, then builds the activity; _open also taps one wall button. Result
 * code 2 marks success and 3 remains after a refusal. The Probe fragment checks that
 * BaseFragment.ensureLogin reports true only for 2.
 */
package com.telmezo.custom.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.telmezo.TestSupport;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.user.UserManager.LoginChannel;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public TestSupport support = new TestSupport();

	/**
	 * Last sign-in event delivered to onEvent; null until one arrives.
	 */
	private UserSignInSuccessEvent _signIn;

	@Before
	public void setUp() {
		// The Facebook stand-in's active session is static: each test starts without one.
		Session.setActiveSession(null);
	}

	/**
	 * Public and named onEvent so EventBus can deliver to it once _start has registered this test.
	 */
	public void onEvent(UserSignInSuccessEvent event) {
		_signIn = event;
	}

	@Test
	public void wallButtonsOpenTheirScreensAndAnalyticsFollows() {
		LoginActivity activity = _start();
		assertEquals("/login", _screenName());

		int[] buttons = { R.id.login_selectchannel_facebook, R.id.login_selectchannel_twitter,
				R.id.login_selectchannel_telmezo_login, R.id.login_selectchannel_telmezo_signup };
		Class<?>[] screens = { LoginFacebookFragment.class, LoginTwitterFragment.class,
				LoginTelmezoFragment.class, LoginSignupFragment.class };
		String[] names = { "/login/facebook", "/login/twitter", "/login/telmezo", "/login/signup" };

		// The three arrays are matched by index; each pass opens one screen and goes back, so
		// every pass starts from the wall.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertTrue(screens[i].isInstance(_visible(activity)));
			assertEquals(names[i], _screenName());

			// Back returns to the wall, and the loading view must be hidden again.
			activity.onBackPressed();
			assertTrue(_visible(activity) instanceof LoginWallFragment);
			assertEquals(View.GONE, activity.findViewById(R.id.login_loading).getVisibility());
		}
	}

	@Test
	public void ownLoginSetsResult2AndFinishes() {
		LoginActivity activity = _open(R.id.login_selectchannel_telmezo_login);
		_type(activity, R.id.login_telmezo_identity, "grace@example.com");
		_type(activity, R.id.login_telmezo_password, "hopper-1906");
		activity.findViewById(R.id.login_telmezo_submit).performClick();
		// The request shows the loading view at once.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_loading).getVisibility());

		// Sign-in answers asynchronously, so the test waits for the activity to finish.
		TestSupport.idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		// The result carries the very intent the activity was started with.
		assertSame(activity.getIntent(), shadowOf(activity).getResultIntent());
		// User id 1 is the account behind these credentials.
		assertEquals(1, Managers.getManager(UserManager.class).getUser().getUserId());
	}

	@Test
	public void ownLoginMarksEmptyIdentityAndShowsServerRefusal() {
		LoginActivity activity = _open(R.id.login_selectchannel_telmezo_login);
		View loading = activity.findViewById(R.id.login_loading);

		// Empty identity: marked, and nothing is sent (a request would show loading at once)
		_type(activity, R.id.login_telmezo_password, "wrong");
		activity.findViewById(R.id.login_telmezo_submit).performClick();
		EditText identity = (EditText) activity.findViewById(R.id.login_telmezo_identity);
		// The field shows the required-field message from resources.
		assertEquals(activity.getString(R.string.validator_error_required), identity.getError().toString());
		assertEquals(View.GONE, loading.getVisibility());

		// Wrong password: the server's message, loading hidden again, still on the screen
		_type(activity, R.id.login_telmezo_identity, "grace@example.com");
		activity.findViewById(R.id.login_telmezo_submit).performClick();
		assertEquals(View.VISIBLE, loading.getVisibility());
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The email or password you entered is incorrect.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, loading.getVisibility());
		assertFalse(activity.isFinishing());
		// After the refusal the result is still 3, not 2.
		assertEquals(3, shadowOf(activity).getResultCode());
	}

	@Test
	public void signupChecksEmailThenSignsInNewAccount() {
		LoginActivity activity = _open(R.id.login_selectchannel_telmezo_signup);
		_type(activity, R.id.login_signup_fullname, "Mary Somerville");
		// An address without "@" fails the email check before any request is sent.
		_type(activity, R.id.login_signup_email, "mary.example.com");
		_type(activity, R.id.login_signup_password, "somerville-1780");
		activity.findViewById(R.id.login_signup_submit).performClick();
		EditText email = (EditText) activity.findViewById(R.id.login_signup_email);
		assertEquals(activity.getString(R.string.validator_error_contact_email), email.getError().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.login_loading).getVisibility());

		_type(activity, R.id.login_signup_email, "mary@example.com");
		activity.findViewById(R.id.login_signup_submit).performClick();
		TestSupport.idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		// The new account is signed in under the typed full name.
		assertEquals("Mary Somerville", Managers.getManager(UserManager.class).getUser().getFullname());
	}

	@Test
	public void facebookOpensSessionChangesUserAndSignsUpUnknownAccount() {
		LoginActivity activity = _open(R.id.login_selectchannel_facebook);
		TextView name = (TextView) activity.findViewById(R.id.login_step_facebook_profile_name);
		// Opening the Facebook step opens a session and shows the profile name once it loads.
		TestSupport.idleUntil(() -> "Ada Lovelace".contentEquals(name.getText()));
		Session first = Session.getActiveSession();
		assertTrue(first.isOpened());

		// Logout closes that session and clears the name, then a new session opens and the name
		// loads again.
		activity.findViewById(R.id.login_step_facebook_logout_button).performClick();
		assertEquals(SessionState.CLOSED, first.getState());
		assertNotSame(first, Session.getActiveSession());
		assertEquals("", name.getText().toString());
		TestSupport.idleUntil(() -> "Ada Lovelace".contentEquals(name.getText()));
		assertTrue(Session.getActiveSession().isOpened());

		// No stored user: the tap goes on, the server has no linked account, so it signs up
		activity.findViewById(R.id.login_step_facebook_login_button).performClick();
		TestSupport.idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(LoginChannel.FACEBOOK, _signIn.getChannel());
		assertTrue(_signIn.isSignup());
	}

	@Test
	public void facebookStoredUserGoesOnToLogin() {
		UserManager users = Managers.getManager(UserManager.class);
		// A user stored from an earlier Facebook login makes the step go straight on without a
		// tap.
		users.loginWithFacebook("fb-local-10150001");
		TestSupport.idleUntil(users::isUserLogged);

		LoginActivity activity = _open(R.id.login_selectchannel_facebook);
		TestSupport.idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(LoginChannel.FACEBOOK, _signIn.getChannel());
		assertFalse(_signIn.isSignup());
		// The session opened on the way holds the user_friends permission.
		assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));
	}

	@Test
	public void twitterSignsIn() {
		LoginActivity activity = _open(R.id.login_selectchannel_twitter);
		// Twitter shows no form: loading is visible right after the wall tap.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_loading).getVisibility());
		TestSupport.idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(LoginChannel.TWITTER, _signIn.getChannel());
	}

	@Test
	public void ensureLoginResultIsTrueOnlyForCode2() {
		LoginActivity activity = _start();
		Probe probe = new Probe();
		// Probe takes the wall's place so that its ensureLogin starts LoginActivity for a result.
		activity.switchContent(probe);

		// Code 3 first, then 2; each pass must start a new LoginActivity and hand token 7 and the
		// payload back unchanged, with result true only for 2, e.g. "7 v false" then "7 v true".
		for (int code : new int[] { 3, 2 }) {
			probe.ask();
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
			// Delivers the result as if the started LoginActivity had finished with this code.
			shadowOf(activity).receiveResult(started.intent, code, started.intent);
			assertEquals("7 v " + (code == 2), probe._result);
		}
	}

	/**
	 * Records the arguments of onEnsureLoginResult as one string such as "7 v true".
	 */
	public static class Probe extends BaseFragment {
		String _result;

		void ask() {
			Bundle payload = new Bundle();
			payload.putString("k", "v");
			ensureLogin(7, payload);
		}

		@Override
		protected void onEnsureLoginResult(int token, Bundle payload, boolean result, User user) {
			_result = token + " " + payload.getString("k") + " " + result;
		}
	}

	private LoginActivity _start() {
		EventBus.getDefault().register(this);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private LoginActivity _open(int wallButton) {
		LoginActivity activity = _start();
		activity.findViewById(wallButton).performClick();
		return activity;
	}

	private static void _type(LoginActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static BaseFragment _visible(LoginActivity activity) {
		// Whatever fragment currently fills login_frame.
		return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.login_frame);
	}

	private static String _screenName() {
		// The screen name last sent to analytics.
		return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLastScreenName();
	}
}
