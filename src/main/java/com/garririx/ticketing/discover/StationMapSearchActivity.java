/*
 * Filters a station list handed over by the caller and returns the chosen station. onResume
 * reloads mSource from the KEY_MAP_STATION_LIST extra each time; typing runs search, which keeps
 * stations whose upper-cased code contains the pinyin of the query, and an empty query gives an
 * empty list. A tap returns the station under StationMapActivity.KEY_MAP_STATION_SELECTED with
 * RESULT_OK.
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
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.ticket.adapter.PlaceSearchAdapter;

import java.util.ArrayList;
import java.util.List;

public class StationMapSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String KEY_MAP_STATION_LIST = "StationMapSearchActivity_map_station_list";
	private List<RegionStation> mSource;
	private PlaceSearchAdapter mAdapter;
	private List<RegionStation> mResultList;
	private EditText mEtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_station_search);

		findViewById(R.id.layout_cancel).setOnClickListener(this);
		findViewById(R.id.iv_clean).setOnClickListener(this);

		mSource = new ArrayList<RegionStation>();
		mResultList = new ArrayList<RegionStation>();

		ListView listView = (ListView) findViewById(R.id.lv);
		mAdapter = new PlaceSearchAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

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
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both lists are cleared before refilling, so repeated resumes don't duplicate stations; a
		// missing or empty extra leaves the source empty and every search finds nothing.
		mResultList.clear();
		mSource.clear();
		@SuppressWarnings("unchecked")
		List<RegionStation> rsList = (List<RegionStation>) getIntent().getSerializableExtra(KEY_MAP_STATION_LIST);
		if (rsList != null && rsList.size() > 0) {
			mSource.addAll(rsList);
		}
	}

	private void search(String key) {
		mResultList.clear();
		if (!TextUtils.isEmpty(key)) {
			String pinyinUpper = StringUtils.getPinyinUpper(key);
			for (RegionStation rs : mSource) {
				// A match can sit anywhere in the code: code "xyz" becomes "XYZ", which contains a
				// query pinyin of "YZ". No matching on the raw key is done here.
				if (rs.code.toUpperCase().contains(pinyinUpper)) {
					mResultList.add(rs);
				}
			}
		}

		// An empty query leaves mResultList empty, so the list shows nothing until something is
		// typed.
		mAdapter.setData(mResultList);
	}

	class Holder {
		TextView tvPlace;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clean:
			mEtSearch.setText("");
			break;
		case R.id.layout_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mResultList is the list last handed to the adapter, so the tapped position selects the
		// same station shown in that row.
		RegionStation rs = mResultList.get(position);
		Intent intent = getIntent();
		intent.putExtra(StationMapActivity.KEY_MAP_STATION_SELECTED, rs);
		setResult(RESULT_OK, intent);
		finish();
	}
}
