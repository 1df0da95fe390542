/*
 * Shows stations as markers on a Baidu map together with the device's own location, and a popup
 * with a station's details. onCreate builds the map centred on the location stored in AccessInfo,
 * a search bar, the details dialog and the location client. onActivityResult stores a station
 * picked in StationMapListActivity before onResume runs; onResume starts location and reloads the
 * stations, and the station list replaces every marker and, if a station was picked, pans to it
 * and opens its dialog. onPause dismisses the dialog, stops location and forgets the pick, so a
 * pick applies to one resume only. The first location fix pans to the device unless a picked
 * station is pending.
 */
package com.garririx.ticketing.discover;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

import java.util.List;

import org.apache.log4j.Logger;

public class StationMapActivity extends BaseActivity 
implements BaiduMap.OnMarkerClickListener {

	/** 查询列表确定回传key */
	public static final String KEY_MAP_STATION_SELECTED = "StationMapActivity_map_station_selected";
	/** Marker跟地圖信息关联key */
	private static final String TAG_MARKER = "tag_marker";
	private final Logger mLogger = Logger.getLogger(StationMapActivity.class);
	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	/** 定位用 */
	private LocationClient mLocationClient;
	/** 第一次定位 */
	private boolean mIsFirstLocate = true;
	/** 定位监听 */
	private BDLocationListener mLocationListener;
	/**
	 * One icon shared by every station marker; created at the end of onCreate, before any onResume
	 * can load markers, and recycled in onDestroy.
	 */
	private BitmapDescriptor mMarkerBitmap = null;
	/** 地图Marker信息弹窗 */
	private MyDialog mDialog;
	/** mDialog的view */
	private View mInfoView;
	/**
	 * Text views inside mInfoView; both showDialog overloads refill them before showing mDialog,
	 * so one dialog instance serves every station.
	 */
	private Holder mHolder;
	private TicketManager mTicketManager;
	/** 查询列表点击的站点信息 */
	private RegionStation mSelectedStation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_station_map);

		initLeftButton();
		initTitle(R.string.online_station);
		
		
		// Both stored coordinates exactly 0.0 counts as no stored location and the map falls back
		// to latitude 30.67, longitude 104.06; any other pair, even one with a single zero, is
		// used as given.
		LatLng ll = null;
		// 设置默认地图进度
		if (AccessInfo.getInstance().getLat() == 0.0 && AccessInfo.getInstance().getLng() == 0.0) {
			ll = new LatLng(30.67, 104.06);
		} else {
			ll = new LatLng(AccessInfo.getInstance().getLat(), AccessInfo.getInstance().getLng());
		}
		
		mMapView = new MapView(this, new BaiduMapOptions()
				.mapStatus(new MapStatus.Builder().target(ll).build()));
		
		FrameLayout layoutContainer = (FrameLayout) findViewById(R.id.layout_container);
		layoutContainer.addView(mMapView);
		
		View layoutSearch = LayoutInflater.from(this).inflate(R.layout.layout_station_map_search, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Added after the map view, so the FrameLayout draws the search bar on top of the map.
		layoutContainer.addView(layoutSearch, layoutParams);
		// Clicks are handled by onClick, which dispatches on the view id.
		layoutSearch.setOnClickListener(this);
		
		mBaiduMap = mMapView.getMap();
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfiguration(
						MyLocationConfiguration.LocationMode.NORMAL, true, null));
		// 打开定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// The centre comes from the MapStatus given to the MapView; only the zoom level is set
		// here.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(Constants.BAIDU_MAP_DEFAULT_ZOOM_LEVEL);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.setOnMarkerClickListener(this);
		
		
		// Created here but only started in onResume through startLocation, where the listener is
		// also registered.
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
		
		
		mInfoView = getLayoutInflater().inflate(R.layout.dialog_station_map, null);
		mHolder = new Holder();
		mHolder.tvName = (TextView) mInfoView.findViewById(R.id.tv_name);
		mHolder.tvAddress = (TextView) mInfoView.findViewById(R.id.tv_address);
		mHolder.tvPhone = (TextView) mInfoView.findViewById(R.id.tv_phone);
		mHolder.tvBusinessTime = (TextView) mInfoView.findViewById(R.id.tv_business_time);
		mHolder.tvRunLine = (TextView) mInfoView.findViewById(R.id.tv_run_line);
		ImageView ivClose = (ImageView) mInfoView.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(this);
		mDialog = new MyDialog(this, mInfoView);
		
		mDialog.setContentView(mInfoView);
		
		mLocationListener = new MyLocationListener();
		mTicketManager = new TicketManager();
		
		mMarkerBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.map_tag1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android delivers this before onResume, so a station stored here is seen by onResume and
		// by the loadStationData call that follows.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.RESULT_CODE_SELECT_MAP_STATION:
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// A missing or null extra leaves mSelectedStation as it was.
					RegionStation rs = (RegionStation) data.getSerializableExtra(StationMapActivity.KEY_MAP_STATION_SELECTED);
					if (rs != null) {
						mSelectedStation = rs;
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			mDialog.dismiss();
			break;
		case R.id.layout_search:
			Intent intent = new Intent(this, StationMapListActivity.class);
			startActivityForResult(intent, Constants.RESULT_CODE_SELECT_MAP_STATION);
			break;
		case R.id.layout_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		if (mSelectedStation != null) {
			mIsFirstLocate = false;
		}
		// startLocation sets mIsFirstLocate back to true; the listener also checks
		// mSelectedStation, so a pending pick still keeps the map from jumping to the device.
		startLocation();
		mLocationClient.registerLocationListener(mLocationListener);
		loadData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mMapView.onPause();
		stopLocation();
		// Clearing the pick here means the next resume centres on the device again unless a new
		// station comes back from the list screen.
		mSelectedStation = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mMarkerBitmap.recycle();
	}
	
	private void loadData() {
		// The result of this request is not used; its completion only starts loadStationData, so
		// the station list is fetched after it.
		mTicketManager.getOriginRegionStationCityList(new HandleDataAbsListener<ResultTemplate<List<RegionStation>>>() {
			@Override
			public void onHandleFinish(ResultTemplate<List<RegionStation>> result) {
				loadStationData();
			}
		});
	}
	
	private void loadStationData() {
		mTicketManager.getRegionStationList(new HandleDataAbsListener<List<RegionStation>>() {
			@Override
			public void onHandleFinish(List<RegionStation> list) {
				if (list != null) {
					// clear removes every overlay from earlier loads, so each resume draws each
					// marker once; a null list keeps the old markers.
					mBaiduMap.clear();
					for (RegionStation rs : list) {
						addMarker(rs);
					}
					
					if (mSelectedStation != null) {
						try {
							String latLngStr = mSelectedStation.station_latitude_longitude;
							if (latLngStr != null) {
								// The string holds longitude first, then latitude: "104.1,30.6"
								// gives lng 104.1 and lat 30.6. Any other piece count skips the
								// pan but still shows the dialog; a parse error jumps to the catch
								// and skips the dialog too.
								String[] latLngArr = latLngStr.split(",");
								if (latLngArr.length == 2) {
									double lng = Double.parseDouble(latLngArr[0]);
									double lat = Double.parseDouble(latLngArr[1]);
									LatLng ll = new LatLng(lat, lng);
									MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
									mBaiduMap.animateMapStatus(u);
									
									mLogger.debug(ll);
								}
							}
							showDialog(mSelectedStation);
						} catch (Exception e) {
							mLogger.error(e.getMessage(), e);
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// The extra info is the Bundle addMarker attached, holding the station under TAG_MARKER.
		RegionStation rs = (RegionStation) marker.getExtraInfo().get(TAG_MARKER);
		showDialog(rs, marker);
		return false;
	}
	
	/**
	 * Used for a station picked in the list screen; the caller has already panned to it, so this
	 * overload only fills and shows the dialog.
	 */
	private void showDialog(RegionStation rs) {
		mHolder.tvName.setText(rs.name);
		mHolder.tvAddress.setText(rs.station_address);
		mHolder.tvPhone.setText(rs.station_tel);
		mHolder.tvBusinessTime.setText(rs.working_time);
		mHolder.tvRunLine.setText(rs.station_bus_way);
		mDialog.show();
		mLogger.debug("mDialog.show()");
	}
	
	/**
	 * Used for a tapped marker; it also centres the map on the marker's position before showing
	 * the dialog.
	 */
	private void showDialog(RegionStation rs, Marker marker) {
		mHolder.tvName.setText(rs.name);
		mHolder.tvAddress.setText(rs.station_address);
		mHolder.tvPhone.setText(rs.station_tel);
		mHolder.tvBusinessTime.setText(rs.working_time);
		mHolder.tvRunLine.setText(rs.station_bus_way);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(marker.getPosition());
		mBaiduMap.animateMapStatus(u);
		mDialog.show();
	}

	/**
	 * Parses the same "longitude,latitude" string as loadStationData; a bad entry is logged and
	 * skipped here, so one faulty station does not stop the loop over the others.
	 */
	private void addMarker(RegionStation rs) {
		try {
			String latLngStr = rs.station_latitude_longitude;
			if (latLngStr != null) {
				String[] latLngArr = latLngStr.split(",");
				if (latLngArr.length == 2) {
					double lng = Double.parseDouble(latLngArr[0]);
					double lat = Double.parseDouble(latLngArr[1]);
					// 定义Maker坐标点
					LatLng point = new LatLng(lat, lng);

					// 构建MarkerOption，用于在地图上添加Marker
					OverlayOptions option = new MarkerOptions().position(point)
							.icon(mMarkerBitmap).zIndex(-9);
					// Storing the station on the marker lets onMarkerClick show it without
					// searching the list.
					Bundle bundle = new Bundle();
					bundle.putSerializable(TAG_MARKER, rs);
					// 在地图上添加Marker，并显示
					Marker marker = (Marker) mBaiduMap.addOverlay(option);
					marker.setExtraInfo(bundle);
				}
			}
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);
		}
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// The direction is always the constant 100, not a value taken from the location.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);

				// 是否是第一次定位
				if (mIsFirstLocate && mSelectedStation == null) {
					// 取消监听函数
					mLocationClient.unRegisterLocationListener(mLocationListener);
					// Once the listener removes itself, later fixes no longer move the location
					// dot until the next onResume registers it again; while a picked station is
					// pending it stays registered and keeps updating the dot.
					mIsFirstLocate = false;
					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
				}
			}
		}
	}

	/**
	 * 启动定位
	 */
	public void startLocation() {
		// Reset on every start, so each resume pans once to the first fix unless a station is
		// pending.
		mIsFirstLocate = true;
		// The null and isStarted checks make repeated calls harmless; stopLocation uses the same
		// guard.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	/**
	 * 结束定位
	 */
	public void stopLocation() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	class Holder {
		TextView tvName;
		TextView tvAddress;
		TextView tvPhone;
		TextView tvBusinessTime;
		TextView tvRunLine;
	}

	/**
	 * Dialog styled with R.style.MyDialog whose content is the station info view passed in.
	 */
	class MyDialog extends Dialog {

		public MyDialog(Context context, View v) {
			super(context, R.style.MyDialog);
			setContentView(v);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

	}
}
