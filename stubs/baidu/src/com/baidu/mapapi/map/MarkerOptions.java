// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	/** The stand-in draws every marker as a plain dot. */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		return this;
	}

	@Override
	Marker newOverlay() {
		return new Marker(mPosition);
	}
}
