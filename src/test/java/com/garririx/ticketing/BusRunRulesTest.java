/*
 * Tests the rules behind finding a run against the stub backend: the place picker's search filter,
 * which runs the run list drops, and the time regions of the run-list filter. setUp reads the
 * stub's seed JSON, appends eight runs, writes the result to a temporary file, points the
 * "stubserver.seed" system property at it and then calls TestSupport.reset. tearDown restores the
 * default time zone, clears the property and resets StubServer. Screens are driven through
 * FindBusRunTest's static helpers, and one test calls TicketManager.getRunInfoList directly.
 */
package com.garririx.ticketing;

import static com.garririx.ticketing.FindBusRunTest.filter;
import static com.garririx.ticketing.FindBusRunTest.rows;
import static com.garririx.ticketing.FindBusRunTest.times;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.ticket.BusRunActivity;
import com.garririx.ticketing.ticket.OriginPlaceActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The rules that finding a run rests on: the place filter, the cuts of the run list, the filter's time regions. */
@RunWith(RobolectricTestRunner.class)
public class BusRunRulesTest {

	/**
	 * Captured when the test instance is built, before any test changes the default zone, so
	 * tearDown can put it back.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	/** The stub's seed plus runs from 广州 to 珠海 (around noon, one sold out) and to 中山 (at the time-region bounds). */
	@Before
	public void setUp() throws Exception {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray runs = seed.getAsJsonArray("runs");
		// Each row holds station id, departure time, seats, stop place and run type. The 12:30 run
		// has 0 seats so it must be dropped as sold out. The 中山 times sit on both sides of 12:00
		// and 18:00 so each region bound is checked from both sides.
		Object[][] lines = { { 11, "09:00", 45, "ZHUHAI", "固定班" }, { 11, "11:50", 45, "ZHUHAI", "固定班" },
				{ 12, "12:10", 30, "ZHUHAI", "固定班" }, { 12, "12:30", 0, "ZHUHAI", "固定班" },
				{ 11, "11:59", 45, "ZHONGSHAN", "固定班" }, { 12, "12:00", 30, "ZHONGSHAN", "固定班" },
				{ 11, "17:59", 45, "ZHONGSHAN", "流水班" }, { 12, "18:00", 30, "ZHONGSHAN", "流水班" } };
		for (int i = 0; i < lines.length; i++) {
			JsonObject stop = new JsonObject();
			stop.addProperty("place", (String) lines[i][3]);
			stop.addProperty("fare", "50.00");
			JsonObject line = new JsonObject();
			// The row index makes each added run code distinct: "900" to "907".
			line.addProperty("runCode", "90" + i);
			line.addProperty("stationId", (Integer) lines[i][0]);
			line.addProperty("time", (String) lines[i][1]);
			line.addProperty("seats", (Integer) lines[i][2]);
			line.addProperty("runType", (String) lines[i][4]);
			line.addProperty("carType", "大型高一");
			line.addProperty("runWay", "测试线");
			line.add("stops", new JsonArray());
			line.getAsJsonArray("stops").add(stop);
			runs.add(line);
		}
		// The seed file itself is never changed; each setUp builds a fresh copy, which is removed
		// when the JVM exits.
		Path file = Files.createTempFile("seed", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubserver.seed", file.toString());
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		// Undoes the zone change made by the run-list test.
		TimeZone.setDefault(mZone);
		System.clearProperty("stubserver.seed");
		StubServer.reset();
	}

	@Test
	public void placeFilterMatchesNamePrefixPinyinAndInitials() throws Exception {
		Activity picker = FindBusRunTest.openPicker(FindBusRunTest.startMain(), R.id.layout_origin,
				OriginPlaceActivity.class).get();
		TextView search = picker.findViewById(R.id.et_search);
		ListView lv = picker.findViewById(R.id.lv_place);
		// The first string of each case is the query and the rest are the expected rows in order.
		// "光" matches because it shares its pinyin with 广. "hai" appears inside zhuhai but at no
		// start, so it matches nothing. The empty query lists every place.
		String[][] cases = { { "广", "广州" }, { "光", "广州" }, { "gz", "广州" }, { "ZH", "珠海" }, { "shen", "深圳" },
				{ "hai" }, { "", "广州", "深圳", "珠海" } };
		for (String[] c : cases) {
			search.setText(c[0]);
			// The query is the assertion message; subList(1, length) is the expected list, empty
			// for the "hai" case.
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), rows(lv, R.id.tv_name));
		}
	}

	@Test
	public void runListDropsRunsLeavingWithinTwoHoursOfTheServerTimeAndSoldOutRuns() throws Exception {
		// the clocks of the app and the stub read 10:00 on any machine: a time zone where it is 10:00 now
		int utc = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
		// Picks an offset in [-720, 719] minutes that makes local time 10:00. For example, at
		// 14:30 UTC (870 minutes): 600 - 870 + 720 = 450, floorMod gives 450, and 450 - 720 =
		// -270, so UTC-04:30 gives 10:00.
		int offset = Math.floorMod(10 * 60 - utc + 12 * 60, 24 * 60) - 12 * 60;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));

		// At 10:00 today, 09:00 has left, 11:50 leaves within two hours, and 12:30 is sold out, so
		// only 12:10 remains. Tomorrow only the sold-out run is dropped.
		assertEquals(Arrays.asList("12:10"), runTimes(0));
		assertEquals(Arrays.asList("09:00", "11:50", "12:10"), runTimes(1));
	}

	/** The departure times getRunInfoList gives for 广州 to 珠海, so many days from today. */
	private static List<String> runTimes(int days) throws Exception {
		// The origin is given by station id and the destination by region code; no other fields
		// are set.
		RegionStation origin = new RegionStation();
		origin.id = 1;
		RegionStation dest = new RegionStation();
		dest.regionCode = "44040";
		AtomicReference<ResultTemplate<List<BusRunInfo>>> result = new AtomicReference<>();
		// LocalDate.toString gives the ISO yyyy-MM-dd form, followed here by midnight. The
		// listener fires later, so its result is kept in an AtomicReference.
		new TicketManager().getRunInfoList(origin, dest, LocalDate.now().plusDays(days) + " 00:00:00", null,
				new HandleDataAbsListener<ResultTemplate<List<BusRunInfo>>>() {
					@Override
					public void onHandleFinish(ResultTemplate<List<BusRunInfo>> template) {
						result.set(template);
					}
				});
		// Runs the main looper until the callback has stored a result.
		TestSupport.idleUntil(() -> result.get() != null);
		List<String> times = new ArrayList<>();
		for (BusRunInfo run : result.get().result) {
			times.add(run.actualStarTime);
		}
		return times;
	}

	@Test
	public void filterKeepsTheRunsOfTheChosenTimeRegion() throws Exception {
		// Searching for tomorrow keeps the two-hour rule from dropping any run, so only the filter
		// decides what is shown.
		ActivityController<BusRunActivity> runs = FindBusRunTest.searchTomorrow(FindBusRunTest.startMain(), "广州", "中山");
		// 固定班 runs come first and 流水班 runs after them, as times() joins the two lists.
		assertEquals(Arrays.asList("11:59", "12:00", "17:59", "18:00"), times(runs.get()));
		// Row 0 means all stations. Together the checks pin the bounds: before 12:00 is pre-noon,
		// 12:00 up to 17:59 is afternoon, and 18:00 on is night.
		filter(runs, R.id.rb_pre_noon, 0);
		assertEquals(Arrays.asList("11:59"), times(runs.get()));
		filter(runs, R.id.rb_afternoon, 0);
		assertEquals(Arrays.asList("12:00", "17:59"), times(runs.get()));
		filter(runs, R.id.rb_night, 0);
		assertEquals(Arrays.asList("18:00"), times(runs.get()));
		filter(runs, R.id.rb_all_day, 0);
		assertEquals(Arrays.asList("11:59", "12:00", "17:59", "18:00"), times(runs.get()));
	}
}
