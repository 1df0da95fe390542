/*
 * Robolectric checks of the main screen. Each test resets the stub backend and the app's statics,
 * builds MainActivity, and drives it with clicks or a delivered activity result. The outcome is
 * judged by which service and activities were started, and by which views are on screen. The
 * selected tab is read from whether a view known to sit on that tab is shown.
 */
package com.garririx.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garririx.ticketing.service.LoadDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * True only if the view exists in the current hierarchy and it and all its ancestors are
	 * visible. A view on a hidden tab counts as not shown, and a view not yet inflated gives null
	 * and so false.
	 */
	private static boolean shown(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v != null && v.isShown();
	}

	@Test
	public void tabBarSwitchesBetweenTheThreeTabs() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(activity, R.id.btn_search));

		TestSupport.click(activity.findViewById(R.id.rb_discover));
		assertTrue(shown(activity, R.id.gv));
		assertTrue(!shown(activity, R.id.btn_search));

		TestSupport.click(activity.findViewById(R.id.rb_user));
		assertTrue(shown(activity, R.id.layout_ticket_order));
		assertTrue(!shown(activity, R.id.gv));

		TestSupport.click(activity.findViewById(R.id.rb_buy_ticket));
		assertTrue(shown(activity, R.id.btn_search));
	}

	@Test
	public void startLoadsStationsAndShowsTheIntroOnlyOnFirstUse() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records started services in order. The first one is the station preload,
		// which carries the LOAD_PRE_DATA action in its extras.
		Intent service = Shadows.shadowOf(first).getNextStartedService();
		assertEquals(LoadDataService.class.getName(), service.getComponent().getClassName());
		assertEquals(LoadDataService.LOAD_PRE_DATA, service.getIntExtra(LoadDataService.KEY_ACTION, 0));
		assertEquals(AppIntroActivity.class.getName(),
				Shadows.shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// Whatever the first launch stored to mark the intro as seen persists within this test. So
		// the second launch starts no intro, which depends on building the two activities in this
		// order.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(null, Shadows.shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void resultWithTabIndexSelectsThatTab() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TestSupport.click(activity.findViewById(R.id.rb_user));
		TestSupport.click(activity.findViewById(R.id.btn_login_register));
		// The intent the login button started is kept, so the result below is matched to that
		// request.
		Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
		// The Buy tab is selected first, so the check below proves the result switched tabs and
		// not the earlier click.
		TestSupport.click(activity.findViewById(R.id.rb_buy_ticket));

		// Pausing before delivering the result and resuming after it follows the lifecycle order
		// around onActivityResult.
		controller.pause();
		Shadows.shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
				new Intent().putExtra("MainActivity_TAB_INDEX", 2));
		controller.resume();
		assertTrue(shown(activity, R.id.layout_ticket_order));
	}
}
