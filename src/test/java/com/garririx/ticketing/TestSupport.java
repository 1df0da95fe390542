package com.garririx.ticketing;

import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.manager.DataSyncRecordManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the Robolectric tests: the stub backend, the app's static state, and waiting for results. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub backend on the port of the server_url setting, with its seed state, and clears the app's statics. */
	public static void reset() throws Exception {
		Uri server = Uri.parse(TicketingApplication.getContext().getString(R.string.server_url));
		StubServer.start(server.getPort());
		StubServer.reset();
		AccessInfo.getInstance().setUser(null);
		AccessInfo.getInstance().setToken(null);
		// Robolectric gives each test a new data folder, but these statics would keep the old database.
		OpenHelperManager.setHelper(null);
		Field instance = DataSyncRecordManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds: results of the managers arrive there from other threads. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for the screen");
	}

	/** Clicks as a user does, after the app's fast-double-click guard has expired. */
	public static void click(View view) {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Logs the seed user in through UserManager, as the login screen does, and returns the user. */
	public static User login() throws InterruptedException {
		AtomicReference<ResultTemplate<User>> result = new AtomicReference<>();
		new UserManager().login(SEED_PHONE, SEED_PASSWORD, new HandleDataAbsListener<ResultTemplate<User>>() {
			@Override
			public void onHandleFinish(ResultTemplate<User> template) {
				result.set(template);
			}
		});
		idleUntil(() -> result.get() != null);
		if (!result.get().isSuccess) {
			fail("login failed: " + result.get().errorCode);
		}
		return result.get().result;
	}

	/** Presses the back key, and lets the screen change that it asks for happen, as the next message loop does. */
	public static void back(android.app.Activity activity) {
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
	}

	/** The text of the last toast shown, or null. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The seed account of stubs/server/seed.json. */
	public static final String SEED_PHONE = "13800138000";
	public static final String SEED_PASSWORD = "123456";
}
