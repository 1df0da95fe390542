/*
 * Robolectric tests drive the my-orders screens of UserActivity against the stub backend. Orders
 * are made first by calling TicketManager directly: run finds a run, book orders seats on it, and
 * issue pays for it and has its ticket sold. Each asynchronous call stores its answer through
 * listener into an AtomicReference, and idleUntil pumps the looper until that answer is set. The
 * screen helpers reach the list from MainActivity's Me tab, then read rows and ids, open details
 * and apply the filter. Before each test the stub is reset and the user logged in; seedOlderOrders
 * swaps in a larger seed through a system property, which tearDown clears.
 */
package com.garririx.ticketing.ticket;

import static com.garririx.ticketing.TestSupport.click;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.TestSupport;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.OrderInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;
import com.garririx.ticketing.user.UserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Jobs 20-24: my orders, from the Me tab's orders entry, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for the filter's whole status list
public class MyOrdersTest {

	/**
	 * Set only by openOrders, so every screen helper below needs openOrders to have run first in
	 * the test.
	 */
	private UserActivity activity;

	@Before
	public void setUp() throws Exception {
		// The reset comes before the login so that the session is made against the fresh stub
		// data.
		TestSupport.reset();
		TestSupport.login();
	}

	@After
	public void tearDown() {
		// Without this, a seed file set by seedOlderOrders would still be read by the next test's
		// reset.
		System.clearProperty("stubserver.seed");
	}

	// ---- orders made through the app's own manager code ----

	/** The first run, with its seats left, from Guangzhou (city 1) to the region the day after tomorrow, as the booking screens find it. */
	private static BusRunInfo run(String destRegion) throws InterruptedException {
		RegionStation origin = new RegionStation();
		origin.id = 1;
		RegionStation dest = new RegionStation();
		dest.regionCode = destRegion;
		// The run is two days ahead: 2 * 86400000 ms is 172800000 ms, and the formatted day gets "
		// 00:00:00" appended to form the query time.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
		AtomicReference<ResultTemplate<List<BusRunInfo>>> runs = new AtomicReference<>();
		new TicketManager().getRunInfoList(origin, dest, day + " 00:00:00", null, listener(runs));
		idleUntil(() -> runs.get() != null);
		AtomicReference<ResultTemplate<BusRunInfo>> run = new AtomicReference<>();
		// The detail is fetched for the first run the list returned; an empty list throws
		// IndexOutOfBoundsException here.
		new TicketManager().getRunInfoDetail(runs.get().result.get(0), listener(run));
		idleUntil(() -> run.get() != null);
		return run.get().result;
	}

	/** Books count seats of that run for a passenger, as the order screen does. */
	private static OrderInfo book(String destRegion, int count) throws InterruptedException {
		BusRunInfo info = run(destRegion);
		Passenger p = new Passenger();
		p.passengerId = 1;
		p.name = "李娜";
		p.linkePhone = "13912345678";
		p.card = "440304199203152341";
		AtomicReference<ResultTemplate<OrderInfo>> order = new AtomicReference<>();
		// The amount is the run's full fare times the seat count; with a fare of 150, two seats
		// give 300, the "¥300.00" checked in job22.
		new TicketManager().submitTicketOrder(info, p, Double.parseDouble(info.fullFare) * count, count, listener(order));
		idleUntil(() -> order.get() != null);
		// The test fails here rather than going on with a null order.
		assertTrue(order.get().isSuccess);
		return order.get().result;
	}

	private static ResultOrderInfoBean orderInfo(String id) throws InterruptedException {
		AtomicReference<ResultTemplate<ResultOrderInfoBean>> info = new AtomicReference<>();
		new TicketManager().getOrderInfo(listener(info), id);
		idleUntil(() -> info.get() != null);
		return info.get().result;
	}

