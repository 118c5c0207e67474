/*
 * Checks that aborting an ApiManager future stops all of its callbacks, whether it is aborted
 * directly or through an AsyncFutureGroup it joined. Each Counter bumps the shared _calls on
 * success, failure and done alike. A call that runs its callbacks counts 2, so any callback from
 * an aborted call shows up as a count above 2.
 */
package com.telmezo.lib.api;

import static com.telmezo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import com.telmezo.TestSupport;
import com.telmezo.lib.api.resources.App;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.managers.Managers;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiFutureAbortTest {

	@Rule public TestSupport support = new TestSupport();

	/**
	 * Shared by every Counter; one finished call adds 2, for success or failure plus done.
	 */
	private int _calls;

	@Test
	public void abortedFuturesCallNothingBack() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		api.getApp(12756).notify(new ApiCallbackMainThread<App>(new Counter<App>())).abort();
		AsyncFutureGroup group = new AsyncFutureGroup();
		// Both futures join the group, so the single abort below covers both.
		api.getShow(4021).notify(new ApiCallbackMainThread<Show>(new Counter<Show>())).notify(group);
		api.getShowEpisodes(4021).notify(new ApiCallbackMainThread<List<Episode>>(new Counter<List<Episode>>())).notify(group);
		group.abort();
		assertEquals(0, _calls);

		// A call made after them, not aborted: success then done
		api.getApp(12756).notify(new ApiCallbackMainThread<App>(new Counter<App>()));
		// Only the later call runs its callbacks: success plus done gives 2.
		idleUntil(() -> _calls == 2);
		// Gives the aborted requests time to answer; idling again must still leave the count at 2.
		Thread.sleep(200); // the aborted answers are back by now too
		idleUntil(() -> true);
		assertEquals(2, _calls);
	}

	/**
	 * Inner, not static, so that every instance updates the test's own _calls.
	 */
	private class Counter<T> extends ApiCallbackBase<T> {
		@Override
		public void onSuccess(T result) {
			_calls++;
		}

		@Override
		public void onFailure(ApiError error) {
			_calls++;
		}

		@Override
		public void onDone() {
			_calls++;
		}
	}
}
