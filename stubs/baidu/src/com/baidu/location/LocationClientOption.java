// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.location;

/**
 * How a LocationClient locates.
 */
public class LocationClientOption {

	boolean mOpenGps;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}
}