	/** Pays the order (the billing stand-in) and has its ticket issued, as the payment flow does; returns the order. */
	private static ResultOrderInfoBean issue(OrderInfo order) throws InterruptedException {
		// The stub must report the order as marked paid before sellTicket is called; a false
		// answer fails the test.
		String id = String.valueOf(order.orderid);
		assertTrue(StubServer.markPaid(id));
		AtomicReference<ResultTemplate> sold = new AtomicReference<>();
		// sellTicket gets the order as the stub now holds it, and the order is read again
		// afterwards so the result carries the issued state, such as the pick-up password.
		new TicketManager().sellTicket(orderInfo(id), listener(sold));
		idleUntil(() -> sold.get() != null);
		assertTrue(sold.get().isSuccess);
		return orderInfo(id);
	}

	/**
	 * Each call gets a fresh listener that only stores the answer; the caller then waits on the
	 * reference.
	 */
	private static <T> HandleDataAbsListener<T> listener(AtomicReference<T> into) {
		return new HandleDataAbsListener<T>() {
			@Override
			public void onHandleFinish(T result) {
				into.set(result);
			}
		};
	}

	// ---- the screens ----

	/** Me tab → orders entry → UserActivity (index 3), with its list loaded. */
	private void openOrders() throws InterruptedException {
		// The Me tab and its orders entry are tapped on a running MainActivity, and the intent it
		// starts is replayed into a new UserActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.rb_user));
		click(main.findViewById(R.id.layout_ticket_order));
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		// getIntExtra defaults to 0, so a missing extra passes only if the order-list index is
		// itself 0.
		assertEquals(UserActivity.FRAGMENT_INDEX_ORDER_LIST, intent.getIntExtra(UserActivity.FRAGMENT_INDEX, 0));
		activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		waitLoaded();
	}

	private void waitLoaded() throws InterruptedException {
		// The progress view being hidden marks the end of a load; every navigation that fetches
		// data waits here.
		idleUntil(() -> !activity.findViewById(R.id.progress).isShown());
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		View v = activity.findViewById(id);
		// Null counts as not shown, for ids that are absent from the current screen.
		return v != null && v.isShown();
	}

