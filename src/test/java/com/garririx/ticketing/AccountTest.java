/*
 * Robolectric tests of the account features reached from MainActivity's Me tab, run against
 * StubServer. Each job test starts from TestSupport.reset, opens MainActivity on the Me tab, taps
 * an entry, captures the intent it starts, builds UserActivity from that intent and drives its
 * screens by typing and tapping; once a screen finishes, returnTo hands its result back to
 * MainActivity. Replies from the stub arrive asynchronously, so assertions wait with idleUntil for
 * a toast, a field or a view. The last two tests call the phone, mail and MD5 helpers directly.
 */
package com.garririx.ticketing;

import static com.garririx.ticketing.TestSupport.SEED_PASSWORD;
import static com.garririx.ticketing.TestSupport.SEED_PHONE;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.common.utils.MD5Utils;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.domain.repository.impl.PassengerRepositoryImpl;
import com.garririx.ticketing.manager.BaseManager;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.service.LoadDataService;
import com.garririx.ticketing.user.UserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The account jobs (issue 7), run from the Me tab against the stub backend, and the checks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Kept so that returnTo can pause and resume MainActivity around the result it delivers.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	/** The intent of the last UserActivity the Me tab started. */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	// ---- helpers ----

	private void startMain() {
		startMain(null);
	}

	/** Starts MainActivity with the intent that asked for it (null: as the launcher does), on the Me tab. */
	private void startMain(Intent intent) {
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = mainController.get();
		// Drops what setup started, so the next getNextStartedActivity or getNextStartedService
		// returns only what the test's own taps start.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clearStartedServices();
		TestSupport.click(main.findViewById(R.id.rb_user));
	}

	/** A view of the Me tab (the other tabs' views share some ids). */
	private View me(int id) {
		// Climbs from layout_ticket_order, a Me tab view, to the ancestor that is a direct child
		// of layout_container, which is the Me tab's root, and looks the id up only inside it.
		// This relies on layout_ticket_order sitting inside layout_container; otherwise the climb
		// runs out of parents and throws.
		View container = main.findViewById(R.id.layout_container);
		View v = main.findViewById(R.id.layout_ticket_order);
		while (v.getParent() != container) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/** Taps an entry of the Me tab and returns the UserActivity index it asks for. */
	private int entry(int id) {
		TestSupport.click(me(id));
		// getNextStartedActivity consumes the intent; the test fails if the tap started nothing
		// (NullPointerException) or another activity, and a missing index extra reads as 0.
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
		return started.getIntExtra(UserActivity.FRAGMENT_INDEX, 0);
	}

	/** Taps an entry of the Me tab and starts the UserActivity it asks for. */
	private UserActivity open(int id) {
		entry(id);
		// Built from the captured intent, so UserActivity opens the screen whose index that intent
		// carries.
		return Robolectric.buildActivity(UserActivity.class, started).setup().get();
	}

	/** The UserActivity has finished: hands its result back to the Me tab, as Android does. */
	private void returnTo(UserActivity activity) {
		assertTrue(activity.isFinishing());
		// The result is delivered between pause and resume, the order Android uses when returning
		// to an activity, so MainActivity's resume code runs after it has the result.
		mainController.pause();
		shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		mainController.resume();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tap(Activity a, int id) {
		TestSupport.click(a.findViewById(id));
	}

	/** Taps the view and waits for the toast with that text. */
	private static void tapToast(Activity a, int id, int message) throws InterruptedException {
		// Cleared first so that an earlier toast with the same text cannot end the wait.
		ShadowToast.reset();
		tap(a, id);
		String expected = a.getString(message);
		idleUntil(() -> expected.equals(TestSupport.toast()));
	}

	/** Taps OK in the dialog just shown. */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TestSupport.click(dialog.findViewById(R.id.btn_ok));
	}

	/** The code the current screen got back from the stub (what the user reads in the SMS or mail). */
	private static String receivedCode(FragmentActivity a) throws Exception {
		// The screen stores the code from the stub's reply in its private mCode field, so the wait
		// ends once that reply has been handled.
		idleUntil(() -> field(a, "mCode") != null);
		return (String) field(a, "mCode");
	}

	/** A field of the current screen. */
	private static Object field(FragmentActivity a, String name) {
		// getDeclaredField finds only fields declared on the fragment's own class, not inherited
		// ones; a missing field fails the test with an AssertionError.
		Fragment screen = a.getSupportFragmentManager().findFragmentById(R.id.layout_container);
		try {
			Field field = screen.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the view without waiting, so that its answer comes after what the test does next. */
	private static void tapNoWait(Activity a, int id) throws InterruptedException {
		// Advances the main looper by 600 ms of simulated time, running what falls due, then
		// clicks directly instead of through TestSupport.click. The one-second real sleep gives
		// the stub time to answer, while its reply stays queued until the main looper is next
		// idled.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		a.findViewById(id).performClick();
		Thread.sleep(1000); // the stub has answered; the answer waits on the main looper
	}

	private static String other(String code) {
		// Returns a six-digit code that always differs from the given one: 000000 becomes 111111,
		// and anything else becomes 000000.
		return code.equals("000000") ? "111111" : "000000";
	}

	/** Logs in through UserManager as the login screen does; returns the result. */
	private static ResultTemplate<User> login(String account, String password) throws InterruptedException {
		// The listener runs later on the main looper, so the result is passed out through an
		// AtomicReference and idleUntil waits for it to be set.
		AtomicReference<ResultTemplate<User>> result = new AtomicReference<>();
		new UserManager().login(account, password, new HandleDataAbsListener<ResultTemplate<User>>() {
			@Override
			public void onHandleFinish(ResultTemplate<User> template) {
				result.set(template);
			}
		});
		idleUntil(() -> result.get() != null);
		return result.get();
	}

	/** The seed user's passengers in the app's SQLite database. */
	private static int storedPassengers() {
		try {
			// Repository exceptions are rethrown as AssertionError so that callers need no throws
			// clause.
			return new PassengerRepositoryImpl(TicketingApplication.getContext()).getList(1).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- jobs ----

	/** Job 25: log in from the Me tab; the passengers are then loaded by LoadDataService. */
	@Test
	public void logIn() throws Exception {
		startMain();
		UserActivity login = open(R.id.btn_login_register);
		// With both fields empty the input tip toast appears; a ten-digit account then gets the
		// same toast as a wrong password, while a well-formed unknown number gets the not-exist
		// toast.
		tapToast(login, R.id.btn_login, R.string.input_tip_name_passwd);
		type(login, R.id.et_username, "1380013800");
		type(login, R.id.et_passswd, SEED_PASSWORD);
		tapToast(login, R.id.btn_login, R.string.failed_login_user_or_passswd);
		type(login, R.id.et_username, "13911112222");
		tapToast(login, R.id.btn_login, R.string.failed_login_user_not_exist);
		type(login, R.id.et_username, SEED_PHONE);
		type(login, R.id.et_passswd, "654321");
		tapToast(login, R.id.btn_login, R.string.failed_login_user_or_passswd);

		type(login, R.id.et_passswd, SEED_PASSWORD);
		tap(login, R.id.btn_login);
		idleUntil(login::isFinishing);
		// A successful login finishes the screen and starts LoadDataService. Robolectric does not
		// run started services, so the test builds the service and calls handleIntent itself,
		// after which the seed user's three passengers are stored.
		Intent service = shadowOf(login).getNextStartedService();
		assertEquals(LoadDataService.class.getName(), service.getComponent().getClassName());
		assertEquals(0, storedPassengers());
		Robolectric.buildIntentService(LoadDataService.class, service).create().handleIntent();
		idleUntil(() -> storedPassengers() == 3);

		returnTo(login);
		// Back on the Me tab, the logged-in layout shows the seed user's nickname and registration
		// date.
		assertTrue(me(R.id.layout_auth).isShown());
		assertEquals("阿伟", ((TextView) me(R.id.tv_nick_name)).getText().toString());
		assertEquals("2023-03-15", ((TextView) me(R.id.tv_regist_date)).getText().toString());
	}

	/** Jobs 26 and 27: register with the SMS code; the agreement on the way. */
	@Test
	public void registerWithTheSmsCode() throws Exception {
		startMain();
		UserActivity activity = open(R.id.btn_login_register);
		// layout_right on the login screen opens registration, and tv_agree opens the agreement
		// page, which is checked here before going back.
		tap(activity, R.id.layout_right);
		tap(activity, R.id.tv_agree);
		assertEquals(activity.getString(R.string.user_regist_agreement), text(activity, R.id.tv_title));
		assertEquals("file:///android_asset/html/regist_agreement.html",
				shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		TestSupport.back(activity);

		type(activity, R.id.et_tel, "13700137000");
		tapToast(activity, R.id.btn_msg_code, R.string.success_send_msg_code);
		// The code comes back from the stub and is read from the screen's field; a different code
		// is then refused.
		String code = receivedCode(activity);
		type(activity, R.id.et_passswd, "abc123");
		type(activity, R.id.et_msg_code, other(code));
		tapToast(activity, R.id.btn_register, R.string.failed_auth_code);
		// Changing the phone after the code was sent makes the screen ask for a new code, so the
		// code is tied to the number it was sent to.
		type(activity, R.id.et_tel, "13700137001");
		tapToast(activity, R.id.btn_register, R.string.pls_reget_msg_code);
		type(activity, R.id.et_tel, "13700137000");
		// The first tap unticks the agreement box, which blocks registering; the second tap ticks
		// it again.
		tap(activity, R.id.cb_agree);
		tapToast(activity, R.id.btn_register, R.string.pls_agree_register_condition);
		tap(activity, R.id.cb_agree);
		type(activity, R.id.et_msg_code, code);
		tapToast(activity, R.id.btn_register, R.string.success_regist);

		returnTo(activity);
		// The new account becomes the logged-in user, the Me tab shows it by phone number, and its
		// password works for a fresh login.
		assertEquals("U000003", AccessInfo.getInstance().getUser().userId);
		assertEquals("13700137000", ((TextView) me(R.id.tv_nick_name)).getText().toString());
		assertTrue(login("13700137000", "abc123").isSuccess);
	}

	/** The register screen: a code answer after leaving it is dropped; a register answer while paused frees the button. */
	@Test
	public void registerAnswersAfterLeavingOrWhilePaused() throws Exception {
		startMain();
		entry(R.id.btn_login_register);
		ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class, started).setup();
		UserActivity activity = controller.get();
		tap(activity, R.id.layout_right);
		type(activity, R.id.et_tel, "13700137000");
		// The code request is in flight when the register screen is popped; idling then delivers
		// its answer to a screen that is no longer shown, and the test must carry on without
		// failing.
		tapNoWait(activity, R.id.btn_msg_code);
		activity.getSupportFragmentManager().popBackStackImmediate(); // back to the login screen
		ShadowLooper.idleMainLooper();

		tap(activity, R.id.layout_right);
		type(activity, R.id.et_tel, "13700137000");
		tapToast(activity, R.id.btn_msg_code, R.string.success_send_msg_code);
		type(activity, R.id.et_passswd, "abc123");
		type(activity, R.id.et_msg_code, receivedCode(activity));
		// The register answer arrives while the activity is paused, and the screen's mRegistering
		// flag must still be cleared; after resuming, a second tap sends a new request and gets
		// the already-registered toast for the same phone.
		tapNoWait(activity, R.id.btn_register);
		controller.pause();
		idleUntil(() -> !(Boolean) field(activity, "mRegistering"));
		controller.resume();
		tapToast(activity, R.id.btn_register, R.string.failed_register_exist);
	}

	/** Job 28: reset a forgotten password in three steps, then log in with the new one. */
	@Test
	public void resetTheForgottenPassword() throws Exception {
		startMain();
		UserActivity activity = open(R.id.btn_login_register);
		// Step one refuses an unknown number, sends a code to the seed phone, and rejects a wrong
		// code before the right one moves on to step two.
		tap(activity, R.id.layout_refind_passwd);
		type(activity, R.id.et_account, "13911112222");
		tapToast(activity, R.id.btn_code, R.string.failed_refind_passwd_user_not_exit);
		type(activity, R.id.et_account, SEED_PHONE);
		tapToast(activity, R.id.btn_code, R.string.success_send_msg_code);
		String code = receivedCode(activity);
		type(activity, R.id.et_code, other(code));
		tapToast(activity, R.id.btn_ok, R.string.failed_auth_code);
		type(activity, R.id.et_code, code);
		tap(activity, R.id.btn_ok);

		type(activity, R.id.et_new_pwd, "abc123");
		type(activity, R.id.et_confirm_passwd, "abc124");
		// Step two refuses a confirmation that differs from the new password. Once step two's
		// field is gone the test is on step three, whose OK leads to the login screen used next.
		tapToast(activity, R.id.btn_ok, R.string.input_tip_confirm_passwd_error);
		type(activity, R.id.et_new_pwd, "abc123");
		type(activity, R.id.et_confirm_passwd, "abc123");
		tap(activity, R.id.btn_ok);
		idleUntil(() -> activity.findViewById(R.id.et_new_pwd) == null); // step 3
		tap(activity, R.id.btn_ok);

		type(activity, R.id.et_username, SEED_PHONE);
		type(activity, R.id.et_passswd, "abc123");
		tap(activity, R.id.btn_login);
		idleUntil(activity::isFinishing);
		// Logging in with the old password now fails with error code -106.
		assertEquals(-106, login(SEED_PHONE, SEED_PASSWORD).errorCode);
	}

	/** Job 29: the Me overview; logged out, every entry that needs a user leads to login. */
	@Test
	public void meOverviewEntries() throws Exception {
		startMain();
		// Logged out, every entry that needs a user asks UserActivity for the login screen, while
		// help center and settings open directly.
		assertTrue(me(R.id.layout_unauth).isShown());
		for (int id : new int[] {R.id.layout_ticket_order, R.id.layout_my_msg, R.id.layout_modify_passwd,
				R.id.layout_passenger, R.id.btn_login_register}) {
			assertEquals(UserActivity.FRAGMENT_INDEX_LOGIN, entry(id));
		}
		assertEquals(UserActivity.FRAGMENT_INDEX_HELP_CENTER, entry(R.id.layout_help_center));
		assertEquals(UserActivity.FRAGMENT_INDEX_SETTING, entry(R.id.layout_right));

		// TestSupport.login changes the session behind the Me tab's back; pausing and resuming
		// makes the tab show the logged-in layout.
		TestSupport.login();
		mainController.pause().resume();
		assertTrue(me(R.id.layout_auth).isShown());
		assertEquals(UserActivity.FRAGMENT_INDEX_USER_INFO, entry(R.id.layout_auth));
		assertEquals(UserActivity.FRAGMENT_INDEX_ORDER_LIST, entry(R.id.layout_ticket_order));
		assertEquals(UserActivity.FRAGMENT_INDEX_MY_MSG, entry(R.id.layout_my_msg));
		assertEquals(UserActivity.FRAGMENT_INDEX_MODIFY_PASSWD, entry(R.id.layout_modify_passwd));
		assertEquals(UserActivity.FRAGMENT_INDEX_PASSENGER_LIST, entry(R.id.layout_passenger));
	}

	/** Job 30: call customer service after the confirmation dialog. */
	@Test
	public void callCustomerService() {
		startMain();
		// The tap only shows a confirmation dialog. The ACTION_DIAL intent, which opens the dialer
		// with the number filled in without placing the call, starts only after OK closes the
		// dialog.
		TestSupport.click(me(R.id.layout_custom_service));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.content_confirm_call_service),
				((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		confirm();
		assertFalse(dialog.isShowing());
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01000000000", dial.getDataString());
	}

	/** Jobs 31, 32, 33, 36, 37: the profile and its plain editors; the stub and the local user change. */
	@Test
	public void editTheProfile() throws Exception {
		TestSupport.login();
		startMain();
		UserActivity info = open(R.id.layout_auth);
		assertEquals("阿伟", text(info, R.id.tv_nickname));
		assertEquals(info.getString(R.string.male), text(info, R.id.tv_gender));
		assertEquals("张伟", text(info, R.id.tv_realname));

		// Each editor saves with layout_right and returns to the profile, so each wait ends when
		// the profile row view exists again. Empty and hyphenated nicknames are refused first.
		tap(info, R.id.layout_nickname);
		type(info, R.id.et_nickname, "");
		tapToast(info, R.id.layout_right, R.string.input_tip_nickname);
		type(info, R.id.et_nickname, "小-伟");
		tapToast(info, R.id.layout_right, R.string.input_tip_nickname_error);
		type(info, R.id.et_nickname, "小伟");
		tap(info, R.id.layout_right);
		idleUntil(() -> info.findViewById(R.id.tv_nickname) != null);
		assertEquals("小伟", text(info, R.id.tv_nickname));

		tap(info, R.id.layout_gender);
		tap(info, R.id.layout_female);
		tap(info, R.id.layout_right);
		idleUntil(() -> info.findViewById(R.id.tv_gender) != null);
		assertEquals(info.getString(R.string.female), text(info, R.id.tv_gender));
		tap(info, R.id.layout_gender); // a pick left without saving changes nothing
		tap(info, R.id.layout_male);
		tap(info, R.id.layout_left);
		assertEquals(info.getString(R.string.female), text(info, R.id.tv_gender));

		tap(info, R.id.layout_realname);
		// A one-letter real name, and later the first card number, are refused before valid values
		// are saved.
		type(info, R.id.et_real_name, "a");
		tapToast(info, R.id.layout_right, R.string.input_tip_realname_error);
		type(info, R.id.et_real_name, "李四");
		tap(info, R.id.layout_right);
		idleUntil(() -> info.findViewById(R.id.tv_realname) != null);
		assertEquals("李四", text(info, R.id.tv_realname));

		tap(info, R.id.layout_card);
		type(info, R.id.et_card, "440103199001011235");
		tapToast(info, R.id.layout_right, R.string.input_tip_card_error);
		type(info, R.id.et_card, "11010519491231002X");
		tap(info, R.id.layout_right);
		idleUntil(() -> info.findViewById(R.id.tv_card) != null);
		assertEquals("11010519491231002X", text(info, R.id.tv_card));

		// A fresh login returns the stub's copy of the user, showing that all four edits were
		// saved there and not only on screen.
		User stub = login(SEED_PHONE, SEED_PASSWORD).result;
		assertEquals("小伟 1 李四 11010519491231002X", stub.nickname + " " + stub.sex + " " + stub.name + " " + stub.card);
	}

	/** Job 38: the profile's 生日 row opens the editor at the user's birthday; the picked date is saved to the stub. */
	@Test
	public void changeTheBirthday() throws Exception {
		TestSupport.login();
		startMain();
		UserActivity info = open(R.id.layout_auth);
		String shown = "1990-01-01";
		// Two rounds, so the second checks that the profile row and the picker both start at the
		// date saved in the first.
		for (String date : new String[] {"1992-03-04", "1988-12-31"}) {
			assertEquals(shown, text(info, R.id.tv_birthday));
			tap(info, R.id.layout_birthday);
			DatePicker picker = (DatePicker) info.findViewById(R.id.dp_birthday);
			// DatePicker months are zero-based, hence the +1 when reading and the -1 when setting.
			assertEquals(shown, String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
			String[] ymd = date.split("-");
			picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			tap(info, R.id.layout_right);
			idleUntil(() -> info.findViewById(R.id.tv_birthday) != null);
			assertEquals(date, text(info, R.id.tv_birthday));
			assertEquals(date, login(SEED_PHONE, SEED_PASSWORD).result.birthday);
			shown = date;
		}
	}

	/** Jobs 34 and 35: change mail and phone, each verified by the code the stub sends. */
	@Test
	public void changeMailAndPhoneWithACode() throws Exception {
		TestSupport.login();
		startMain();
		UserActivity info = open(R.id.layout_auth);

		tap(info, R.id.layout_mail);
		// A mail address without a dot after the @ gets the input tip toast.
		type(info, R.id.et_account, "wei@example");
		tapToast(info, R.id.btn_msg_code, R.string.input_tip_mail_error);
		type(info, R.id.et_account, "wei@example.com");
		tap(info, R.id.btn_msg_code);
		String code = receivedCode(info);
		type(info, R.id.et_msg_code, other(code));
		tapToast(info, R.id.layout_right, R.string.failed_auth_code);
		type(info, R.id.et_msg_code, code);
		tapToast(info, R.id.layout_right, R.string.success_modify_mail);
		assertEquals("wei@example.com", text(info, R.id.tv_mail));

		tap(info, R.id.layout_phone);
		// The first number is refused as already in use. The code is then sent to 13700137000, and
		// changing the field to another number before saving asks for a new code.
		type(info, R.id.et_account, "13900139000");
		tapToast(info, R.id.btn_msg_code, R.string.failed_modify_phone_exist);
		type(info, R.id.et_account, "13700137000");
		tap(info, R.id.btn_msg_code);
		code = receivedCode(info);
		type(info, R.id.et_msg_code, code);
		type(info, R.id.et_account, "13700137001");
		tapToast(info, R.id.layout_right, R.string.pls_reget_msg_code);
		type(info, R.id.et_account, "13700137000");
		tapToast(info, R.id.layout_right, R.string.success_modify_phone);
		assertEquals("13700137000", text(info, R.id.tv_phone));

		// Logging in with the new phone and the seed password returns the new mail, so both
		// changes reached the stub.
		assertEquals("wei@example.com", login("13700137000", SEED_PASSWORD).result.email);
	}

	/** Job 39: change the password; the old one is checked, the new ones must match. */
	@Test
	public void changeThePassword() throws Exception {
		TestSupport.login();
		startMain();
		UserActivity activity = open(R.id.layout_modify_passwd);
		// A wrong old password, a five-character new password and a mismatched confirmation each
		// get their own toast before the valid change succeeds and closes the screen.
		type(activity, R.id.et_origin_passwd, "654321");
		type(activity, R.id.et_new_passwd, "abc123");
		type(activity, R.id.et_confirm_passwd, "abc123");
		tapToast(activity, R.id.layout_right, R.string.input_tip_origin_passwd_error);
		type(activity, R.id.et_origin_passwd, SEED_PASSWORD);
		type(activity, R.id.et_new_passwd, "abc12");
		type(activity, R.id.et_confirm_passwd, "abc12");
		tapToast(activity, R.id.layout_right, R.string.input_tip_tel_pwd_length_error);
		type(activity, R.id.et_new_passwd, "abc123");
		type(activity, R.id.et_confirm_passwd, "abc124");
		tapToast(activity, R.id.layout_right, R.string.input_tip_confirm_passwd_error);
		type(activity, R.id.et_new_passwd, "abc123");
		type(activity, R.id.et_confirm_passwd, "abc123");
		tapToast(activity, R.id.layout_right, R.string.success_modify_passwd);
		assertTrue(activity.isFinishing());
		// Afterwards only the new password logs in.
		assertEquals(-106, login(SEED_PHONE, SEED_PASSWORD).errorCode);
		assertTrue(login(SEED_PHONE, "abc123").isSuccess);
	}

	/** Jobs 45, 46, 47: settings — the notification switch, clear local data, log out. */
	@Test
	public void settings() throws Exception {
		startMain();
		UserActivity activity = open(R.id.layout_right);
		// Logged out, the logout row is hidden, and both the notification switch and clearing
		// local data ask the user to log in.
		assertFalse(activity.findViewById(R.id.layout_logout).isShown());
		tapToast(activity, R.id.iv_notice_set, R.string.pls_login);
		tapToast(activity, R.id.layout_clear_local_data, R.string.pls_login);

		TestSupport.login();
		// Fetches the passenger list into the local database, with no listener, so that clearing
		// local data has rows to remove.
		new UserManager().getPassengerList(null);
		idleUntil(() -> storedPassengers() == 3);

		activity = open(R.id.layout_right);
		ImageView notice = (ImageView) activity.findViewById(R.id.iv_notice_set);
		// Each tap flips the switch icon between the open and the closed drawable.
		tap(activity, R.id.iv_notice_set);
		assertEquals(R.drawable.set_open, shadowOf(notice.getDrawable()).getCreatedFromResId());
		tap(activity, R.id.iv_notice_set);
		assertEquals(R.drawable.set_close, shadowOf(notice.getDrawable()).getCreatedFromResId());

		// Clearing asks for confirmation first, then empties the stored passengers.
		tap(activity, R.id.layout_clear_local_data);
		confirm();
		idleUntil(() -> storedPassengers() == 0);
		AtomicReference<Boolean> cleared = new AtomicReference<>(); // again, of empty tables: a success too
		new BaseManager().clearData(new HandleDataAbsListener<Boolean>() {
			@Override
			public void onHandleFinish(Boolean success) {
				cleared.set(success);
			}
		});
		idleUntil(() -> cleared.get() != null);
		assertTrue(cleared.get());

		// After confirmation, logging out drops the user and the Me tab returns to the logged-out
		// layout.
		tap(activity, R.id.layout_logout);
		confirm();
		assertNull(AccessInfo.getInstance().getUser());
		returnTo(activity);
		assertTrue(me(R.id.layout_unauth).isShown());
	}

	/** Job 58: a token the stub no longer accepts sends the user back to a new MainActivity, logged out. */
	@Test
	public void expiredSessionRestartsTheApp() throws Exception {
		TestSupport.login();
		startMain();
		StubServer.reset(); // the stub forgets every token it gave out
		UserActivity info = open(R.id.layout_auth);
		tap(info, R.id.layout_nickname);
		type(info, R.id.et_nickname, "小伟");
		// The next request with the forgotten token gets the logout toast, both activities finish,
		// and a new MainActivity is started.
		tapToast(info, R.id.layout_right, R.string.failed_auth_logout);
		assertTrue(info.isFinishing());
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(info).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		// The restarted app is logged out, entries that need a user lead to login again, and
		// logging in again works.
		startMain(restart);
		assertTrue(me(R.id.layout_unauth).isShown());
		assertEquals(UserActivity.FRAGMENT_INDEX_LOGIN, entry(R.id.layout_ticket_order));
		UserActivity login = open(R.id.btn_login_register);
		type(login, R.id.et_username, SEED_PHONE);
		type(login, R.id.et_passswd, SEED_PASSWORD);
		tap(login, R.id.btn_login);
		idleUntil(login::isFinishing);
		returnTo(login);
		assertTrue(me(R.id.layout_auth).isShown());
	}

	// ---- checks the jobs rest on ----

	@Test
	public void phoneAndMailChecks() {
		// Phone checks: eleven digits starting 13 or 19 pass; a 12 prefix, ten or twelve digits, a
		// letter, empty and null fail.
		for (String phone : new String[] {"13800138000", "19912345678"}) {
			assertTrue(phone, StringUtils.isValidPhone(phone));
		}
		for (String phone : new String[] {"12800138000", "1380013800", "138001380001", "1380013800a", "", null}) {
			assertFalse(phone, StringUtils.isValidPhone(phone));
		}
		// Mail checks: dotted, hyphenated and underscored names pass; a missing @ or domain dot, a
		// doubled @, a space, empty and null fail.
		for (String mail : new String[] {"zhangwei@example.com", "a.b-c_d@mail.example.cn"}) {
			assertTrue(mail, StringUtils.isValidMail(mail));
		}
		for (String mail : new String[] {"wei@example", "wei.example.com", "wei@@example.com", "we i@example.com", "", null}) {
			assertFalse(mail, StringUtils.isValidMail(mail));
		}
	}

	@Test
	public void md5IsLowerCaseHexOfUtf8() {
		// MD5Utils.encode returns lower-case hex; the Chinese input checks that text is encoded as
		// UTF-8 before hashing.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Utils.encode("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.encode(""));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5Utils.encode("中文"));
	}
}
