package com.telmezo.lib.gcm;

import static com.telmezo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.telmezo.TestSupport;
import com.telmezo.custom.config.CustomAppConfig;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

@RunWith(RobolectricTestRunner.class)
public class GcmManagerTest {

	@Rule public TestSupport support = new TestSupport();

	private final Application _app = RuntimeEnvironment.getApplication();
	private final List<String> _calls = new CopyOnWriteArrayList<>();

	@Test
	public void queueRules() throws Exception {
		GcmOperations operations = new GcmOperations(_app, "0") { // records the Play services calls
			@Override
			public Observable<String> register() {
				return _record("register", super.register());
			}

			@Override
			public Observable<Void> subscribe(String topic, String token) {
				return _record("+" + topic, super.subscribe(topic, token));
			}
		};
		GcmManager gcm = new GcmManager(_app, operations, AndroidSchedulers.mainThread(), CustomAppConfig.getCurrent(),
				GoogleApiAvailability.getInstance());
		gcm.subscribe("a"); // no token yet: a register goes first
		idleUntil(() -> _calls.contains("register")); // the first register hangs
		gcm.register(); // cancels it, and it runs again
		// wait till it is saved: register() would cancel a running action
		idleUntil(() -> "a".equals(PreferenceManager.getDefaultSharedPreferences(_app).getString("gcm_topics", null)));
		gcm.subscribe("b");
		gcm.unsubscribe("b"); // both pending: neither runs
		InstanceID.getInstance(_app).deleteInstanceID();
		gcm.subscribe("c");
		gcm.register(); // asked last, queued first; its new token subscribes "a" again, behind "c"
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // "+c" fails, is retried 10 s later
			// the last "+a" runs on the io thread: wait till it is saved, as done
			return _calls.size() == 7
				&& PreferenceManager.getDefaultSharedPreferences(_app).getString("gcm_topics", "").split(",").length == 2;
		});
		assertEquals(Arrays.asList("register", "register", "+a", "register", "+c", "+c", "+a"), _calls);
		assertEquals(new HashSet<>(Arrays.asList("/topics/a", "/topics/c")),
				GcmPubSub.getInstance(_app).getTopics(InstanceID.getInstance(_app).getToken("0", "GCM")));
	}

	private <T> Observable<T> _record(String call, Observable<T> operation) {
		return Observable.defer(() -> {
			boolean first = !_calls.contains(call);
			_calls.add(call);
			if (first && call.equals("register")) {
				return Observable.never();
			}
			return first && call.equals("+c") ? Observable.<T>error(new IOException("offline")) : operation; // the first "+c" fails
		});
	}
}
