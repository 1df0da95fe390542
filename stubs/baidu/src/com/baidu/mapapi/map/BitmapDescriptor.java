// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

/**
 * An image for a marker; the stand-in draws markers as plain dots, so it keeps nothing.
 */
public class BitmapDescriptor {

	/** Releases the image; the stand-in holds none. */
	public void recycle() {
	}
}
