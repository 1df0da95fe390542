/*
 * Robolectric tests walk through finding a bus run from the Buy tab: picking origin and
 * destination, choosing a date, searching, and then browsing, filtering and opening a run. Static
 * helpers drive screens the way the system would. open clicks a view and builds the activity from
 * the intent the host started. handBack feeds a finishing activity's result to its host. The
 * idleUntil calls wait out asynchronous loads. Higher helpers combine these: pick chains
 * openPicker, clickRow and handBack, and searchTomorrow chains two picks, pickTomorrow and search.
 * Every test begins from TestSupport.reset and a freshly set-up MainActivity.
 */
package com.garririx.ticketing;

import static com.garririx.ticketing.TestSupport.click;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.common.view.SideBar;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.ticket.BusRunActivity;
import com.garririx.ticketing.ticket.CalendarActivity;
import com.garririx.ticketing.ticket.DestPlaceActivity;
import com.garririx.ticketing.ticket.OriginPlaceActivity;
import com.garririx.ticketing.ticket.PlaceSearchActivity;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 4-12: find a bus run from the Buy tab, with the stations and runs of the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class FindBusRunTest {

	/**
	 * A fresh main screen for each test, built in setUp after TestSupport.reset.
	 */
	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mMain = startMain();
	}

	// ---- helpers, shared with BusRunRulesTest ----

	static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Popping this intent means later getNextStartedActivity calls return only what a test's
		// own click started.
		shadowOf(main.get()).getNextStartedActivity(); // the first-use intro
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** The text of one view in each row of the list, as its adapter binds them. */
	static List<String> rows(ListView lv, int id) {
		List<String> texts = new ArrayList<>();
		// getView(i, null, lv) binds a new row for every adapter position. It therefore reads
		// items that are off screen too, unlike lv.getChildAt.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static void clickRow(ListView lv, int id, String text) {
		// indexOf takes the first match, so a name listed twice, such as 汕头, resolves to its first
		// row.
		int i = rows(lv, id).indexOf(text);
		assertTrue(text + " in " + rows(lv, id), i >= 0);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The click uses a freshly bound row, with i as both position and id, so rows off screen
		// can be clicked as well.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the view and builds the activity it starts, checking its class. */
	static <T extends Activity> ActivityController<T> open(Activity host, View view, Class<T> cls) {
		click(view);
		// getNextStartedActivity pops the intent. The class check makes a wrong navigation fail
		// here rather than later.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Building from the started intent passes its extras on to the new screen.
		return Robolectric.buildActivity(cls, started).setup();
	}

	/** Hands a finished screen's result back to the screen that started it, as the system does. */
	static void handBack(ActivityController<? extends Activity> host, ActivityController<? extends Activity> done) {
		// The result is read only from a finishing screen; handBack fails otherwise.
		assertTrue(done.get().isFinishing());
		ShadowActivity s = shadowOf(done.get());
		host.pause();
		// The request data is the intent the finished screen was started with, and the result code
		// and data are what it set. Pausing first and resuming afterwards puts onActivityResult
		// between the two, as the system does.
		shadowOf(host.get()).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
		host.resume();
	}

	/** Opens the place picker behind the Buy tab's row and waits for its list. */
	static <T extends Activity> ActivityController<T> openPicker(ActivityController<MainActivity> main, int row,
			Class<T> cls) throws Exception {
		ActivityController<T> picker = open(main.get(), main.get().findViewById(row), cls);
		ListView lv = picker.get().findViewById(R.id.lv_place);
		// Waits for at least one row, because the list is filled after setup returns.
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		return picker;
	}

	/** Picks the place in the picker behind the Buy tab's row and waits until the Buy tab shows it. */
	static void pick(ActivityController<MainActivity> main, int row, Class<? extends Activity> cls, String place,
			int field) throws Exception {
		ActivityController<? extends Activity> picker = openPicker(main, row, cls);
		clickRow(picker.get().findViewById(R.id.lv_place), R.id.tv_name, place);
		handBack(main, picker);
		// The Buy tab's field is compared with the picked name until they match, since it may
		// update only after the hand-back is processed.
		idleUntil(() -> place.equals(text(main.get(), field)));
	}

	/** Picks tomorrow in the calendar behind the view, as a user taps its cell, and hands the date back. */
	static void pickTomorrow(ActivityController<? extends Activity> host, View entry) {
		ActivityController<CalendarActivity> calendar = open(host.get(), entry, CalendarActivity.class);
		// The cell is found by the text of its day of the month, for example "1" when today is the
		// last day of a month.
		CalendarCellView cell = cell(calendar.get().findViewById(R.id.calendar_view),
				String.valueOf(LocalDate.now().plusDays(1).getDayOfMonth()));
		click(cell);
		handBack(host, calendar);
	}

	private static CalendarCellView cell(View v, String day) {
		// A leaf counts only if it is selectable, belongs to the month it is drawn in and shows
		// the day. This skips the same number in the spill-over days of a neighbouring month.
		if (v instanceof CalendarCellView) {
			CalendarCellView c = (CalendarCellView) v;
			return c.isSelectable() && c.isCurrentMonth() && day.equals(c.getDayOfMonthTextView().getText().toString())
					? c : null;
		}
		// Depth-first search; the loop condition rechecks instanceof, so a view that is neither a
		// cell nor a group gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CalendarCellView c = cell(((ViewGroup) v).getChildAt(i), day);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Searches on the Buy tab and returns the run list screen it opens. */
	static ActivityController<BusRunActivity> search(ActivityController<MainActivity> main) throws Exception {
		AtomicReference<Intent> started = new AtomicReference<>();
		click(main.get().findViewById(R.id.btn_search));
		// getNextStartedActivity pops its intent, so a later poll would return null. updateAndGet
		// keeps the first non-null intent it sees.
		idleUntil(() -> started.updateAndGet(i -> i != null ? i : shadowOf(main.get()).getNextStartedActivity()) != null);
		assertEquals(BusRunActivity.class.getName(), started.get().getComponent().getClassName());
		ActivityController<BusRunActivity> runs = Robolectric.buildActivity(BusRunActivity.class, started.get()).setup();
		// setup returns before the runs arrive; loaded reports when the list is ready.
		idleUntil(() -> loaded(runs.get()));
		return runs;
	}

	/** Picks the route and tomorrow on the Buy tab, then searches. */
	static ActivityController<BusRunActivity> searchTomorrow(ActivityController<MainActivity> main, String origin,
			String dest) throws Exception {
		pick(main, R.id.layout_origin, OriginPlaceActivity.class, origin, R.id.et_origin_place);
		pick(main, R.id.layout_dest, DestPlaceActivity.class, dest, R.id.et_dest_place);
		pickTomorrow(main, main.get().findViewById(R.id.layout_calendar));
		return search(main);
	}

	/** Filters the run list by the time button and the station row (0: all), and waits for the new list. */
	static void filter(ActivityController<BusRunActivity> runs, int timeButton, int stationRow) throws Exception {
		Activity a = runs.get();
		idleUntil(() -> loaded(a));
		// Opens the filter panel and waits until the station rows are laid out; getChildCount
		// counts only on-screen rows, so this waits for layout and not only data.
		click(a.findViewById(R.id.layout_right));
		ListView stations = a.findViewById(R.id.lv_origin);
		idleUntil(() -> stations.getChildCount() > stationRow);
		click(a.findViewById(timeButton));
		// The row's first child is its selectable button.
		click(((ViewGroup) stations.getChildAt(stationRow)).getChildAt(0));
		((BaseAdapter) stations.getAdapter()).notifyDataSetChanged(); // the rows are bound again, as on a scroll
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Checks that the chosen station stays checked after its row is bound again.
		assertTrue(((CompoundButton) ((ViewGroup) stations.getChildAt(stationRow)).getChildAt(0)).isChecked());
		// Clicks the same view again and waits until the filtered list has loaded.
		click(a.findViewById(R.id.layout_right));
		idleUntil(() -> loaded(a));
	}

	/** Whether the run list is shown and done loading. */
	static boolean loaded(Activity runs) {
		// Both conditions are needed: the rolling-run list must exist, and the progress view must
		// be hidden.
		return runs.findViewById(R.id.lv_liushui) != null && !runs.findViewById(R.id.progress).isShown();
	}

	/** The departure times the run list shows, fixed runs first, then rolling ones. */
	static List<String> times(Activity runs) {
		// rows returns a new ArrayList, so the rolling runs can be appended to it.
		List<String> times = rows(runs.findViewById(R.id.lv_guding), R.id.tv_time);
		times.addAll(rows(runs.findViewById(R.id.lv_liushui), R.id.tv_time));
		return times;
	}

	// ---- one test per job ----

	@Test
	public void job4PickTheDepartureCity() throws Exception {
		ActivityController<OriginPlaceActivity> picker = openPicker(mMain, R.id.layout_origin, OriginPlaceActivity.class);
		ListView lv = picker.get().findViewById(R.id.lv_place);
		// Places are sorted by their initial letters, and tv_catalog gives each row its header
		// letter.
		assertEquals(Arrays.asList("广州", "深圳", "珠海"), rows(lv, R.id.tv_name));
		assertEquals(Arrays.asList("G", "S", "Z"), rows(lv, R.id.tv_catalog));

		((TextView) picker.get().findViewById(R.id.et_search)).setText("sz");
		assertEquals(Arrays.asList("深圳"), rows(lv, R.id.tv_name));
		clickRow(lv, R.id.tv_name, "深圳");
		handBack(mMain, picker);
		idleUntil(() -> "深圳".equals(text(mMain.get(), R.id.et_origin_place)));
	}

	@Test
	public void job5PickADestinationReachableFromTheOrigin() throws Exception {
		// Without an origin, tapping the destination only shows a toast and starts no screen.
		click(mMain.get().findViewById(R.id.layout_dest));
		assertEquals(mMain.get().getString(R.string.pls_input_orgin_station), TestSupport.toast());
		assertNull(shadowOf(mMain.get()).getNextStartedActivity());

		pick(mMain, R.id.layout_origin, OriginPlaceActivity.class, "广州", R.id.et_origin_place);
		ActivityController<DestPlaceActivity> picker = openPicker(mMain, R.id.layout_dest, DestPlaceActivity.class);
		ListView lv = picker.get().findViewById(R.id.lv_place);
		// the places the runs from both of 广州's stations stop at; a place served by both is listed for each
		assertEquals(Arrays.asList("潮州", "梅州", "汕头", "深圳", "韶关", "汕头", "深圳", "湛江"), rows(lv, R.id.tv_name));

		// the A-Z bar appears once the list is laid out; touching M scrolls 梅州's row to the top
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SideBar bar = picker.get().findViewById(R.id.sidebar);
		assertTrue(bar.isShown());
		// The bar is split into 26 letter slots, and y is the middle of slot 12 (A is 0), which is
		// M. With a height of 520, y = 12.5 × 520 / 26 = 250.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (12 + 0.5f) * bar.getHeight() / 26, 0));
		// 梅州 is row 1. Its top in scroll coordinates is the list's top plus the row's top within
		// the list.
		int rowTop = lv.getTop() + lv.getChildAt(1).getTop();
		// A tolerance of one pixel allows for rounding.
		assertTrue(Math.abs(picker.get().findViewById(R.id.scroll_view).getScrollY() - rowTop) <= 1);

		clickRow(lv, R.id.tv_name, "深圳");
		handBack(mMain, picker);
		assertEquals("深圳", text(mMain.get(), R.id.et_dest_place));
	}

	@Test
	public void job6SearchAPlaceFullScreen() throws Exception {
		ActivityController<OriginPlaceActivity> picker = openPicker(mMain, R.id.layout_origin, OriginPlaceActivity.class);
		// The full-screen search is opened from the picker, so its result passes back through two
		// screens.
		ActivityController<PlaceSearchActivity> search = open(picker.get(),
				picker.get().findViewById(R.id.layout_search), PlaceSearchActivity.class);
		ListView lv = search.get().findViewById(R.id.lv);
		((TextView) search.get().findViewById(R.id.et_search)).setText("海");
		assertEquals(Arrays.asList("珠海"), rows(lv, R.id.tv_place));
		search.pause().resume(); // the user leaves the app and comes back
		clickRow(lv, R.id.tv_place, "珠海");

		// Results are handed back in order: search to picker, then picker to the Buy tab.
		handBack(picker, search);
		handBack(mMain, picker);
		idleUntil(() -> "珠海".equals(text(mMain.get(), R.id.et_origin_place)));
	}

	@Test
	public void job7ChooseTheTravelDate() {
		// Before any date is chosen, the date field shows the label for today.
		assertEquals(mMain.get().getString(R.string.today), text(mMain.get(), R.id.et_calendar));
		pickTomorrow(mMain, mMain.get().findViewById(R.id.layout_calendar));
		assertEquals(mMain.get().getString(R.string.tomorrow), text(mMain.get(), R.id.et_calendar));
	}

	@Test
	public void job8SearchOpensTheRunsOfTheRouteAndDate() throws Exception {
		// Searching with no origin shows a toast; with only an origin, it shows a different one.
		click(mMain.get().findViewById(R.id.btn_search));
		assertEquals(mMain.get().getString(R.string.pls_input_origin_place), TestSupport.toast());
		pick(mMain, R.id.layout_origin, OriginPlaceActivity.class, "广州", R.id.et_origin_place);
		click(mMain.get().findViewById(R.id.btn_search));
		assertEquals(mMain.get().getString(R.string.pls_input_dest_place), TestSupport.toast());
		pick(mMain, R.id.layout_dest, DestPlaceActivity.class, "深圳", R.id.et_dest_place);

		TestSupport.login();
		Intent started = search(mMain).getIntent();
		// The run list receives the route as RegionStation extras and the date as a Date.
		assertEquals("广州", ((RegionStation) started.getSerializableExtra("BusRunFragment_origin_place")).name);
		assertEquals("深圳", ((RegionStation) started.getSerializableExtra("BusRunFragment_dest_place")).name);
		assertTrue(started.getSerializableExtra("BusRunFragment_calendar") instanceof Date);
	}

	@Test
	public void job9RefillTheRouteFromARecentSearch() throws Exception {
		TestSupport.login();
		pick(mMain, R.id.layout_origin, OriginPlaceActivity.class, "广州", R.id.et_origin_place);
		pick(mMain, R.id.layout_dest, DestPlaceActivity.class, "深圳", R.id.et_dest_place);
		search(mMain);
		mMain.pause().resume(); // back from the run list
		// Waits until the recent-search section is shown on the Buy tab.
		idleUntil(() -> shown(mMain.get(), R.id.layout_history));

		// another origin drops the destination; tapping the recent search fills in both places again,
		// and they stay when the date is changed afterwards
		pick(mMain, R.id.layout_origin, OriginPlaceActivity.class, "珠海", R.id.et_origin_place);
		// Choosing another origin clears the destination.
		assertEquals("", text(mMain.get(), R.id.et_dest_place));
		ListView history = mMain.get().findViewById(R.id.lv_history);
		assertEquals(Arrays.asList("深圳"), rows(history, R.id.tv_dest));
		// Tapping the recent search's row fills in both places.
		clickRow(history, R.id.tv_origin, "广州");
		idleUntil(() -> "广州".equals(text(mMain.get(), R.id.et_origin_place))
				&& "深圳".equals(text(mMain.get(), R.id.et_dest_place)));
		pickTomorrow(mMain, mMain.get().findViewById(R.id.layout_calendar));
		assertEquals("深圳", text(mMain.get(), R.id.et_dest_place));

		// the departure picker offers the past origin too
		ActivityController<OriginPlaceActivity> picker = openPicker(mMain, R.id.layout_origin, OriginPlaceActivity.class);
		// The departure picker shows its own history section. Choosing a past origin there
		// finishes the picker with that place as its result.
		idleUntil(() -> shown(picker.get(), R.id.layout_history_search));
		clickRow(picker.get().findViewById(R.id.lv_history), R.id.tv_place, "广州");
		idleUntil(() -> picker.get().isFinishing());
		assertEquals("广州", ((RegionStation) shadowOf(picker.get()).getResultIntent()
				.getSerializableExtra(OriginPlaceActivity.KEY_SELECT_ORIGIN_PLACE)).name);
	}

	@Test
	public void job10BrowseTheRunsAndChangeTheDate() throws Exception {
		pick(mMain, R.id.layout_origin, OriginPlaceActivity.class, "广州", R.id.et_origin_place);
		pick(mMain, R.id.layout_dest, DestPlaceActivity.class, "深圳", R.id.et_dest_place);
		ActivityController<BusRunActivity> runs = search(mMain);
		Activity a = runs.get();
		assertEquals("广州 至 深圳", text(a, R.id.tv_title));

		// Changing the date on the run-list screen reloads its runs.
		pickTomorrow(runs, a.findViewById(R.id.layout_select_date));
		idleUntil(() -> loaded(a));
		assertTrue(text(a, R.id.tv_date).startsWith(LocalDate.now().plusDays(1).toString()));
		ListView liushui = a.findViewById(R.id.lv_liushui);
		// For 广州 to 深圳 tomorrow, only rolling runs exist, listed by time with their station and
		// seats left.
		assertEquals(Arrays.asList("19:30", "20:00"), rows(liushui, R.id.tv_time));
		assertEquals(Arrays.asList("广州天河客运站", "广东省汽车客运站"), rows(liushui, R.id.tv_origin_place));
		assertEquals(Arrays.asList("余票30张", "余票45张"), rows(liushui, R.id.tv_left_seats));
		// Only the rolling-run tip shows, since there are no fixed runs and the list is not empty.
		assertTrue(shown(a, R.id.tv_tip_liushui));
		assertTrue(!shown(a, R.id.tv_tip_guding) && !shown(a, R.id.layout_no_data));
	}

	@Test
	public void job11FilterTheRunsByTimeAndStation() throws Exception {
		ActivityController<BusRunActivity> runs = searchTomorrow(mMain, "广州", "深圳");
		Activity a = runs.get();
		click(a.findViewById(R.id.layout_right));
		// The filter panel shows the searched date in ISO form.
		assertEquals(LocalDate.now().plusDays(1).toString(), text(a, R.id.tv_depart_time));
		ListView stations = a.findViewById(R.id.lv_origin);
		// Three rows: "all" followed by 广州's two stations.
		idleUntil(() -> stations.getChildCount() == 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < stations.getChildCount(); i++) { // each row's button takes its position as id
			names.add(((TextView) ((ViewGroup) stations.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		assertEquals(Arrays.asList(a.getString(R.string.all), "广东省汽车客运站", "广州天河客运站"), names);
		click(a.findViewById(R.id.layout_left));

		// Night at 广东省汽车客运站 leaves only its 20:00 run, as the station column in job 10 shows.
		filter(runs, R.id.rb_night, 1);
		assertEquals(Arrays.asList("20:00"), times(a));
		// Both runs leave in the evening, so afternoon with every station matches nothing and the
		// no-data view appears.
		filter(runs, R.id.rb_afternoon, 0);
		assertTrue(shown(a, R.id.layout_no_data));
		assertEquals(a.getString(R.string.no_data_bus_run_list), text(a, R.id.tv_no_data));
	}

	@Test
	public void job12ViewARunThenBuy() throws Exception {
		ActivityController<BusRunActivity> runs = searchTomorrow(mMain, "广州", "深圳");
		Activity a = runs.get();
		// Tapping a run opens its details in the same screen, in layout_content.
		clickRow(a.findViewById(R.id.lv_liushui), R.id.tv_time, "19:30");
		idleUntil(() -> shown(a, R.id.layout_content));
		assertTrue(text(a, R.id.tv_bus_depart_date).contains(LocalDate.now().plusDays(1).toString()));
		assertEquals("广州天河客运站", text(a, R.id.tv_origin));
		assertEquals("深圳", text(a, R.id.tv_dest));
		assertEquals(a.getString(R.string.bus_end_time_label, "19:30"), text(a, R.id.tv_end_time));
		assertEquals("¥65.00", text(a, R.id.tv_fare));
		assertEquals("30张", text(a, R.id.tv_left_seats));
		// The notice text is loaded from the app's bundled HTML asset.
		assertEquals("file:///android_asset/html/ticketremind.html",
				shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());

		click(a.findViewById(R.id.btn_buy));
		// Buying without being logged in shows the login button.
		assertTrue(shown(a, R.id.btn_login));
	}
}
