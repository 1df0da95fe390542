// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
