// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.location;

/**
 * How a LocationClient locates; the stand-in always reports the position of its setting.
 */
public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}
}
