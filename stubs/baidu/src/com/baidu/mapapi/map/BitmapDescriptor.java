// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

/**
 * An image for a marker, kept as the id of a drawable resource.
 */
public class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
