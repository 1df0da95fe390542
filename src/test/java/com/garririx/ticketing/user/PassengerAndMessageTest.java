package com.garririx.ticketing.user;

import static com.garririx.ticketing.TestSupport.click;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static com.garririx.ticketing.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.TestSupport;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.domain.model.UserMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Jobs 40–43: saved passengers (list, edit, delete, add with its checks) and the messages, from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class PassengerAndMessageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.login();
	}

	/** Starts the app, opens the Me tab, taps the entry with this id and starts the UserActivity it asks for. */
	static UserActivity openFromMe(int entryId) {
		return controllerFromMe(entryId).setup().get();
	}

	/** The same, the UserActivity not yet started. */
	static ActivityController<UserActivity> controllerFromMe(int entryId) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.rb_user));
		shadowOf(main).clearNextStartedActivities();
		click(shown(main.getWindow().getDecorView(), entryId));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserActivity.class, intent);
	}

	/** The view with this id that is on screen (the hidden tabs hold views with the same ids). */
	static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) shown(root, id)).getText().toString();
	}

	/** Asks the stub, as the client does, for the seed user's passengers. */
	private static String stubPassengers() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				TicketingApplication.getContext().getString(R.string.server_url) + "/user/getPassengerList").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("passengerId=1&token=" + AccessInfo.getInstance().getToken()).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = c.getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The rows of the passenger list now on screen (the list is made anew on each return to it). */
	private static int rows(UserActivity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.lv_passenger);
		return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	/** The row on screen that shows this passenger. */
	private static View row(UserActivity activity, String name) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays the list out
		ListView lv = (ListView) activity.findViewById(R.id.lv_passenger);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void passengerListEditsAndDeletesThroughTheStub() throws Exception {
		UserActivity activity = openFromMe(R.id.layout_passenger);
		View root = activity.getWindow().getDecorView();
		idleUntil(() -> rows(activity) == 3);
		assertTrue(shown(root, R.id.tv_right) != null);

		click(activity.findViewById(R.id.layout_right));
		assertEquals(activity.getString(R.string.cancel), text(root, R.id.tv_right));
		View liNa = row(activity, "李娜");
		assertEquals(View.VISIBLE, liNa.findViewById(R.id.iv_del).getVisibility());

		// edit: the form comes filled in; the new phone number goes to the stub and back into the list
		click(liNa.findViewById(R.id.iv_edit));
		assertEquals(activity.getString(R.string.update_passenger), text(root, R.id.tv_title));
		EditText tel = (EditText) activity.findViewById(R.id.et_tel);
		assertEquals("13912345678", tel.getText().toString());
		tel.setText("13700001111");
		click(activity.findViewById(R.id.layout_right));
		idleUntil(() -> rows(activity) == 3
				&& "13700001111".equals(((TextView) row(activity, "李娜").findViewById(R.id.tv_phone)).getText().toString()));
		assertTrue(stubPassengers().contains("13700001111"));

		// delete after the confirmation
		click(activity.findViewById(R.id.layout_right));
		click(row(activity, "王芳").findViewById(R.id.iv_del));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
		idleUntil(() -> rows(activity) == 2);
		String stub = stubPassengers();
		assertFalse(stub.contains("王芳"));
		assertTrue(stub.contains("李娜"));
	}

	@Test
	public void addPassengerChecksEachFieldWithItsMessageThenSaves() throws Exception {
		UserActivity activity = openFromMe(R.id.layout_passenger);
		idleUntil(() -> rows(activity) == 3);
		click(activity.findViewById(R.id.layout_add));
		assertEquals(activity.getString(R.string.add_passenger), text(activity.getWindow().getDecorView(), R.id.tv_title));

		EditText name = (EditText) activity.findViewById(R.id.et_real_name);
		EditText tel = (EditText) activity.findViewById(R.id.et_tel);
		EditText card = (EditText) activity.findViewById(R.id.et_user_card);
		String[][] steps = {
				{ "", "", "", "input_tip_realname" },
				{ "a", "", "", "input_tip_realname_error" },
				{ "赵六", "", "", "input_tip_phone" },
				{ "赵六", "1380013800", "", "input_tip_phone_error" },
				{ "赵六", "13800138001", "", "input_tip_card" },
				{ "赵六", "13800138001", "110105194912310021", "input_tip_card_error" } };
		for (String[] step : steps) {
			name.setText(step[0]);
			tel.setText(step[1]);
			card.setText(step[2]);
			click(activity.findViewById(R.id.layout_right));
			int id = activity.getResources().getIdentifier(step[3], "string", activity.getPackageName());
			assertEquals(step[3], activity.getString(id), toast());
		}

		card.setText("11010519491231002X");
		click(activity.findViewById(R.id.layout_right));
		idleUntil(() -> rows(activity) == 4);
		assertTrue(stubPassengers().contains("11010519491231002X"));
	}

	/** Drags the list up from its middle, as a user does at the end of the list. */
	private static void pullUp(ListView lv) {
		long t = SystemClock.uptimeMillis();
		float x = lv.getWidth() / 2f, y = lv.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 200, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String footer(ListView lv) {
		return ((TextView) lv.findViewById(R.id.paged_listview_footer_hint_textview)).getText().toString();
	}

	@Test
	public void messagesLoadTheNextPageAtTheEndOfTheList() throws Exception {
		UserActivity activity = openFromMe(R.id.layout_my_msg);
		ListView lv = (ListView) activity.findViewById(R.id.lv_msg);
		// a header row, the 10 messages of page 1 (newest first) and the footer
		idleUntil(() -> lv.getCount() == 12);
		assertEquals("会员积分到账", ((UserMessage) lv.getItemAtPosition(1)).title);
		assertEquals(activity.getString(R.string.paged_listview_footer_hint_normal), footer(lv));

		pullUp(lv); // not yet at the end: nothing is asked for
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(12, lv.getCount());

		lv.setSelection(lv.getCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		pullUp(lv); // page 2 of 10: the 11th message, and no page after it
		idleUntil(() -> lv.getCount() == 13);
		assertEquals("欢迎使用汽车票在线购票", ((UserMessage) lv.getItemAtPosition(11)).title);
		assertEquals(activity.getString(R.string.last_page), footer(lv));

		click(lv.findViewById(R.id.paged_listview_footer_content));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(13, lv.getCount());
	}

	/** The user leaves the messages before their first page arrives: the page is dropped. */
	@Test
	public void messagesAnsweredAfterLeavingAreDropped() throws Exception {
		// the first page is asked for as the screen starts; the user leaves before it arrives
		controllerFromMe(R.id.layout_my_msg).create().start().resume().pause().stop().destroy();
		Thread.sleep(1000); // the stub answers; the answer waits on the main looper
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void messageOpensAsTextOrAsWebPage() throws Exception {
		UserActivity activity = openFromMe(R.id.layout_my_msg);
		ListView lv = (ListView) activity.findViewById(R.id.lv_msg);
		idleUntil(() -> lv.getCount() == 12);
		UserMessage text = (UserMessage) lv.getItemAtPosition(1);
		assertEquals(0, text.type);

		lv.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		assertEquals(text.title, text(root, R.id.tv_msg_title));
		assertEquals(text.updateTime.substring(0, 16), text(root, R.id.tv_msg_time));
		String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView))
				.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("您本月获得购票积分20分"));

		TestSupport.back(activity);
		ListView back = (ListView) activity.findViewById(R.id.lv_msg);
		assertEquals(12, back.getCount()); // the saved page, not asked for again
		// the newest web message: the fetch rules
		int position = 0;
		for (int i = 1; i < back.getCount() - 1; i++) {
			if (((UserMessage) back.getItemAtPosition(i)).type == 1) {
				position = i;
				break;
			}
		}
		back.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("file:///android_asset/html/ticket_fetch_agreement.html",
				shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.user_msg_details), text(activity.getWindow().getDecorView(), R.id.tv_title));
	}
}
