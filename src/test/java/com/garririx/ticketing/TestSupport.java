package com.garririx.ticketing;

import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.manager.DataSyncRecordManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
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
}