	/** Each row of the order list as "number status origin-dest". */
	private List<String> rows() {
		ListView lv = (ListView) activity.findViewById(R.id.lv_order);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView binds a new row for every position, so rows outside the
			// visible area are read too.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.tv_order_num)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_order_status)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_origin)).getText() + "-"
					+ ((TextView) row.findViewById(R.id.tv_dest)).getText());
		}
		return rows;
	}

	/** The order ids the list shows, top to bottom. */
	private List<String> ids() {
		ListView lv = (ListView) activity.findViewById(R.id.lv_order);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ids.add(((ResultOrderInfoBean) lv.getAdapter().getItem(i)).id);
		}
		return ids;
	}

	/** Opens the order with this id from the list, and waits for its details. */
	private void openDetail(Object id) throws InterruptedException {
		// String.valueOf lets callers pass an int orderid, an Integer literal or a String id
		// alike, since the list holds ids as strings.
		int i = ids().indexOf(String.valueOf(id));
		assertTrue("no order " + id + " in " + ids(), i >= 0);
		((ListView) activity.findViewById(R.id.lv_order)).performItemClick(null, i, i);
		waitLoaded();
		assertTrue(screen() instanceof TicketOrderDetailFragment);
	}

	/** The detail screen's action buttons and notices that show. */
	private String controls() {
		String s = "";
		// The two arrays are parallel; their order fixes the order of names in the result, as in
		// "pay cancel" or "refund code".
		int[] ids = { R.id.btn_pay, R.id.btn_cancel_order, R.id.btn_refund, R.id.btn_refund_money,
				R.id.layout_fetch_ticket_code, R.id.layout_timeout };
		String[] names = { "pay", "cancel", "refund", "refundMoney", "code", "timeout" };
		for (int i = 0; i < ids.length; i++) {
			s += shown(ids[i]) ? " " + names[i] : "";
		}
		return s.trim();
	}

	/**
	 * Restarts the stub with the seed plus older orders of the seed user (ids 1002-1006 after the seed's
	 * collected order 1001): collected 41 days ago, issued 10 days ago (departed), closed, expired, and
	 * awaiting its refund. Orders are made a day before their run (dayOffset).
	 */
	private static void seedOlderOrders() throws Exception {
		// An unclosed order object; each use below completes it with its own dayOffset and status.
		String order = "{\"userId\": 1, \"passenger\": 101, \"stationId\": 11, \"runCode\": \"1101\", \"target\": \"SHANTOU\", \"tickets\": 1, ";
		// The new orders are inserted after the seed text ending in "\"status\": 8}", so they get
		// ids after 1001 in the order they are written: 1002 collected, 1003 issued, 1004 closed,
		// 1005 expired, 1006 awaiting refund.
		String seed = Files.readString(Path.of("stubs/server/seed.json"), StandardCharsets.UTF_8).replace("\"status\": 8}",
				"\"status\": 8},\n" + order + "\"dayOffset\": -40, \"status\": 8},\n" + order + "\"dayOffset\": -9, \"status\": 3},\n"
						+ order + "\"dayOffset\": -4, \"status\": 2},\n" + order + "\"dayOffset\": -5, \"status\": 10},\n"
						+ order + "\"dayOffset\": -3, \"status\": 4}");
		// The edited seed goes to a temporary file deleted when the JVM exits, and its path is
		// handed to the stub through the system property.
		Path file = Files.createTempFile("seed", ".json");
		Files.writeString(file, seed, StandardCharsets.UTF_8);
		file.toFile().deleteOnExit();
		System.setProperty("stubserver.seed", file.toString());
		// A second reset loads the new seed, and it needs a fresh login.
		TestSupport.reset();
		TestSupport.login();
	}

	/** The filter screen: a period radio button, then the status row with this label, then OK. */
	private void filter(int periodId, String status) throws InterruptedException {
		// layout_right opens the filter from the list and, on the filter screen, confirms it.
		click(activity.findViewById(R.id.layout_right));
		assertTrue(screen() instanceof TicketOrderFilterFragment);
		click(activity.findViewById(periodId));
		ListView lv = (ListView) activity.findViewById(R.id.lv_order_status);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Each row's radio button has its row index as its view id, which is how it is found
			// here.
			RadioButton rb = (RadioButton) lv.getChildAt(i).findViewById(i);
			if (rb.getText().toString().equals(status)) {
				click(rb);
			}
		}
		((BaseAdapter) lv.getAdapter()).notifyDataSetChanged(); // the rows are bound again, as on a scroll
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		for (int i = 0; i < lv.getChildCount(); i++) {
			RadioButton rb = (RadioButton) lv.getChildAt(i).findViewById(i);
			assertEquals(rb.getText().toString().equals(status), rb.isChecked());
		}
		// Confirming the filter returns to the list and reloads it.
		click(activity.findViewById(R.id.layout_right));
		waitLoaded();
		assertTrue(screen() instanceof TicketOrderListFragment);
	}

	// ---- one test per job ----

	@Test
	public void job20_listShowsMyOrdersNewestFirst() throws Exception {
		OrderInfo order = book("44050", 2);
		openOrders();
		List<String> rows = rows();
		// The new order sits above the seed's collected order 1001.
		assertEquals(2, rows.size());
		assertEquals("订单号：" + order.orderNum + " 待付款 广东省汽车客运站-汕头", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).endsWith(" 已取票 广东省汽车客运站-汕头"));
		assertTrue(!shown(R.id.layout_no_data));

		// back hands the Me tab's index to MainActivity
		TestSupport.back(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// Index 2 is the Me tab's, so MainActivity reopens on it.
		assertEquals(2, Shadows.shadowOf(activity).getResultIntent().getIntExtra("MainActivity_TAB_INDEX", 0));
	}

	@Test
	public void job21_filterByStatusAndPeriod() throws Exception {
		OrderInfo unpaid = book("44030", 1);
		openOrders();
		filter(R.id.rb_all_day, "待付款");
		assertEquals(List.of("订单号：" + unpaid.orderNum + " 待付款 广州天河客运站-深圳"), rows());

		// No order is returning money in the last week, so the empty notice shows.
		filter(R.id.rb_recent_week, "退款中");
		assertEquals(0, rows().size());
		assertTrue(shown(R.id.layout_no_data));
		assertEquals("暂无订单", text(R.id.tv_no_data));
	}

	@Test
	public void job22_detailShowsThePickUpPasswordAndPaysAnUnpaidOrder() throws Exception {
		OrderInfo unpaid = book("44030", 1);
		ResultOrderInfoBean issued = issue(book("44050", 2));
		openOrders();
		openDetail(issued.id);
		assertEquals(issued.orderNo, text(R.id.tv_order_no));
		assertEquals("已出票", text(R.id.tv_order_status));
		assertEquals("广东省汽车客运站 至 汕头", text(R.id.tv_bus_route));
		assertEquals("¥300.00", text(R.id.tv_fare_total));
		assertEquals("2张", text(R.id.tv_full_ticket_num));
		assertEquals("李娜", text(R.id.tv_fetch_user_name));
		assertEquals("支付宝", text(R.id.tv_pay_type));
		assertTrue(issued.fetchTicketPassword.matches("\\d{6}"));
		assertEquals(issued.fetchTicketPassword, text(R.id.tv_fetch_ticket_code));

		// layout_left goes back from the detail to the list, which loads again.
		click(activity.findViewById(R.id.layout_left));
		waitLoaded();
		openDetail(unpaid.orderid);
		click(activity.findViewById(R.id.btn_pay));
		assertTrue(screen() instanceof TicketPayFragment);
		// The pay screen loads the order itself, so the test waits for its number to appear.
		idleUntil(() -> text(R.id.tv_order_num).contains(unpaid.orderNum));
	}

	@Test
	public void job23_cancelAnUnpaidOrder() throws Exception {
		// Booking two seats takes them from seatsLeft, and cancelling gives them back.
		int seats = run("44050").seatsLeft;
		OrderInfo order = book("44050", 2);
		assertEquals(seats - 2, run("44050").seatsLeft);
		openOrders();
		openDetail(order.orderid);
		click(activity.findViewById(R.id.btn_cancel_order));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要取消该订单吗？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		click(dialog.findViewById(R.id.btn_ok));
		idleUntil(() -> text(R.id.tv_order_status).equals("已关闭"));
		assertTrue(!dialog.isShowing());
		assertEquals("", controls()); // nothing to pay, cancel or return any more
		assertEquals(seats, run("44050").seatsLeft);

		// back to the list, where closed orders are not shown
		TestSupport.back(activity);
		waitLoaded();
		assertTrue(!activity.isFinishing());
		assertTrue(screen() instanceof TicketOrderListFragment);
		assertTrue(!ids().contains(String.valueOf(order.orderid)));
		// Only the seed's order 1001 remains once the closed order is hidden.
		assertEquals(1, ids().size());
	}

	@Test
	public void job24_returnATicketAfterTheRefundRules() throws Exception {
		ResultOrderInfoBean issued = issue(book("44050", 1));
		openOrders();
		openDetail(issued.id);
		click(activity.findViewById(R.id.btn_refund));
		assertTrue(screen() instanceof TicketRefundFragment);
		assertEquals(issued.orderNo, text(R.id.tv_order_no));
		assertEquals("¥150.00", text(R.id.tv_fare_total));
		assertEquals("支付宝", text(R.id.tv_pay_type));

		// Without the agreement box ticked, the application is refused with a toast.
		click(activity.findViewById(R.id.btn_apply_refund));
		assertEquals("请先阅读并同意退票须知", TestSupport.toast());

		click(activity.findViewById(R.id.tv_agree));
		assertTrue(screen() instanceof TicketRefundAgreementFragment);
		assertEquals("退票须知", text(R.id.tv_title));
		WebView web = (WebView) activity.findViewById(R.id.webView);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/ticket_refund_agreement.html", url);
		// Opening the asset makes the test fail if the page file is missing from the assets.
		activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
		click(activity.findViewById(R.id.layout_left));

		assertTrue(screen() instanceof TicketRefundFragment);
		click(activity.findViewById(R.id.cb_agree));
		click(activity.findViewById(R.id.btn_apply_refund));
		idleUntil(() -> screen() instanceof TicketRefundHandlingFragment);
		assertEquals("您的申请已提交，正在处理中。", text(R.id.tv_tip));
		// After the application the stub holds status 7, which the detail shows as 退票中.
		assertEquals(7, orderInfo(issued.id).orderStatus);

		click(activity.findViewById(R.id.layout_left));
		waitLoaded();
		assertTrue(screen() instanceof TicketOrderDetailFragment);
		assertEquals("退票中", text(R.id.tv_order_status));
		assertEquals("", controls());
	}

	// ---- the rules the jobs rest on ----

	/** The money back is asked with status 5 only; a refusal (the order changed meanwhile) keeps the order on screen. */
	@Test
	public void moneyBackSendsItsStatusAndStopsOnARefusal() throws Exception {
		seedOlderOrders();
		openOrders();
		openDetail(1006);
		String orderNo = orderInfo("1006").orderNo;
		AtomicReference<ResultTemplate> answer = new AtomicReference<>();
		// Asking for status 6 on order 1006 is refused.
		new TicketManager().updateOrderStatus(listener(answer), orderNo, 6);
		idleUntil(() -> answer.get() != null);
		assertFalse(answer.get().isSuccess);
		answer.set(null);
		// The order now changes behind the open detail screen, which still shows the old state and
		// so still offers its button.
		new TicketManager().updateOrderStatus(listener(answer), orderNo, 5); // from another phone
		idleUntil(() -> answer.get() != null);

		click(activity.findViewById(R.id.btn_refund_money));
		// The button's request is refused, and the failure shows as the server-error toast.
		idleUntil(() -> activity.getString(R.string.failed_server_internal_error).equals(TestSupport.toast()));
		assertTrue(screen() instanceof TicketOrderDetailFragment);
	}

	@Test
	public void listShowsTheLastMonthWithoutClosedOrExpiredUnlessFiltered() throws Exception {
		seedOlderOrders();
		openOrders();
		// by default: the last month, without closed (1004) or expired (1005) ones
		assertEquals(List.of("1006", "1003", "1001"), ids());

		filter(R.id.rb_all_day, "全部");
		// Taking all periods adds 1002, collected 41 days ago; closed and expired orders stay
		// hidden.
		assertEquals(List.of("1006", "1003", "1002", "1001"), ids());
		filter(R.id.rb_recent_week, "全部");
		// The last week drops 1003, issued 10 days ago.
		assertEquals(List.of("1006", "1001"), ids());
		filter(R.id.rb_recent_month, "已取票");
		assertEquals(List.of("1001"), ids());

		// the filter offers every status but closed, return in progress and expired
		click(activity.findViewById(R.id.layout_right));
		ListView lv = (ListView) activity.findViewById(R.id.lv_order_status);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			labels.add(((TextView) lv.getChildAt(i).findViewById(i)).getText().toString());
		}
		assertEquals(List.of("全部", "待付款", "已出票", "待退款", "退款中", "已退款", "已取票", "已退票"), labels);
	}

	@Test
	public void detailOffersTheActionsOfEachOrderState() throws Exception {
		seedOlderOrders();
		OrderInfo unpaid = book("44030", 1);
		ResultOrderInfoBean issued = issue(book("44050", 1));
		openOrders();
		// Each pair is an order id and the controls its detail must show: unpaid, newly issued,
		// departed, awaiting refund, collected.
		Object[][] expected = { { unpaid.orderid, "pay cancel" }, { issued.id, "refund code" },
				{ 1003, "code timeout" }, { 1006, "refundMoney" }, { 1001, "code" } };
		for (Object[] e : expected) {
			openDetail(e[0]);
			assertEquals("order " + e[0], e[1], controls());
			// Going back to the list each time lets openDetail find the next id in it.
			click(activity.findViewById(R.id.layout_left));
			waitLoaded();
		}
	}
}
