/*
 * Robolectric checks of the Discover tab and its station features. They cover the service grid
 * read from an XML asset, and the station map with its markers and detail dialog. They also cover
 * the searchable station list that returns a pick to the map, and the service that preloads
 * stations into SQLite. The map's BaiduMap is queried directly for its markers and centre.
 * Location fixes come from system properties, which tearDown clears so no later test is centred by
 * them. Most map tests enter through openMap, which walks the real path from MainActivity's grid.
 */
package com.garririx.ticketing.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.TestSupport;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.ResourceUtils;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.repository.impl.RegionStationRepositoryImpl;
import com.garririx.ticketing.service.LoadDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 9: the Discover tab, the station map, the station list and the station preload (jobs 52-54, 56). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		// Cleared after every test, because system properties outlive the test that set them.
		System.clearProperty(LocationClient.PROPERTY_LAT);
		System.clearProperty(LocationClient.PROPERTY_LNG);
	}

	/** Clicks the item at position as a user taps it. */
	private static void clickItem(AdapterView<?> av, int position) {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // past the double-click guard; lays the list out
		// getChildAt takes an index among laid-out children, so the adapter position is shifted by
		// the first visible one. performItemClick then runs the item listener as a tap would.
		av.performItemClick(av.getChildAt(position - av.getFirstVisiblePosition()), position,
				av.getItemIdAtPosition(position));
		// Runs what the click posted, such as a started activity or a toast.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static BaiduMap map(Activity activity) {
		FrameLayout container = (FrameLayout) activity.findViewById(R.id.layout_container);
		// The MapView is taken as the container's first child, and the cast fails if anything else
		// comes first.
		return ((MapView) container.getChildAt(0)).getMap();
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		// The 1e-9 tolerance only absorbs floating-point noise; a point off by any real distance
		// fails.
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	private static Marker markerAt(BaiduMap map, double lat, double lng) {
		for (Marker m : map.getMarkers()) {
			// Exact double comparison: it matches only a marker built from exactly these parsed
			// numbers, such as 22.5330 and 114.1190.
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
				return m;
			}
		}
		// Null when no marker sits at that point, which the assertNotNull checks below rely on.
		return null;
	}

	/** Discover tab → the station map entry; returns the started StationMapActivity, its stations shown. */
	private ActivityController<StationMapActivity> openMap() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes the first-use intro off the queue, so the next started activity read is the map.
		shadowOf(main).getNextStartedActivity(); // the first-use intro
		TestSupport.click(main.findViewById(R.id.rb_discover));
		AdapterView<?> gv = (AdapterView<?>) main.findViewById(R.id.gv);
		// The grid fills asynchronously, so the test waits for its four configured services before
		// clicking.
		TestSupport.idleUntil(() -> gv.getCount() == 4);
		clickItem(gv, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The map is built from the very intent the grid item started.
		ActivityController<StationMapActivity> map = Robolectric.buildActivity(StationMapActivity.class, started).setup();
		// Waits for at least the five stub stations' markers. Tests that add stations wait for
		// more themselves.
		TestSupport.idleUntil(() -> map(map.get()).getMarkers().size() >= 5);
		return map;
	}

	/** Job 52: the grid shows the config's services in order; -1 is not open, 0 opens the map. */
	@Test
	public void discoverGridShowsTheServicesAndOpensTheMap() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity();
		TestSupport.click(main.findViewById(R.id.rb_discover));
		AdapterView<?> gv = (AdapterView<?>) main.findViewById(R.id.gv);
		TestSupport.idleUntil(() -> gv.getCount() == 4);
		// Advances the clock so the grid is laid out and its child views exist before they are
		// read.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		List<String> names = new ArrayList<>();
		// Reads the on-screen children, so all four items must be laid out. Their order must match
		// the config.
		for (int i = 0; i < gv.getChildCount(); i++) {
			names.add(((TextView) gv.getChildAt(i).findViewById(R.id.tv)).getText().toString());
		}
		assertEquals(Arrays.asList("车站地图", "旅游专线", "包车服务", "小件快递"), names);

		// Position 2 is not open: it gives the no_open toast and starts no activity.
		clickItem(gv, 2);
		assertEquals(main.getString(R.string.no_open), TestSupport.toast());
		assertNull(shadowOf(main).getNextStartedActivity());

		clickItem(gv, 0);
		assertEquals(StationMapActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 53: a marker for each stub station, the first fix centres the map, a tap shows the station's dialog. */
	@Test
	public void mapShowsTheStationsAndATappedStationsDetails() throws Exception {
		// Set before the map opens, so its first location fix is this point and the map centres on
		// it.
		System.setProperty(LocationClient.PROPERTY_LAT, "23.13");
		System.setProperty(LocationClient.PROPERTY_LNG, "113.26");
		StationMapActivity activity = openMap().get();
		BaiduMap map = map(activity);
		// Five markers, one per stub station.
		assertEquals(5, map.getMarkers().size());
		assertAt(23.13, 113.26, map.getMapStatus().target);

		// Tapping the marker at these coordinates opens that station's detail dialog and recentres
		// the map on the marker.
		map.performMarkerClick(markerAt(map, 22.5330, 114.1190));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("深圳罗湖汽车站", text(dialog, R.id.tv_name));
		assertEquals("深圳市罗湖区人民南路3001号", text(dialog, R.id.tv_address));
		assertEquals("0755-82320002", text(dialog, R.id.tv_phone));
		assertEquals("06:30-21:00", text(dialog, R.id.tv_business_time));
		assertEquals("公交12路、地铁1号线", text(dialog, R.id.tv_run_line));
		assertAt(22.5330, 114.1190, map.getMapStatus().target);

		// The dialog's close icon dismisses it.
		TestSupport.click(dialog.findViewById(R.id.iv_close));
		assertFalse(dialog.isShowing());
	}

	/** Job 54: the map's search bar opens the list (1006); a picked station comes back and the map centres on it. */
	@Test
	public void stationListSearchPicksAStationForTheMap() throws Exception {
		ActivityController<StationMapActivity> controller = openMap();
		StationMapActivity activity = controller.get();
		TestSupport.click(activity.findViewById(R.id.layout_search));
		// The search bar starts the station list for a result, under request code 1006.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1006, started.requestCode);

		StationMapListActivity list = Robolectric.buildActivity(StationMapListActivity.class, started.intent).setup().get();
		AdapterView<?> lv = (AdapterView<?>) list.findViewById(R.id.lv_station);
		// The list shows all five stub stations once loaded.
		TestSupport.idleUntil(() -> lv.getCount() == 5);
		((EditText) list.findViewById(R.id.et_search)).setText("深圳");
		// The filter applies without idling the looper, leaving two stations.
		assertEquals(2, lv.getCount());
		// Picking position 1 of the filtered list sets RESULT_OK and finishes the list; this is
		// the station checked below.
		clickItem(lv, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		controller.pause();
		// The list's own result code and intent are delivered between pause and resume, as the
		// lifecycle does.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		controller.resume();
		// The dialog can appear after the result is handled, so the test waits for it.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("深圳罗湖汽车站", text(ShadowDialog.getLatestDialog(), R.id.tv_name));
		assertAt(22.5330, 114.1190, map(activity).getMapStatus().target);
		// A pick adds no marker, so the map still has five.
		assertEquals(5, map(activity).getMarkers().size());
	}

	/** Job 56: the service MainActivity starts fills SQLite with the stub's stations, which the station list then shows. */
	@Test
	public void preloadServiceFillsTheStations() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The preload service intent MainActivity started is reused below to run the service by
		// hand.
		Intent service = shadowOf(main).getNextStartedService();
		RegionStationRepositoryImpl repository = new RegionStationRepositoryImpl(TicketingApplication.getContext());
		// Right after reset the table is empty, so the five stations seen below came from the
		// service.
		assertTrue(repository.getRegionStationList().isEmpty());

		// create followed by startCommand runs the service as the system would. The table fills
		// later, hence the wait.
		Robolectric.buildService(LoadDataService.class, service).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> repository.getRegionStationList().size() == 5);
		RegionStation guangzhou = repository.getRegionStationList().get(0);
		assertEquals("广东省汽车客运站", guangzhou.name);
		// The coordinate field stores longitude first, then latitude.
		assertEquals("113.2585,23.1490", guangzhou.station_latitude_longitude);

		// Built without an intent, the list reads its stations from the database the service
		// filled.
		StationMapListActivity list = Robolectric.buildActivity(StationMapListActivity.class).setup().get();
		AdapterView<?> lv = (AdapterView<?>) list.findViewById(R.id.lv_station);
		TestSupport.idleUntil(() -> lv.getCount() == 5);
	}

	/** The Discover config as ResourceUtils reads it: one bean per icon-bean, icons resolved; no asset gives null. */
	@Test
	public void resourceUtilsReadsTheDiscoverConfig() {
		// Reads the config asset directly, with no screen involved.
		List<DiscoverBean> beans = ResourceUtils.getDiscoverIconBeanList(TicketingApplication.getContext(),
				Constants.DISCOVER_HOME_CONFIG);
		assertEquals(4, beans.size());
		DiscoverBean station = beans.get(0);
		assertEquals("车站地图", station.getName());
		assertEquals(StationMapActivity.class.getName(), station.getClassName());
		// The icon named in the config is resolved to a drawable resource id.
		assertEquals(R.drawable.found_icon1, station.getIconResId());
		assertEquals("0", station.getTag());
		assertEquals(0, station.getPosition());
		assertEquals("-1", beans.get(3).getTag());
		assertEquals(3, beans.get(3).getPosition());

		// A path with no asset gives null, not an empty list.
		assertNull(ResourceUtils.getDiscoverIconBeanList(TicketingApplication.getContext(), "config/none.xml"));
	}

	/**
	 * Markers come only from a "lng,lat" string of two numbers (lat and lng swapped into LatLng); other
	 * stations get none. A picked station without coordinates still shows its dialog and leaves the map.
	 */
	@Test
	public void markersNeedALngLatPair() throws Exception {
		RegionStationRepositoryImpl repository = new RegionStationRepositoryImpl(TicketingApplication.getContext());
		List<RegionStation> odd = new ArrayList<>();
		// Five extra level-3 stations with ids 900 to 904, named by index. Their coordinates are:
		// none, one number, three numbers, a non-numeric part, and two numbers with spaces.
		for (String lngLat : new String[] { null, "113.1", "113.1,22.5,7", "东经113,22.5", " 113.5, 22.25" }) {
			RegionStation rs = new RegionStation();
			rs.id = 900 + odd.size();
			rs.name = "测试站" + odd.size();
			rs.level = 3;
			rs.station_latitude_longitude = lngLat;
			odd.add(rs);
		}
		// Stored before the map opens, so the map loads them with the stub's five.
		repository.saveOrUpdateList(odd);

		ActivityController<StationMapActivity> controller = openMap();
		BaiduMap map = map(controller.get());
		// Only the spaced pair yields a marker, so 5 + 1 = 6. If spaces were not trimmed the count
		// would stay at five and the wait would time out.
		TestSupport.idleUntil(() -> map.getMarkers().size() == 6);
		// The stub's first station, stored as "113.2585,23.1490", is marked at latitude 23.1490
		// and longitude 113.2585.
		assertNotNull(markerAt(map, 23.1490, 113.2585));
		// " 113.5, 22.25" is trimmed and swapped into latitude 22.25, longitude 113.5.
		assertNotNull(markerAt(map, 22.25, 113.5));

		// The centre before the pick, to show that the pick leaves it unchanged.
		LatLng centre = map.getMapStatus().target;
		TestSupport.click(controller.get().findViewById(R.id.layout_search));
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		controller.pause();
		shadowOf(controller.get()).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra(StationMapActivity.KEY_MAP_STATION_SELECTED, odd.get(1)));
		controller.resume();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("测试站1", text(ShadowDialog.getLatestDialog(), R.id.tv_name));
		// Its dialog opens, but the map stays where it was.
		assertAt(centre.latitude, centre.longitude, map.getMapStatus().target);
	}
}
