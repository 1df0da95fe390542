// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.location;

/**
 * One position fix: where the device is and how exact that is.
 */
public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;

	BDLocation(double latitude, double longitude, float radius) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return mRadius;
	}
}
