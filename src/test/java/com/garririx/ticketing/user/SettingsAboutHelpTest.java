/*
 * Drives the settings, About and help-center screens under Robolectric against the stub backend.
 * Each test resets the stub, logs in, and opens a page from the Me tab by clicking views. It then
 * checks titles, toasts, dialogs, started intents and what the stub stored. The update tests need
 * mounted external storage, and they use idleUntil to pump the main looper until the answers
 * arrive. One test calls ApkUtils.downFile directly against a local JDK HTTP server, so that it
 * can send a response without a length.
 */
package com.garririx.ticketing.user;

import static com.garririx.ticketing.TestSupport.click;
import static com.garririx.ticketing.TestSupport.idleUntil;
import static com.garririx.ticketing.TestSupport.toast;
import static com.garririx.ticketing.user.PassengerAndMessageTest.openFromMe;
import static com.garririx.ticketing.user.PassengerAndMessageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.garririx.ticketing.AppIntroActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.TestSupport;
import com.garririx.ticketing.common.utils.ApkUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import stubserver.StubServer;

/** Jobs 48, 49, 2, 50 and 51: feedback, About (update check, feature and company introductions), help center. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutHelpTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Each test begins logged in; the feedback test relies on this when it checks that the
		// stored phone is the seed account's.
		TestSupport.login();
	}

	/** Me → settings → About. */
	private static UserActivity openAbout() {
		// openFromMe with layout_right lands on settings. The About row is then clicked, and the
		// page changes inside the same UserActivity.
		UserActivity activity = openFromMe(R.id.layout_right);
		click(activity.findViewById(R.id.layout_about_we));
		// Checking the title here makes every caller fail at the navigation step if the About row
		// did not open.
		assertEquals(activity.getString(R.string.about_we), title(activity));
		return activity;
	}

	private static String title(UserActivity activity) {
		// The title is looked up from the decor view, so tv_title is found wherever the current
		// page places it.
		return text(activity.getWindow().getDecorView(), R.id.tv_title);
	}

	private static String webUrl(UserActivity activity) {
		// Robolectric's WebView shadow does not render, so the last loaded URL is what the tests
		// compare with the asset path.
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void feedbackIsCheckedCutToItsLimitAndStored() throws Exception {
		UserActivity activity = openFromMe(R.id.layout_right);
		click(activity.findViewById(R.id.layout_feedback));
		assertEquals(activity.getString(R.string.feedback), title(activity));

		EditText content = (EditText) activity.findViewById(R.id.et_content);
		// Three spaces must count as empty content and bring up the empty-content toast.
		content.setText("   ");
		click(activity.findViewById(R.id.layout_right));
		assertEquals(activity.getString(R.string.feedback_content_empty), toast());

		content.setText("好".repeat(600)); // the field keeps 500 characters, as its tip says
		assertEquals(500, content.getText().length());
		assertEquals(activity.getString(R.string.input_tip_feedback_limit), text(activity.getWindow().getDecorView(), R.id.tv_tip));
		((EditText) activity.findViewById(R.id.et_contact)).setText("fb@example.com");
		click(activity.findViewById(R.id.layout_right));
		// Submission finishes later, so idleUntil pumps the looper until the success toast shows;
		// by then the page has gone back to settings.
		idleUntil(() -> activity.getString(R.string.success_submit_feeback).equals(toast()));
		assertEquals(activity.getString(R.string.setting), title(activity));
		// Index 0 assumes this is the first submission the stub has recorded.
		Map<String, String> stored = StubServer.feedback().get(0);
		assertEquals("好".repeat(500), stored.get("note"));
		assertEquals("fb@example.com", stored.get("contactInformation"));
		// The phone is never typed on the page; it comes from the logged-in seed account.
		assertEquals(TestSupport.SEED_PHONE, stored.get("phone"));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Mounted storage is needed because the package is written under the external storage
		// directory, as checked at the end.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserActivity activity = openAbout();
		click(activity.findViewById(R.id.layout_verion_update));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The message fills version_str with the current name and code, then the server's: 1.0 and
		// 1 against 1.1.0 and 2.
		assertEquals(activity.getString(R.string.version_str, "1.0", 1, "1.1.0", 2), shadowOf(ask).getMessage().toString());

		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		Dialog progress = ShadowDialog.getLatestDialog(); // shown; a quick download may have closed it already
		assertTrue(progress instanceof ProgressDialog);
		// The installer intent starts only after the download ends, so waiting for it also waits
		// for the download; the progress dialog must be closed by then.
		Intent install = waitForStartedActivity(activity);
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package name is checked too, so the intent must name the platform installer
		// explicitly.
		assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Ticketing/Ticketing.apk"), apk);
		try (ZipFile zip = new ZipFile(apk)) { // the stub's stand-in package, whole
			// Finding the entry proves the file opens as a complete zip, not one cut short.
			assertTrue(zip.getEntry("README.txt") != null);
		}
	}

	private static Intent waitForStartedActivity(UserActivity activity) throws InterruptedException {
		// The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
		// removes each intent it returns, so a second call would miss it.
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void updateCheckComparesVersionCodesAndReportsFailures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserActivity activity = openAbout();
		View latest = activity.findViewById(R.id.tv_latest_version);

		// Code 1 equals the app's own code, as the dialog text in the test above shows, so nothing
		// newer is found.
		StubServer.setApkVersion(1, "1.0"); // the app's own version: no dialog, "latest"
		click(activity.findViewById(R.id.layout_verion_update));
		idleUntil(latest::isShown);
		// An equal version brings up no dialog; only the latest-version label becomes visible.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		StubServer.stop(); // no answer: its message
		try {
			click(activity.findViewById(R.id.layout_verion_update));
			idleUntil(() -> activity.getString(R.string.failed_get_server_version).equals(toast()));
		} finally {
			TestSupport.reset(); // the stub again, with its seed version
		}

		// newer, but the file cannot be written: the download fails, the progress closes with its message
		File blocker = new File(Environment.getExternalStorageDirectory(), "Ticketing");
		// A plain file takes the download folder's name, so neither the folder nor the package
		// path inside it can be created.
		assertTrue(blocker.createNewFile());
		// Clearing earlier toasts makes toast() below report the download failure, not the earlier
		// server-version failure.
		ShadowToast.reset();
		click(activity.findViewById(R.id.layout_verion_update));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		assertEquals(activity.getString(R.string.failed_download_apk), toast());
		// Nothing is started when the download fails.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the answer comes after the user has left About: it is dropped
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// performClick is called directly, leaving the answer unhandled while the page is left.
		activity.findViewById(R.id.layout_verion_update).performClick();
		// The sleep gives the request time to complete before the page is popped, so its reply is
		// handled only after About is gone.
		Thread.sleep(1000);
		activity.getSupportFragmentManager().popBackStackImmediate();
		// Running the queued answer now must neither throw nor leave About; the settings title is
		// the check.
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.setting), title(activity));
	}

	/** A package sent without its length (chunked) is handed on whole, as one sent with it is. */
	@Test
	public void downloadOfUnknownLengthCompletes() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes the JDK server use chunked encoding, so no Content-Length header
			// is sent.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[50]);
			}
		});
		server.start();
		try {
			// The cache directory needs no mounted storage, unlike the external path used through
			// the About page.
			File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Ticketing.apk");
			List<Integer> messages = new ArrayList<>();
			ApkUtils.downFile(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/",
					apk.getPath(), new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							messages.add(msg.what);
						}
					});
			idleUntil(() -> !messages.isEmpty());
			// Exactly one message is expected, the completion one; any other message posted for
			// this download fails the test.
			assertEquals(List.of(ApkUtils.HANDLER_MSG_DOWNLOAD_COMPLETE), messages);
			// All 50 bytes are present, so the missing length did not end the copy early.
			assertEquals(50, apk.length());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aboutOpensTheFeatureAndCompanyIntroductions() {
		UserActivity activity = openAbout();
		click(activity.findViewById(R.id.layout_function_intro));
		// The feature introduction is a separate activity, so its intent is taken and the activity
		// is built by hand.
		Intent intro = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());
		AppIntroActivity introActivity = Robolectric.buildActivity(AppIntroActivity.class, intro).setup().get();
		ViewPager pager = (ViewPager) introActivity.findViewById(R.id.spv);
		// There are three pages, and the close button is pressed from the last one, index 2.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		click(introActivity.findViewById(R.id.iv_close));
		// Closing finishes the introduction activity.
		assertTrue(introActivity.isFinishing());

		click(activity.findViewById(R.id.layout_company_website));
		assertEquals(activity.getString(R.string.company_intro), title(activity));
		assertEquals("file:///android_asset/html/company_intro.html", webUrl(activity));
		// The left title-bar button goes back one page, to About.
		click(activity.findViewById(R.id.layout_left));
		assertEquals(activity.getString(R.string.about_we), title(activity));
	}

	@Test
	public void helpCenterOpensEachRulesDocument() {
		UserActivity activity = openFromMe(R.id.layout_help_center);
		// Each row pairs a help-center entry with its expected title; pages holds the matching
		// asset names at the same index.
		int[][] entries = {
				{ R.id.layout_ticket_buy, R.string.ticket_buy_declare },
				{ R.id.layout_ticket_fetch, R.string.fetch_ticket_agreement },
				{ R.id.layout_ticket_refund, R.string.agree_refund4 },
				{ R.id.layout_passenger, R.string.passenger_notice } };
		String[] pages = { "ticket_buy_agreement", "ticket_fetch_agreement", "ticket_refund_agreement",
				"passenger_notice" };
		for (int i = 0; i < entries.length; i++) {
			click(activity.findViewById(entries[i][0]));
			assertEquals(activity.getString(entries[i][1]), title(activity));
			assertEquals("file:///android_asset/html/" + pages[i] + ".html", webUrl(activity));
			// Going back after each document returns to the help center, so the next entry can be
			// clicked in the same activity.
			TestSupport.back(activity);
			assertEquals(activity.getString(R.string.help_center), title(activity));
		}
	}
}
