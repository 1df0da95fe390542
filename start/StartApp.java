/*
 * Runs as a single Robolectric test. The port comes from the app's own server_url, so the app's
 * requests reach the stub without change. The activity then gets about two seconds of looper time
 * to load before it is drawn and printed. printTexts walks the view tree depth-first from the
 * decor view.
 */
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: runs the stub backend and MainActivity under Robolectric, saves a picture of the screen to
 * target/screen.png and prints the texts the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Twenty rounds of 100 ms idle plus 100 ms real sleep give answers from the stub time
			// to arrive and be handled on the main looper.
			for (int i = 0; i < 20; i++) {
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
				Thread.sleep(100);
			}
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; at xhdpi, density 2, a full 360x640
			// dp screen is 720x1280 px.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + png.getAbsolutePath() + "; texts shown:");
			printTexts(root);
		} finally {
			StubServer.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with all its children, so texts on hidden
		// pages are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields extend TextView, so their texts are printed too; empty texts are
		// left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
