/*
 * Lets the user find a station by typing and returns the chosen one to the caller. onCreate wires
 * the list, the clear button and a text watcher, then loadData fetches every station through
 * TicketManager into mSearchSource while the search box is disabled. Each text change runs search,
 * which filters mSearchSource into mSearchResultList and hands that to the adapter; an empty query
 * shows all stations. A tap puts the station into the launching Intent under
 * StationMapActivity.KEY_MAP_STATION_SELECTED, sets RESULT_OK and finishes.
 */
package com.garririx.ticketing.discover;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.discover.adapter.MapStationListAdapter;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;

import java.util.ArrayList;
import java.util.List;

public class StationMapListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private List<RegionStation> mSearchSource;
	private MapStationListAdapter mAdapter;
	private List<RegionStation> mSearchResultList;
	private View mLayoutNoData;
	private EditText mEtSearch;
	private TicketManager mTicketManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_station_map_list);

		initLeftButton();
		initTitle(R.string.station_search);
		initLoading(this);

		View layoutSearch = findViewById(R.id.layout_search);
		layoutSearch.setOnClickListener(this);
		// ensure EditText doesn't trigger on start
		layoutSearch.requestFocus();
		layoutSearch.setFocusableInTouchMode(true);
		layoutSearch.requestFocusFromTouch();
		// end

		ImageView ivClean = (ImageView) findViewById(R.id.iv_clean);
		ivClean.setOnClickListener(this);

		mSearchSource = new ArrayList<RegionStation>();
		mSearchResultList = new ArrayList<RegionStation>();

		ListView lvStation = (ListView) findViewById(R.id.lv_station);
		lvStation.setOnItemClickListener(this);

		mAdapter = new MapStationListAdapter(this);
		lvStation.setAdapter(mAdapter);

		mLayoutNoData = findViewById(R.id.layout_no_data);

		mTicketManager = new TicketManager();

		mEtSearch = (EditText) findViewById(R.id.et_search);
		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});

		mSearchSource = new ArrayList<RegionStation>();
		mSearchResultList = new ArrayList<RegionStation>();

		loadData();

	}

	private void loadData() {
		mSearchSource.clear();
		mSearchResultList.clear();
		// Disabled until the data arrives, so search never runs on a partly filled source; a null
		// list keeps it disabled and shows the no-data layout instead.
		mEtSearch.setEnabled(false);
		showProgress();
		mTicketManager.getRegionStationList(new HandleDataAbsListener<List<RegionStation>>() {
			@Override
			public void onHandleFinish(List<RegionStation> list) {
				hideProgress();
				if (list != null) {
					mSearchSource.addAll(list);
					// The adapter shows the whole source until the first text change replaces its
					// data with mSearchResultList.
					mAdapter.setData(mSearchSource);
					mEtSearch.setEnabled(true);
				} else {
					mSearchSource.clear();
					mLayoutNoData.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clean:
			hideInputMethod();
			// Setting empty text fires afterTextChanged, so search("") puts the full station list
			// back.
			mEtSearch.setText("");
			break;
		case R.id.layout_left:
			finish();
			break;
		default:
			break;
		}
	}

	private void search(String key) {
		mSearchResultList.clear();
		if (!TextUtils.isEmpty(key)) {
			// A station matches when any comma-separated part of its upper-cased code starts with
			// the raw key or its pinyin, or that part's own pinyin starts with the key's pinyin.
			// For code "ab,cd" and key "C", the parts are "AB" and "CD", and "CD" starts with "C",
			// so the station is added; the break stops at the first matching part, so each station
			// is added at most once.
			String keyPinYin = StringUtils.getPinyinUpper(key);
			for (RegionStation rs : mSearchSource) {
				String[] nameArr = rs.code.toUpperCase().split(",");
				for (String name : nameArr) {
					if (name.startsWith(key) || name.startsWith(keyPinYin)) {
						mSearchResultList.add(rs);
						break;
					} else {
						String namePinYin = StringUtils.getPinyinUpper(name);
						if (namePinYin.startsWith(keyPinYin)) {
							mSearchResultList.add(rs);
							break;
						}
					}
				}
			}

		} else {
			mSearchResultList.addAll(mSearchSource);
		}
		mAdapter.setData(mSearchResultList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		backResult(mAdapter.getItem(position));
	}

	private void backResult(RegionStation rs) {
		// The launching Intent carries the result; StationMapActivity reads the extra only when
		// the result code is RESULT_OK.
		Intent intent = getIntent();
		intent.putExtra(StationMapActivity.KEY_MAP_STATION_SELECTED, rs);
		setResult(RESULT_OK, intent);
		finish();

	}

}
