/*
 * Lets the user choose a destination station reachable from an origin station passed in under
 * KEY_ORIGIN_PLACE, and returns it to the caller. Each onResume runs two asynchronous loads. One
 * fetches the recent destination searches, deduplicated by place. The other fetches the stations
 * served from the origin, sorted by pinyin initial and shown beside a letter side bar. Typing
 * filters the station list by Chinese name, pinyin or initials, and a pick from the list, from the
 * history or from PlaceSearchActivity ends in backResult.
 */
package com.garririx.ticketing.ticket;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.SideBar;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.model.TicketSearchHistory;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.ticket.adapter.RegionStationAdapter;
import com.garririx.ticketing.ticket.adapter.TicketSearchHistoryListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DestPlaceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String KEY_ORIGIN_PLACE = "DestPlaceActivity_orgin_place";

    public static final String KEY_SELECT_DEST_PLACE = "DestPlaceActivity_select_dest_place";

    private SideBar mSideBar; // 字母索引

    /**
     * Floating letter bubble shown by the side bar. It is added to the window in onCreate and
     * removed in onDestroy.
     */
    private TextView mTvDialog;

    private ListView mLvHistory;

    /**
     * Loads the history and looks up a history entry's station. The station list itself is loaded
     * through a separate manager.
     */
    private TicketManager mTicketManager;

    private View mLayoutSearchHistory; // 历史搜索布局

    private TicketSearchHistoryListAdapter mSearchHistoryAdapter;

    private View mLayoutAllCity;

    private RegionStationAdapter mRegionStationAdapter;

    /**
     * Stations served from the origin, filled by loadData and sorted in place.
     */
    private List<RegionStation> mSearchSource; // 搜索源RegionStation

    /**
     * Reused by every search, and it is the list the adapter shows after a non-empty search.
     */
    private List<RegionStation> mSearchResultList; // 搜索结果RegionStation

    private RegionStation mOriginRS; // 始发点

    private EditText mEtSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_origin_place);
        initLeftButton();
        initTitle(R.string.select_dest_place);
        initLoading(this);

        // 搜索事件
        View layoutSearch = findViewById(R.id.layout_search);
        layoutSearch.setOnClickListener(this);
        // Focus goes to the search row, which opens PlaceSearchActivity when clicked.
        layoutSearch.requestFocus();
        layoutSearch.setFocusableInTouchMode(true);
        layoutSearch.requestFocusFromTouch();
        ImageView ivClean = (ImageView) findViewById(R.id.iv_clean);
        ivClean.setOnClickListener(this);

        // 右侧字母索引
        mSideBar = (SideBar) findViewById(R.id.sidebar);
        mTvDialog = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mTvDialog.setVisibility(View.INVISIBLE);
        // The bubble lives in its own window that can take neither focus nor touches, so it never
        // blocks the list beneath it, and it starts out invisible.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(mTvDialog, lp);
        mSideBar.setTextView(mTvDialog);
        mLayoutAllCity = findViewById(R.id.layout_all_city);

        // 历史搜索
        mLayoutSearchHistory = findViewById(R.id.layout_history_search);
        mLvHistory = (ListView) findViewById(R.id.lv_history);
        mLvHistory.setOnItemClickListener(this);
        mSearchHistoryAdapter = new TicketSearchHistoryListAdapter(this, 1);
        mLvHistory.setAdapter(mSearchHistoryAdapter);

        ListView lvCity = (ListView) findViewById(R.id.lv_place);
        lvCity.setOnItemClickListener(this);
        mRegionStationAdapter = new RegionStationAdapter(this);
        lvCity.setAdapter(mRegionStationAdapter);
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        mSideBar.setScrollView(sv, lvCity);
        // The side bar stays hidden until loadData(List) sets where it starts.
        mSideBar.setVisibility(View.INVISIBLE);

        mOriginRS = (RegionStation) getIntent().getSerializableExtra(KEY_ORIGIN_PLACE);
        // Without an origin, the activity shows a hint and finishes. The search listener, the
        // manager and both lists are created only on the other branch, and an activity finished
        // inside onCreate does not reach onResume.
        if (mOriginRS == null) {
            UIUtils.showToast(this, R.string.pls_input_orgin_station);
            finish();
        } else {
            // 搜索监听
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
                    // Each edit reruns search on the full text, including the empty string left
                    // after clearing.
                    search(s.toString());
                }
            });
            mTicketManager = new TicketManager();
            mSearchSource = new ArrayList<RegionStation>();
            mSearchResultList = new ArrayList<RegionStation>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are reloaded on every resume.
        hideInputMethod(); // 隐藏输入法
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (mTvDialog != null) {
            // The bubble is removed here because it was added straight to the WindowManager,
            // outside this activity's view tree.
            windowManager.removeView(mTvDialog);
        }
    }

    private void loadData() {
        // Both lists are cleared first so that a reload does not duplicate stations. Search input
        // then stays disabled until one of the two callbacks below enables it again.
        mSearchSource.clear();
        mSearchResultList.clear();
        // 历史搜索
        mEtSearch.setEnabled(false);
        showProgress();
        // The station request below uses this local manager, while the history request uses the
        // field.
        final TicketManager manager = new TicketManager();
        // Asks for at most PLACE_SEARCH_HISTORY_SELECT_SHOW_LIMIT entries. A null or empty result
        // hides the history section.
        mTicketManager.getTicketSearchHistoryList(Constants.PLACE_SEARCH_HISTORY_SELECT_SHOW_LIMIT,
                new HandleDataAbsListener<List<TicketSearchHistory>>() {

                    @Override
                    public void onHandleFinish(List<TicketSearchHistory> list) {
                        super.onHandleFinish(list);
                        if (mIsPause) {
                            return;
                        }
                        mEtSearch.setEnabled(true);
                        if (list != null && list.size() > 0) {
                            // Keyed by destPlace, so entries with the same destPlace collapse to
                            // the last one, at the place of the first in the returned order.
                            Map<String, TicketSearchHistory> dataMap = new LinkedHashMap<String, TicketSearchHistory>();
                            for (TicketSearchHistory history : list) {
                                dataMap.put(history.destPlace, history);
                            }
                            mLayoutSearchHistory.setVisibility(View.VISIBLE);
                            mSearchHistoryAdapter.setData(new ArrayList<TicketSearchHistory>(dataMap.values()));
                        } else {
                            mLayoutSearchHistory.setVisibility(View.GONE);
                        }
                    }

                });

        // 获取始发点停靠站点
        manager.getDestRegionStation(new HandleDataAbsListener<ResultTemplate<List<RegionStation>>>() {
            @Override
            public void onHandleFinish(ResultTemplate<List<RegionStation>> template) {
                // A paused activity ignores the result, and returning here also leaves the
                // progress indicator showing.
                if (mIsPause) {
                    return;
                }
                // The progress indicator is hidden when this station request finishes, whether or
                // not the history request has finished.
                hideProgress();
                if (template.isSuccess) {
                    mEtSearch.setEnabled(true);
                    if (template.result != null) {
                        mSearchSource.addAll(template.result);
                    }
                    loadData(mSearchSource);
                    // Text typed before the stations arrived is applied to the freshly loaded
                    // list.
                    if (mEtSearch.length() > 0) {
                        // 已输入的关键字
                        search(mEtSearch.getText().toString());
                    }
                } else {
                    onCommonError(template);
                }
            }
        }, mOriginRS.id);
    }

    /**
     * Sorts the given list in place by pinyinFirstChar, so mSearchSource itself is reordered, and
     * hands that same list to the adapter. A null list changes nothing.
     */
    private void loadData(List<RegionStation> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<RegionStation>() {
                @Override
                public int compare(RegionStation rs1, RegionStation rs2) {
                    return rs1.pinyinFirstChar.compareTo(rs2.pinyinFirstChar);
                }
            });
            mRegionStationAdapter.setData(list);
            // 设置右侧快速索引栏高度
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsPause) {
                        mSideBar.setTopHeight(mLayoutAllCity.getHeight() + mLvHistory.getBottom() + 1);
                        mSideBar.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    /**
     * 搜索汉字、拼音、首字母关键字
     */
    private void search(String key) {
        // Each call starts from an empty result list.
        mSearchResultList.clear();
        if (!TextUtils.isEmpty(key)) {
            mLayoutSearchHistory.setVisibility(View.GONE); // 折叠历史搜索
            // A station matches when any comma-separated entry of its upper-cased code starts with
            // the key as typed, starts with the key's pinyin, or has its own pinyin starting with
            // the key's pinyin. For a code AB,ABC and the key AB, the first entry matches and the
            // break stops further checks, so each station is added at most once.
            String key_pinyin = StringUtils.getPinyinUpper(key); // 拼音
            // 搜索汉语、拼音、首字母
            for (RegionStation rs : mSearchSource) {
                String[] nameArr = rs.code.toUpperCase().split(",");
                for (String name : nameArr) {
                    if (name.startsWith(key) || name.startsWith(key_pinyin)
                            || StringUtils.getPinyinUpper(name).startsWith(key_pinyin)) {
                        mSearchResultList.add(rs);
                        break;
                    }
                }
            }
            mRegionStationAdapter.setData(mSearchResultList);
        } else { // 搜索文字为空
            // An empty key restores the full station list and shows the history section again when
            // it has entries.
            mSearchResultList.addAll(mSearchSource);
            mSearchHistoryAdapter.notifyDataSetChanged();
            mRegionStationAdapter.setData(mSearchResultList);
            if (mSearchHistoryAdapter != null && mSearchHistoryAdapter.getDataList().size() > 0) {
                mLayoutSearchHistory.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clean:
                hideInputMethod();
                // Clearing the text fires afterTextChanged, which runs search with an empty key.
                mEtSearch.setText("");
                break;
            case R.id.layout_left:
                finish();
                break;
            case R.id.layout_search:
                // PlaceSearchActivity receives a copy of the loaded stations, which is empty if
                // they have not arrived yet.
                startActivityForResult(new Intent(this, PlaceSearchActivity.class)
                        .putExtra(PlaceSearchActivity.KEY_REGION_STATION_LIST, new ArrayList<>(mSearchSource)), Constants.RESULT_CODE_SELECT_PLACE_BY_ACT);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A station row returns at once. A history row first looks up its station by destCode
        // asynchronously and returns whatever that lookup gives.
        if (parent.getId() == R.id.lv_place) {
            backResult(mRegionStationAdapter.getItem(position));
        } else if (parent.getId() == R.id.lv_history) {
            TicketSearchHistory history = mSearchHistoryAdapter.getItem(position);
            mTicketManager.getRegionStation(history.destCode, new HandleDataAbsListener<RegionStation>() {
                @Override
                public void onHandleFinish(RegionStation rs) {
                    backResult(rs);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the PlaceSearchActivity request is handled, and its station
        // comes back under region_station_selected.
        if (resultCode == RESULT_OK && requestCode == Constants.RESULT_CODE_SELECT_PLACE_BY_ACT) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                RegionStation rs = (RegionStation) data.getSerializableExtra("region_station_selected");
                backResult(rs);
            }
        }
    }

    private void backResult(RegionStation rs) {
        // The picked station goes on the launching intent with RESULT_CODE_SELECT_DEST_PLACE as
        // the result code rather than RESULT_OK, and then the activity closes.
        Intent intent = getIntent();
        intent.putExtra(KEY_SELECT_DEST_PLACE, rs);
        setResult(Constants.RESULT_CODE_SELECT_DEST_PLACE, intent);
        finish();
    }
}
