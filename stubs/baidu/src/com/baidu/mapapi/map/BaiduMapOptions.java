// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

/**
 * Settings a MapView is created with: its first map status.
 */
public class BaiduMapOptions {

	MapStatus mMapStatus;

	public BaiduMapOptions mapStatus(MapStatus status) {
		mMapStatus = status;
		return this;
	}
}
