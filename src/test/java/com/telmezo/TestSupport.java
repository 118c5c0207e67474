package com.telmezo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.telmezo.custom.player.CustomAppPlayerService;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.api.ApiServerStandIn;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' one shared helper: the API server stand-in on the port the app's settings name,
 * reset to its seed for every test, and a way to run the main looper until the background HTTP
 * answers have come back. Use it as a rule: {@code @Rule public TestSupport app = new TestSupport();}
 */
public class TestSupport extends ExternalResource {

	public static final int API_PORT = 8765;

	private static ApiServerStandIn _server;

	public static synchronized ApiServerStandIn server() {
		if (_server == null) {
			_server = ApiServerStandIn.start(API_PORT);
		}
		return _server;
	}

	@Override
	protected void before() {
		server().reset();
	}

	/**
	 * Each Robolectric test starts a new CustomApp, whose managers register on EventBus.getDefault();
	 * the default bus is dropped after every test so the next app's managers don't meet these.
	 */
	@Override
	protected void after() {
		try {
			Field field = EventBus.class.getDeclaredField("defaultInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs what is posted on the (paused) main looper, time included, until the condition holds; fails
	 * after 5 seconds.
	 */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not met in 5 s");
				}
				Thread.sleep(5);
			}
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Signs in through the app's UserManager (own account) and waits for the answer.
	 */
	public static User signIn(String email, String password) {
		UserManager users = Managers.getManager(UserManager.class);
		users.loginWithTelmezo(email, password);
		idleUntil(users::isUserLogged);
		return users.getUser();
	}

	/**
	 * Records from now on every event posted on EventBus.getDefault(), from any thread, in order.
	 */
	public static EventLog recordEvents() {
		EventLog log = new EventLog();
		EventBus.getDefault().register(log);
		return log;
	}

	public static class EventLog {
		public final List<Object> all = new CopyOnWriteArrayList<>();

		public void onEvent(Object event) {
			all.add(event);
		}

		/** The recorded events of that type, in order. */
		public <T> List<T> of(Class<T> type) {
			List<T> events = new ArrayList<>();
			for (Object event : all) {
				if (type.isInstance(event)) {
					events.add(type.cast(event));
				}
			}
			return events;
		}
	}

	/**
	 * The system's part for the player service (BUILD.md): creates a CustomAppPlayerService that the
	 * test can hand intents to, and connects it to the binding that PlayerManager made at the app's
	 * start, once Robolectric's own answer to that bind has come.
	 */
	public static CustomAppPlayerService connectPlayerService() {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		CustomAppPlayerService service = Robolectric.buildService(CustomAppPlayerService.class).create().get();
		shadowOf(app).getBoundServiceConnections().get(0)
			.onServiceConnected(new ComponentName(app, CustomAppPlayerService.class), service.onBind(null));
		return service;
	}

	/**
	 * Hands the service the intents started since the last call, as the system would.
	 */
	public static void deliverStartedServices(Service service) {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			service.onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Robolectric never draws: lets a DrawerLayout's open or close run to its end by scrolling it
	 * frame by frame (16 ms) on the paused main looper.
	 */
	public static void settleDrawer(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
		}
	}
}
