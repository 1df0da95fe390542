// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

/**
 * What is handed to BaiduMap.addOverlay; each kind of options makes its overlay.
 */
public abstract class OverlayOptions {

	abstract Marker newOverlay();
}
