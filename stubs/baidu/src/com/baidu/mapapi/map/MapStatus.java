// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * What the map shows: the point at its centre and the zoom level.
 */
public class MapStatus {

	/** 地图中心点 */
	public final LatLng target;
	/** 缩放级别 */
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {

		private LatLng mTarget;
		private float mZoom = 12;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(mTarget, mZoom);
		}
	}
}
