/*
 * Search screen that filters a station list given by the caller and returns the station the user
 * taps. The list arrives as a Serializable extra and is copied into mSource in onResume. Each text
 * change rebuilds mResultList, which backs the adapter. A tap returns the station at that position
 * with RESULT_OK under KEY_REGION_STATION_SELECTED.
 */
package com.garririx.ticketing.ticket;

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

public class PlaceSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public final static String KEY_REGION_STATION_LIST = "region_station_list";
    public final static String KEY_REGION_STATION_SELECTED = "region_station_selected";
    private PlaceSearchAdapter mAdapter;
    private EditText mEtSearch;
    /**
     * mResultList is passed to the adapter and indexed in onItemClick, so list positions map
     * straight onto it.
     */
    private List<RegionStation> mSource, mResultList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origin_place_search);
        findViewById(R.id.layout_cancel).setOnClickListener(this);
        findViewById(R.id.iv_clean).setOnClickListener(this);
        mSource = new ArrayList<>();
        mResultList = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.lv);
        mAdapter = new PlaceSearchAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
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
        mResultList.clear();
        mSource.clear();
        // The current query is rerun after the reload, so the list matches whatever text is
        // already in the field.
        List<RegionStation> rsList = (List<RegionStation>) getIntent().getSerializableExtra(KEY_REGION_STATION_LIST);
        if (rsList != null && rsList.size() > 0) {
            mSource.addAll(rsList);
        }
        search(mEtSearch.getText().toString());
    }

    class Holder {
        TextView tvPlace;
    }

    /**
     * The key is converted to uppercase pinyin and matched as a substring of the whole uppercased
     * code, commas included. For example, if the converted key is CD, a station with code ab,cd
     * matches because AB,CD contains CD. An empty key leaves the list empty rather than showing
     * every station.
     */
    private void search(String key) {
        mResultList.clear();
        if (!TextUtils.isEmpty(key)) {
            key = StringUtils.getPinyinUpper(key);
            for (RegionStation rs : mSource) {
                if (rs.code.toUpperCase().contains(key)) {
                    mResultList.add(rs);
                }
            }
        }
        mAdapter.setData(mResultList);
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
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RegionStation rs = mResultList.get(position);
        // Reuses the incoming intent, which still holds the station list extra, as the result
        // data.
        Intent intent = getIntent();
        intent.putExtra(KEY_REGION_STATION_SELECTED, rs);
        setResult(RESULT_OK, intent);
        finish();
    }
}
