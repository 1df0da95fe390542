// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's locator. start() reports one fix to the registered listeners, posted on the main
 * looper. The position is set by the Java system properties baidu.location.lat and
 * baidu.location.lng (default 23.13, 113.26, in Guangzhou, among the stub's stations), with an accuracy of 50 m.
 */
public class LocationClient {

	public static final String PROPERTY_LAT = "baidu.location.lat";
	public static final String PROPERTY_LNG = "baidu.location.lng";
	private static final float RADIUS = 50;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = new BDLocation(
					Double.parseDouble(System.getProperty(PROPERTY_LAT, "23.13")),
					Double.parseDouble(System.getProperty(PROPERTY_LNG, "113.26")),
					RADIUS);
			// A copy, as a listener may unregister itself while it is told.
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	/** A listener already registered is not added twice. */
	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		mStarted = true;
		mHandler.post(mReport);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mReport);
	}
}
