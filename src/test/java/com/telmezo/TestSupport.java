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

import com.telmezo.stubs.api.ApiServerStandIn;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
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
	 * The system's part for the player service (BUILD.md): creates CustomAppPlayerService and hands its
	 * binder to the binding that PlayerManager made at the app's start. Robolectric answered that bind
	 * with a null binder on the first idle, where the connection fails; that failure is let pass.
	 */
	public static CustomAppPlayerService connectPlayerService() {
		try {
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (NullPointerException nullBinder) {
		}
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
