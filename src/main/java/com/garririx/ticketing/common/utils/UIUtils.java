/*
 * Static UI helpers: toasts that ignore a null context, empty-list visibility, an app-wide
 * fast-click filter and keyboard hiding. They also go back home through ActivitysManager, crop
 * bitmaps to a circle and open the dialer.
 */
package com.garririx.ticketing.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.application.ActivitysManager;

import java.util.List;

/**
 * 界面相关的工具方法。
 */
public class UIUtils {

	/** 两次点击的最小间隔（毫秒），间隔内的再次点击视为重复点击 */
	private static final long FAST_CLICK_INTERVAL = 500;
	/**
	 * Shared by every caller, so the interval is measured between any two accepted clicks in the
	 * process.
	 */
	private static long sLastClickTime;

	/** 显示提示 */
	public static void showToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** 显示提示 */
	public static void showToast(Context context, String text) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** 无数据布局的可见性：列表为空时显示 */
	public static int getVisibility(List list) {
		return (list == null || list.isEmpty()) ? View.VISIBLE : View.GONE;
	}

	/** 是否为快速重复点击 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.uptimeMillis();
		long interval = time - sLastClickTime;
		// A rejected click does not update the timestamp. Clicks at 1000, 1300 and 1600 ms give
		// false, true and false, because 1600 is compared with 1000.
		if (sLastClickTime != 0 && interval > 0 && interval < FAST_CLICK_INTERVAL) {
			return true;
		}
		sLastClickTime = time;
		return false;
	}

	/** 隐藏键盘 */
	public static void hideInputMethod(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** 关闭所有页面，回到首页 */
	public static void goBackHome(Activity activity) {
		// Registered activities are finished first, then a new MainActivity is started and the
		// calling activity is finished too.
		ActivitysManager.getInstance().finishAllActivity();
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}

	/** 把图片裁剪成圆形（取中间的正方形） */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// Crops the centered square: a 200x100 bitmap gives size 100, left 50 and top 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** 打开拨号界面 */
	public static void callTel(Context context, String tel) {
		// ACTION_DIAL only fills in the number in the dialer; the user still places the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		context.startActivity(intent);
	}
}
