/*
 * Plays a GIF from a raw resource, scaled to fit and centered inside the padding. setGifImage
 * decodes the bytes into a Movie, or into a single Bitmap when Movie decoding yields nothing
 * usable. onMeasure and onDraw both size from whichever of the two is set. While running, onDraw
 * works out the frame time from the uptime clock and invalidates itself, so each draw schedules
 * the next one. start and stop only flip a flag and shift the clock origin.
 */
package com.garririx.ticketing.common.view.gifview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 播放GIF动画的View（加载中的动画）。start()开始播放，stop()停止在当前帧。
 * 系统无法解码动画时只显示第一帧。
 */
public class GifView extends View {

	/** GIF显示方式 */
	public enum GifImageType {
		/** 先显示第一帧作为封面 */
		COVER
	}

	/**
	 * Null when no image is set or when the bytes could not be decoded as an animation; mFrame is
	 * then used instead.
	 */
	private Movie mMovie;
	/** 无法解码动画时显示的第一帧 */
	private Bitmap mFrame;
	/**
	 * Read by onDraw on every frame; when it is false, onDraw stops scheduling redraws.
	 */
	private boolean mRunning;
	/** 动画开始的时间（已减去停止时的播放进度） */
	private long mStartTime;
	/** 当前播放到的时间（毫秒） */
	private int mCurrentTime;

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie 不支持硬件加速绘制
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** 只支持COVER：停止时显示当前帧 */
	public void setGifImageType(GifImageType type) {
	}

	/** 设置GIF图片资源 */
	public void setGifImage(int resId) {
		byte[] data = readResource(resId);
		mMovie = null;
		mFrame = null;
		if (data != null) {
			mMovie = Movie.decodeByteArray(data, 0, data.length);
			// A Movie with a zero size is treated like a failed decode, so the static Bitmap path
			// is used for it.
			if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
				mMovie = null;
				mFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		// Resets the frame time only; a view that is already running keeps its old mStartTime.
		mCurrentTime = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the whole resource as bytes, or null on a read error. The stream is closed in every
	 * case.
	 */
	private byte[] readResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			return os.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}

	/** 开始播放 */
	public void start() {
		if (!mRunning) {
			mRunning = true;
			// Subtracting the frame reached at stop lets playback resume where it paused. For
			// example, stopped at 300 ms and restarted at uptime 10000 gives mStartTime 9700, so
			// the next draw computes 300.
			mStartTime = SystemClock.uptimeMillis() - mCurrentTime;
			invalidate();
		}
	}

	/** 停止播放 */
	public void stop() {
		// mCurrentTime is kept, so the last drawn frame stays on screen and start() can resume
		// from it.
		mRunning = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (mMovie != null) {
			width = mMovie.width();
			height = mMovie.height();
		} else if (mFrame != null) {
			width = mFrame.getWidth();
			height = mFrame.getHeight();
		}
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize lets the parent's exact or at-most spec override the image size plus
		// padding.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int imageWidth;
		int imageHeight;
		if (mMovie != null) {
			imageWidth = mMovie.width();
			imageHeight = mMovie.height();
		} else if (mFrame != null) {
			imageWidth = mFrame.getWidth();
			imageHeight = mFrame.getHeight();
		} else {
			return;
		}
		if (imageWidth <= 0 || imageHeight <= 0) {
			return;
		}

		// 等比缩放后居中显示
		int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Uses the smaller ratio so the whole image fits. For example, a 200×100 area with a
		// 100×100 image gives scale 1, and x is offset by (200−100)/2 = 50.
		float scale = Math.min((float) availWidth / imageWidth, (float) availHeight / imageHeight);
		canvas.save();
		canvas.translate(getPaddingLeft() + (availWidth - imageWidth * scale) / 2,
				getPaddingTop() + (availHeight - imageHeight * scale) / 2);
		canvas.scale(scale, scale);
		if (mMovie != null) {
			int duration = mMovie.duration();
			// With a zero duration the time is not advanced, so the first frame is shown.
			if (mRunning && duration > 0) {
				// The modulo loops the animation; 2500 ms elapsed with a 1000 ms duration gives
				// frame time 500.
				mCurrentTime = (int) ((SystemClock.uptimeMillis() - mStartTime) % duration);
			}
			mMovie.setTime(mCurrentTime);
			mMovie.draw(canvas, 0, 0);
		} else {
			canvas.drawBitmap(mFrame, 0, 0, null);
		}
		canvas.restore();

		// Requesting another draw from inside onDraw drives the animation; a static Bitmap or a
		// hidden view does not loop.
		if (mRunning && mMovie != null && getVisibility() == View.VISIBLE) {
			invalidate();
		}
	}
}
