// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * A change of the map status: a new centre or a new zoom level (null keeps the current one).
 */
public class MapStatusUpdate {

	private final LatLng mTarget;
	private final Float mZoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		LatLng target = mTarget != null ? mTarget : status.target;
		float zoom = mZoom != null ? mZoom : status.zoom;
		return new MapStatus(target, zoom);
	}
}
