// Stand-in for the Baidu map/location SDK (a map renderer and a GPS device), which can't be had here.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Shows a BaiduMap plainly: the markers as red dots and the user's position as a blue dot,
 * placed relative to the map centre at the current zoom. A tap near a marker goes to the
 * map's marker-click listener.
 */
public class MapView extends View {

	/** Distance in dp within which a tap hits a marker. */
	private static final float TOUCH_SLOP_DP = 24;

	private final BaiduMap mMap;
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		mMap = new BaiduMap(this, options != null ? options.mMapStatus : null);
		mMarkerPaint.setColor(Color.RED);
		mLocationPaint.setColor(Color.BLUE);
		setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing runs in the background here, so the lifecycle calls have nothing to pause or free.

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Pixels per degree at the current zoom: 256 dp for the whole world at zoom 0, doubling per level. */
	private float scale() {
		return (float) (256 * Math.pow(2, mMap.getMapStatus().zoom) / 360) * getResources().getDisplayMetrics().density;
	}

	private float screenX(double longitude) {
		return (float) (getWidth() / 2f + (longitude - mMap.getMapStatus().target.longitude) * scale());
	}

	private float screenY(double latitude) {
		return (float) (getHeight() / 2f - (latitude - mMap.getMapStatus().target.latitude) * scale());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap.getMapStatus().target == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		for (Marker marker : mMap.getMarkers()) {
			LatLng p = marker.getPosition();
			canvas.drawCircle(screenX(p.longitude), screenY(p.latitude), 6 * density, mMarkerPaint);
		}
		MyLocationData data = mMap.getMyLocationData();
		if (mMap.isMyLocationEnabled() && data != null) {
			canvas.drawCircle(screenX(data.longitude), screenY(data.latitude), 5 * density, mLocationPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mMap.getMapStatus().target != null) {
			Marker nearest = null;
			float best = TOUCH_SLOP_DP * getResources().getDisplayMetrics().density;
			for (Marker marker : mMap.getMarkers()) {
				LatLng p = marker.getPosition();
				float d = (float) Math.hypot(screenX(p.longitude) - event.getX(), screenY(p.latitude) - event.getY());
				if (d <= best) {
					best = d;
					nearest = marker;
				}
			}
			if (nearest != null) {
				mMap.performMarkerClick(nearest);
			}
		}
		return true;
	}
}
