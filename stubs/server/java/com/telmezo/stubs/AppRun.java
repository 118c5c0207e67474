/*
 * Not a stand-in: the app's start command, run where the stand-ins are. It starts the app as
 * Robolectric hosts it, with the API server stand-in on the port of the app's settings:
 *   mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 * (its name matches none of surefire's test patterns, so `mvn -B test` leaves it out).
 */
package com.telmezo.stubs;

import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.TestSupport;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.prod.app_12756.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CustomApp and the launcher activity (MainActivity), waits for the first sync and prints
 * what the main screen shows: the action bar title and the episode rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Rule
	public TestSupport support = new TestSupport();

	@Test
	public void run() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar actionBar = activity.getSupportActionBar();
		final TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_main_title);
		final ListView list = (ListView)activity.findViewById(R.id.show_episodes);
		TestSupport.idleUntil(() -> list.getChildCount() > 0);

		System.out.println("[" + title.getText() + "]");
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView)list.getChildAt(i)).getText());
		}
	}
}
