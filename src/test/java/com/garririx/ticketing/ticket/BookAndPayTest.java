/*
 * Robolectric tests of booking against the stub server. They cover a run's detail screen, the
 * order form and its checks, order confirmation, the pay countdown, the payment WebView, the
 * result screen and a refund request. Each test resets the stub and logs the seed user in.
 * Activities are built through start, so tearDown can wind them all down. The booking steps are
 * fragments of one BusRunActivity, so each step is recognised by which button shows: btn_buy,
 * btn_submit or btn_pay. StubServer is also called directly to mark orders paid, shorten the pay
 * time, stop the server, and take seats as another buyer.
 */
package com.garririx.ticketing.ticket;

import static com.garririx.ticketing.TestSupport.click;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static com.garririx.ticketing.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.TestSupport;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.IDCardUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.OrderInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Jobs 13-19: book a run from its detail screen, pay on the stub's payment page, see the result, ask
 * for the money back; and the order form's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class BookAndPayTest {

	/**
	 * Every controller built by start, in order. Where tests use started.get(0), it is the
	 * BusRunActivity.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Each test starts logged in as the seed user, whose details prefill the order form.
		TestSupport.login();
	}

	/** Pauses what the test started: the pay screen's countdown timer stops on pause. */
	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			// Pause, stop and destroy run in lifecycle order, so a pay countdown does not keep
			// running into the next test.
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start and resume, so the activity is on screen when it is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	private static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * BusRunActivity with the extras TicketBuyFragment gives it (Guangzhou to Meizhou, tomorrow), then
	 * the stub's one run there (1103, 14:00, 45 seats, 120.00) on its detail screen.
	 */
	private BusRunActivity openRunDetail() throws Exception {
		// The origin is given by id and the destination by region code, with the names and levels
		// the extras carry.
		RegionStation origin = new RegionStation();
		origin.id = 1;
		origin.name = "广州";
		origin.regionCode = "44010";
		origin.level = 2;
		RegionStation dest = new RegionStation();
		dest.name = "梅州";
		dest.regionCode = "44140";
		dest.level = 4;
		Date tomorrow = DateUtils.getShortDate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		// The three extras use the keys TicketBuyFragment passes: the day, origin and destination.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusRunActivity.class)
				.putExtra("BusRunFragment_calendar", tomorrow)
				.putExtra("BusRunFragment_origin_place", origin)
				.putExtra("BusRunFragment_dest_place", dest);
		BusRunActivity a = start(BusRunActivity.class, intent);
		ListView lv = (ListView) a.findViewById(R.id.lv_guding);
		// The run list loads from the stub asynchronously, so the test waits for at least one row.
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		// A fresh row view is enough; the click reaches the list's item listener with position 0.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The detail screen is up once its buy button shows.
		idleUntil(() -> shown(a, R.id.btn_buy));
		return a;
	}

	/** The order form of the run, filled in from the stub. */
	private BusRunActivity openOrderForm() throws Exception {
		BusRunActivity a = openRunDetail();
		click(a.findViewById(R.id.btn_buy));
		// The form fills from the stub asynchronously, so the test waits for its submit button.
		idleUntil(() -> shown(a, R.id.btn_submit));
		return a;
	}

	/** Submits the form as it stands, confirms it, and waits for the pay screen; returns the order id. */
	private static String submit(BusRunActivity a) throws Exception {
		click(a.findViewById(R.id.btn_submit));
		// Submitting shows a confirmation dialog, and its OK button places the order.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
		idleUntil(() -> shown(a, R.id.btn_pay));
		// The placed order's id is read from the argument the pay fragment was given.
		return a.getFragmentArg("TicketPayFragment_order_to_pay");
	}

	/** Pays from the pay screen: the payment page opens, its page loaded. */
	private PayWebViewActivity openPaymentPage(BusRunActivity a) throws Exception {
		click(a.findViewById(R.id.btn_pay));
		// Paying hands over to the payment page and finishes the booking screen.
		assertTrue(a.isFinishing());
		PayWebViewActivity pay = start(PayWebViewActivity.class, shadowOf(a).getNextStartedActivity());
		WebView web = (WebView) pay.findViewById(R.id.webView);
		// Waits until the WebView has been asked to load its page.
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		return pay;
	}

	/** The status of an order, as the stub tells the client. */
	private static int stubStatus(String orderId) throws Exception {
		AtomicReference<ResultTemplate<ResultOrderInfoBean>> result = new AtomicReference<>();
		new TicketManager().getOrderInfo(new HandleDataAbsListener<ResultTemplate<ResultOrderInfoBean>>() {
			@Override
			public void onHandleFinish(ResultTemplate<ResultOrderInfoBean> template) {
				result.set(template);
			}
		}, orderId);
		idleUntil(() -> result.get() != null);
		// The stub's numeric order status. These tests expect 2 after the countdown runs out and 5
		// after a refund request.
		return result.get().result.orderStatus;
	}

	/** Books seats of the run on the stub, as another buyer would. */
	private static void takeSeats(BusRunInfo run, int count) throws Exception {
		Passenger p = new Passenger();
		p.name = "王芳";
		p.linkePhone = "15012345678";
		p.card = "440402198811203454";
		AtomicReference<ResultTemplate<OrderInfo>> result = new AtomicReference<>();
		// The total is 120.0 per seat, the run's fare. The seats are taken on the stub, so the
		// form's seats-left figure drops.
		new TicketManager().submitTicketOrder(run, p, 120.0 * count, count,
				new HandleDataAbsListener<ResultTemplate<OrderInfo>>() {
					@Override
					public void onHandleFinish(ResultTemplate<OrderInfo> template) {
						result.set(template);
					}
				});
		idleUntil(() -> result.get() != null);
		// The booking must succeed for the later seat counts to hold.
		assertTrue(result.get().isSuccess);
	}

	/** The URL the payment page leads to: a GET without following redirects, as the WebView sees it. */
	private static String pageLeadsTo(PayWebViewActivity pay) throws Exception {
		WebView web = (WebView) pay.findViewById(R.id.webView);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header shows where the page sends the
		// browser. Null means no redirect, so the page stays.
		c.setInstanceFollowRedirects(false);
		try {
			// Only sends the request; the status code itself is not checked.
			c.getResponseCode();
			return c.getHeaderField("Location");
		} finally {
			c.disconnect();
		}
	}

	private static void navigate(PayWebViewActivity pay, String url) {
		WebView web = (WebView) pay.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calls the app's override hook directly, as the WebView does for a navigation to this
		// URL. The app's handling of the result URL runs here.
		client.shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void job13_fillInAndSubmitAnOrder() throws Exception {
		BusRunActivity a = openOrderForm();
		// Prefilled from the run (45 seats at 120.00) and from the logged-in seed user.
		assertEquals("45张", text(a, R.id.tv_left_seats));
		assertEquals("¥120.00", text(a, R.id.tv_fare));
		assertEquals("张伟", text(a, R.id.et_user_name));
		assertEquals("13800138000", text(a, R.id.et_user_tel));
		assertEquals("440103199001011236", text(a, R.id.et_user_card));
		// Six presses of add stop at 5, although 45 seats are left.
		for (int i = 0; i < 6; i++) {
			click(a.findViewById(R.id.ibt_add));
		}
		assertEquals("5", text(a, R.id.tv_ticket_num));
		// Two presses of sub then give 3.
		click(a.findViewById(R.id.ibt_sub));
		click(a.findViewById(R.id.ibt_sub));
		// 3 × 120 = 360. The form shows one decimal here but two once the order is placed.
		assertEquals("¥360.0", text(a, R.id.tv_fare_total));

		click(a.findViewById(R.id.btn_submit));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirmation dialog repeats the count, total and collector.
		assertEquals("3张", text(dialog, R.id.tv_ticket_num));
		assertEquals("¥360.0", text(dialog, R.id.tv_fare_total));
		assertEquals("张伟", text(dialog, R.id.tv_ticket_user_name));
		click(dialog.findViewById(R.id.btn_ok));
		idleUntil(() -> shown(a, R.id.btn_pay));
		assertEquals("3张", text(a, R.id.tv_ticket_num));
		assertEquals("¥360.00", text(a, R.id.tv_fare_total));
		assertEquals("广东省汽车客运站 至 梅州", text(a, R.id.tv_bus_route));

		// back asks first; yes returns to the form, which shows the seats the order took
		click(a.findViewById(R.id.layout_left));
		Dialog back = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.content_confirm_order_back), text(back, R.id.tv_content));
		// started.get(0) is this BusRunActivity. The back dialog must still answer after the pause
		// and resume.
		started.get(0).pause().resume(); // the user leaves the app and comes back to the question
		click(back.findViewById(R.id.btn_ok));
		idleUntil(() -> shown(a, R.id.btn_submit));
		// 45 − 3 = 42: back on the form, the seats left count the pending order.
		assertEquals("42张", text(a, R.id.tv_left_seats));
	}

	@Test
	public void job14_chooseASavedPassengerAsCollector() throws Exception {
		BusRunActivity a = openOrderForm();
		click(a.findViewById(R.id.iv_add_passenger));
		ListView lv = (ListView) a.findViewById(R.id.lv_passenger);
		// The seed user has three saved passengers. Row 1 is picked, then layout_right confirms
		// and returns to the form.
		idleUntil(() -> lv.getAdapter().getCount() == 3);
		click(lv.getAdapter().getView(1, null, lv));
		click(a.findViewById(R.id.layout_right));
		idleUntil(() -> shown(a, R.id.btn_submit));
		assertEquals("李娜", text(a, R.id.et_user_name));
		assertEquals("13912345678", text(a, R.id.et_user_tel));
		assertEquals("440304199203152341", text(a, R.id.et_user_card));
	}

	@Test
	public void job15_countdownRunsOutAndCancelsTheOrder() throws Exception {
		BusRunActivity a = openOrderForm();
		String id = submit(a);
		// Waits until the countdown shows 14 minutes, meaning it is running.
		idleUntil(() -> text(a, R.id.tv_time_count).contains("14分"));

		// the user comes back to the screen with 3 s left to pay (resumed early in a second: the stub's
		// server time has whole seconds)
		ActivityController<?> c = started.get(0);
		c.pause();
		// The stub is told this order has 3 seconds left, which the screen picks up on resume.
		StubServer.setPayTimeLeft(id, 3);
		// Spins until the first 200 ms of a wall-clock second, so the local clock and the stub's
		// whole-second time agree closely.
		while (System.currentTimeMillis() % 1000 > 200) {
			Thread.sleep(10);
		}
		c.resume();
		// When time runs out the screen starts MainActivity and finishes. peek leaves the intent
		// for the check below.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The stub now reports the order as status 2.
		assertEquals(2, stubStatus(id));

		// the payment page of the cancelled order says so, and its progress goes
		ResultOrderInfoBean cancelled = new ResultOrderInfoBean();
		// Only the id is set, so the page is asked to pay an order that is already cancelled.
		cancelled.id = id;
		PayWebViewActivity pay = start(PayWebViewActivity.class, new Intent(a, PayWebViewActivity.class)
				.putExtra("PayWebViewActivity_order", cancelled));
		idleUntil(() -> a.getString(R.string.order_unable_pay).equals(toast()));
		// The progress view is hidden once the page knows the order cannot be paid.
		assertFalse(shown(pay, R.id.progress));
	}

	@Test
	public void job16_17_payOnThePaymentPageThenSeeTheResult() throws Exception {
		BusRunActivity a = openOrderForm();
		String id = submit(a);
		PayWebViewActivity pay = openPaymentPage(a);
		WebView web = (WebView) pay.findViewById(R.id.webView);
		// The page URL is the server_url setting plus /pay with the order id and the literal
		// u=PAY_USER_ID.
		assertEquals(a.getString(R.string.server_url) + "/pay?orderId=" + id + "&u=PAY_USER_ID",
				shadowOf(web).getLastLoadedUrl());
		// The WebView is set not to save passwords.
		assertFalse(web.getSettings().getSavePassword());
		assertNull(pageLeadsTo(pay)); // unpaid: the page stays

		// markPaid succeeds for a known order. After it, the page redirects to a URL carrying
		// result=success.
		assertTrue(StubServer.markPaid(id));
		String success = pageLeadsTo(pay);
		assertTrue(success.contains("result=success"));
		// The success URL is navigated twice, and the result screen must still start only once.
		navigate(pay, success);
		navigate(pay, success);
		idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent result = shadowOf(pay).getNextStartedActivity();
		// Gives any second start from the repeated navigation time to arrive before the test
		// checks that none came.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(pay).getNextStartedActivity()); // the ticket is sold once
		assertTrue(pay.isFinishing());
		assertTrue(result.getBooleanExtra("PayWebViewActivity_result", false));

		// The result intent from the payment page opens the result screen.
		TicketPayResultActivity r = start(TicketPayResultActivity.class, result);
		// The fetch-method button shows the fetch-ticket agreement, and back returns to the result
		// view.
		click(r.findViewById(R.id.btn_get_ticket_method));
		assertEquals(r.getString(R.string.fetch_ticket_agreement), text(r, R.id.tv_title));
		TestSupport.back(r);
		click(r.findViewById(R.id.btn_order_details));
		idleUntil(() -> shown(r, R.id.tv_order_status));
		// The order_status array is indexed by status − 1, so the paid order's status 3 shows
		// entry 2.
		assertEquals(r.getResources().getStringArray(R.array.order_status)[3 - 1], text(r, R.id.tv_order_status));
	}

	@Test
	public void job18_19_askForTheMoneyBackWhenNoTicketWasIssued() throws Exception {
		BusRunActivity a = openOrderForm();
		String id = submit(a);
		PayWebViewActivity pay = openPaymentPage(a);
		assertTrue(StubServer.markPaid(id));
		String success = pageLeadsTo(pay);

		// the backend can't be reached while the ticket is being issued
		StubServer.stop();
		// The stub is restarted in finally, so later steps of this test have a server even if the
		// wait fails.
		try {
			navigate(pay, success);
			idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
		} finally {
			StubServer.start(Uri.parse(a.getString(R.string.server_url)).getPort());
		}
		Intent result = shadowOf(pay).getNextStartedActivity();
		// The default here is true, so only an explicit false passes: ticket issue failed and the
		// result says so.
		assertFalse(result.getBooleanExtra("PayWebViewActivity_result", true));

		TicketPayResultActivity r = start(TicketPayResultActivity.class, result);
		// With no ticket issued, the result screen shows the refund tip.
		assertTrue(text(r, R.id.tv_refund_tip).startsWith("您已付款"));
		// Asking for a refund moves the stub order to status 5 and shows the handling tip.
		click(r.findViewById(R.id.btn_ticket_refound));
		idleUntil(() -> shown(r, R.id.tv_refund_handle));
		assertEquals(5, stubStatus(id));
		assertEquals(r.getString(R.string.refund_handle_tip), text(r, R.id.tv_tip));
		// layout_left on the result screen returns to MainActivity.
		click(r.findViewById(R.id.layout_left));
		assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	/** Fills in the collector and submits; returns the toast shown, or null. */
	private static String submitWith(BusRunActivity a, String name, String phone, String card) {
		((EditText) a.findViewById(R.id.et_user_name)).setText(name);
		((EditText) a.findViewById(R.id.et_user_tel)).setText(phone);
		((EditText) a.findViewById(R.id.et_user_card)).setText(card);
		// Cleared so an earlier toast is not read as this submit's. Null means the form raised
		// none.
		ShadowToast.reset();
		click(a.findViewById(R.id.btn_submit));
		return toast();
	}

	@Test
	public void orderFormChecksNamePhoneAndCardInTurn() throws Exception {
		BusRunActivity a = openOrderForm();
		String phone = "13800138000";
		String card = "440103199001011236";
		// The form checks name, phone and card in that order. Each case breaks one field while the
		// earlier ones pass. A name of spaces only counts as empty.
		assertEquals(a.getString(R.string.input_tip_fetch_tikcet_realname), submitWith(a, "  ", phone, card));
		// A single letter is rejected as a name.
		assertEquals(a.getString(R.string.input_tip_realname_error), submitWith(a, "A", phone, card));
		// 7 Chinese characters are 21 bytes in UTF-8
		assertEquals(a.getString(R.string.input_tip_realname_error), submitWith(a, "张伟张伟张伟张", phone, card));
		assertEquals(a.getString(R.string.input_tip_fetch_tikcet_phone), submitWith(a, "张伟", " ", card));
		// Ten digits are rejected as a phone.
		assertEquals(a.getString(R.string.input_tip_fetch_tikcet_phone_error), submitWith(a, "张伟", "1380013800", card));
		assertEquals(a.getString(R.string.input_tip_fetch_tikcet_card), submitWith(a, "张伟", phone, ""));
		assertEquals(a.getString(R.string.input_tip_fetch_tikcet_card_error),
				submitWith(a, "张伟", phone, "440103199001011235"));
		// No failed check opens the confirmation dialog.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		// The surrounding spaces are trimmed from the name and an X check code is accepted. No
		// toast is shown and the dialog opens.
		assertNull(submitWith(a, " Li ", phone, "44010319900101121X"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Li", text(dialog, R.id.tv_ticket_user_name));
		assertEquals("44010319900101121X", text(dialog, R.id.tv_ticket_user_card));
	}

	@Test
	public void ticketCountIsBoundBySeatsLeftAndAFullRunClosesTheForm() throws Exception {
		BusRunActivity a = openRunDetail();
		// The run on the detail screen, read from its fragment argument.
		BusRunInfo run = a.getFragmentArg("BusRunDetailFragment_bus_run_info");
		// 43 of the 45 seats go to another buyer, leaving 2.
		takeSeats(run, 43);
		click(a.findViewById(R.id.btn_buy));
		idleUntil(() -> shown(a, R.id.btn_submit));
		assertEquals("2张", text(a, R.id.tv_left_seats));
		// Three adds stop at the 2 seats left.
		for (int i = 0; i < 3; i++) {
			click(a.findViewById(R.id.ibt_add));
		}
		assertEquals("2", text(a, R.id.tv_ticket_num));
		// Three subs stop at the minimum of 1.
		for (int i = 0; i < 3; i++) {
			click(a.findViewById(R.id.ibt_sub));
		}
		assertEquals("1", text(a, R.id.tv_ticket_num));

		// the last seats go while the user is away; back on the form, it closes with the detail screen
		takeSeats(run, 2);
		// Pausing and resuming makes the form look at the run again. With no seats left it toasts
		// ticket_none_left and leaves both the form and the detail screen.
		started.get(0).pause().resume();
		idleUntil(() -> a.getString(R.string.ticket_none_left).equals(toast()));
		assertFalse(shown(a, R.id.btn_submit));
		assertFalse(shown(a, R.id.btn_buy));
	}

	@Test
	public void idCardNumbers() {
		// A valid 18-digit number; the cases below each change one part of it.
		assertTrue(IDCardUtils.isValid("440103199001011236"));
		assertTrue(IDCardUtils.isValid("44010319900101121X")); // check code X
		// A 15-digit number has a two-digit year and is accepted without a check code.
		assertTrue(IDCardUtils.isValid("440103900101123")); // 15 digits, no check code
		assertFalse(IDCardUtils.isValid("440103199001011235")); // wrong check code
		assertFalse(IDCardUtils.isValid("440103199002301235")); // 30 February, right check code
		assertFalse(IDCardUtils.isValid("440103901301123")); // month 13
		assertFalse(IDCardUtils.isValid("44010319900101123")); // 17 digits
		assertFalse(IDCardUtils.isValid("44A103199001011236"));
		// Null is rejected with false rather than an exception.
		assertFalse(IDCardUtils.isValid(null));
	}
}
