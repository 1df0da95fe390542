// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map a MapView shows: its status (centre and zoom), the markers added to it and the
 * my-location layer. Changes are applied at once and the view is redrawn.
 */
public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mView;
	private MapStatus mStatus;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private OnMarkerClickListener mMarkerClickListener;
	private boolean mMyLocationEnabled;
	private MyLocationData mMyLocationData;

	BaiduMap(MapView view, MapStatus status) {
		mView = view;
		mStatus = status != null ? status : new MapStatus.Builder().build();
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	/** No animation here: the new status holds at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		mStatus = update.applyTo(mStatus);
		mView.postInvalidate();
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = options.newOverlay();
		mMarkers.add(marker);
		mView.postInvalidate();
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/** Removes every marker. */
	public void clear() {
		mMarkers.clear();
		mView.postInvalidate();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/**
	 * A tap on the marker: hands it to the marker-click listener.
	 * @return what the listener returns; false if there is none
	 */
	public boolean performMarkerClick(Marker marker) {
		if (mMarkerClickListener == null) {
			return false;
		}
		return mMarkerClickListener.onMarkerClick(marker);
	}

	/** The stand-in always draws the position as a plain dot. */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		mView.postInvalidate();
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
		mView.postInvalidate();
	}

	public MyLocationData getMyLocationData() {
		return mMyLocationData;
	}
}
