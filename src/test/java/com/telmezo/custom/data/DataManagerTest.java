/*
 * Checks DataManager's sync through ApiManager, with every EventBus event recorded into _events.
 * The first test expects a sync to post a pending event, then app and show success events. A
 * second sync right after posts nothing, and a forced one posts the three again. A new DataManager
 * built on the same application must then read back the stored show and app. The second test syncs
 * a config for app id 999 and expects a failure event carrying status 404.
 */
package com.telmezo.custom.data;

import static com.telmezo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.telmezo.TestSupport;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.events.*;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	@Rule public TestSupport support = new TestSupport();

	private final Application _app = RuntimeEnvironment.getApplication();
	private final ApiManager _api = Managers.getManager(ApiManager.class);
	/**
	 * Created with the fields, so recording starts before any test code runs.
	 */
	private final EventLog _events = recordEvents();

	@Test
	public void syncPostsTheAppAndShowAtMostEverySixHoursAndKeepsThem() {
		DataManager data = Managers.getManager(DataManager.class);
		assertNull(data.getShow().getTitle()); // empty before the first sync
		data.syncData(false);
		idleUntil(() -> _events.all.size() == 3);
		assertTrue(_events.all.get(0) instanceof ShowUpdatePendingEvent);
		assertEquals("help@machineroom.example", ((UserApplicationUpdateSuccessEvent) _events.all.get(1)).getApp().getHelpEmail());
		assertEquals("Grace Hopper", ((ShowUpdateSuccessEvent) _events.all.get(2)).getShow().getAuthor().getFullname());
		assertEquals(105, data.getEpisodes().get(0).getEpisodeId());

		// Without the force flag a sync this soon after the last one is skipped, so the count
		// stays 3.
		data.syncData(false); // synced just now: no pending event
		assertEquals(3, _events.all.size());
		data.syncData(true);
		// The forced sync runs despite the recent one and adds three more events.
		idleUntil(() -> _events.all.size() == 6);

		// A fresh instance holds nothing in memory, so the title and colour it returns must come
		// from what the earlier syncs stored.
		DataManager restarted = new DataManager(_app, EventBus.getDefault(), _api, CustomAppConfig.getCurrent());
		assertEquals("The Machine Room", restarted.getShow().getTitle());
		assertEquals(0xffd9532b, restarted.getApp().getSkinSelectionColor());
	}

	@Test
	public void failedSyncPostsTheError() {
		// Only the app id 999, the version "1" and the current API host are set; the server knows
		// no app 999.
		CustomAppConfig unknownApp = new CustomAppConfig(null, null, null, "1", null, 999, null,
				CustomAppConfig.getCurrent().getApiHost(), null, null, null, null, null, false, false, null, null, null, null, false);
		new DataManager(_app, EventBus.getDefault(), _api, unknownApp).syncData(false);
		// Two events: the pending one first, then the failure.
		idleUntil(() -> _events.all.size() == 2);
		assertEquals(404, ((ShowUpdateFailureEvent) _events.all.get(1)).getError().getStatusCode());
	}
}
