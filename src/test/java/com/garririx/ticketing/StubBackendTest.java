/*
 * Drives the stub backend through the app's own UserManager and TicketManager rather than raw
 * HTTP. This way request building, response parsing and the AccessInfo updates are covered too.
 * Each manager call answers through a listener, and the Result helper idles the main looper until
 * a value arrives. A null value therefore reads as still waiting, up to TestSupport's timeout.
 */
package com.garririx.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The stub backend, reached through the app's own managers and services (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class StubBackendTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Collects one manager result. */
	private static final class Result<T> extends HandleDataAbsListener<T> {
		/**
		 * Holds the last delivered result. A listener called with null leaves this empty, so await
		 * would time out.
		 */
		final AtomicReference<T> value = new AtomicReference<>();

		@Override
		public void onHandleFinish(T result) {
			value.set(result);
		}

		T await() throws InterruptedException {
			// Idles the main looper repeatedly, because the manager's answer is delivered there.
			TestSupport.idleUntil(() -> value.get() != null);
			return value.get();
		}
	}

	@Test
	public void loginChecksTheMd5PasswordAndTheTokenIsChecked() throws Exception {
		Result<ResultTemplate<User>> wrong = new Result<>();
		// The seed phone with a wrong password must fail with -106. That keeps it apart from the
		// -102 an unknown phone gets next.
		new UserManager().login(TestSupport.SEED_PHONE, "654321", wrong);
		assertEquals(-106, wrong.await().errorCode);
		Result<ResultTemplate<User>> unknown = new Result<>();
		new UserManager().login("13911112222", TestSupport.SEED_PASSWORD, unknown);
		assertEquals(-102, unknown.await().errorCode);

		Result<ResultTemplate<User>> ok = new Result<>();
		// Logging in by the account's email instead of its phone still finds the seed user. A
		// successful login stores the user and a non-empty token in AccessInfo.
		new UserManager().login("zhangwei@example.com", TestSupport.SEED_PASSWORD, ok);
		User user = ok.await().result;
		assertEquals("U000001", user.userId);
		assertEquals("阿伟", user.nickname);
		assertEquals(TestSupport.SEED_PHONE, AccessInfo.getInstance().getUser().phone);
		assertFalse(AccessInfo.getInstance().getToken().isEmpty());

		// a token-taking call with a token the stub never gave out: the logged-out error
		AccessInfo.getInstance().setToken("not-a-token");
		// modifyPasswd sends the stored token. With the made-up token the call fails with -10003,
		// even though the old password given is right.
		Result<ResultTemplate> passwd = new Result<>();
		new UserManager().modifyPasswd(TestSupport.SEED_PASSWORD, "abc123", "abc123", passwd);
		assertEquals(-10003, passwd.await().errorCode);
	}

	@Test
	public void runListIsComputedFromTheRouteAndDay() throws Exception {
		// The origin is given only by its id and the destination only by its region code.
		RegionStation guangzhou = new RegionStation();
		guangzhou.id = 1;
		RegionStation shantou = new RegionStation();
		shantou.regionCode = "44050";
		// Tomorrow is now plus 86400000 ms, formatted as a yyyy-MM-dd day. Every returned run must
		// start on that day.
		String day = DateUtils.dateToStr(new Date(System.currentTimeMillis() + 86400000L), "yyyy-MM-dd");

		Result<ResultTemplate<List<BusRunInfo>>> runs = new Result<>();
		// The time is appended as midnight of that day; the last listener-less argument is passed
		// as null.
		new TicketManager().getRunInfoList(guangzhou, shantou, day + " 00:00:00", null, runs);
		ResultTemplate<List<BusRunInfo>> template = runs.await();
		assertTrue(template.isSuccess);
		List<String> seen = new ArrayList<>();
		// Each run must be on the requested day and go to the requested destination. Its code,
		// departure, fare and seats are collected for one ordered comparison.
		for (BusRunInfo run : template.result) {
			assertTrue(run.startDate.startsWith(day));
			assertEquals("汕头", run.targetStationName);
			seen.add(run.runCode + " " + run.actualStarTime + " " + run.fullFare + " " + run.seatsLeft);
		}
		// both Guangzhou stations' runs that stop at Shantou, sorted by departure
		assertEquals("[1101 07:30 150.00 45, 1102 09:00 145.00 30, 1202 10:30 155.00 45]", seen.toString());
		// A run-list call also records the server's clock in AccessInfo.
		assertTrue(AccessInfo.getInstance().getServerTime() != null);
	}
}
