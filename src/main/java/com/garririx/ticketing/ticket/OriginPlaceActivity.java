/*
 * Lets the user pick an origin station and returns it to the caller. Each time the screen resumes,
 * loadData fetches the search history and the full station list; the list is sorted into
 * mSearchSource, and typing in the search field filters it into mSearchResultList for the city
 * list. A tap on the search bar instead hands a copy of mSearchSource to PlaceSearchActivity,
 * whose pick comes back through onActivityResult. Every selection path ends in backResult, which
 * returns the station and finishes. A floating letter label for the SideBar is added to the window
 * in onCreate and removed in onDestroy.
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

public class OriginPlaceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra key under which backResult puts the chosen RegionStation in the result intent.
     */
    public final static String KEY_SELECT_ORIGIN_PLACE = "select_origin_place";
    private SideBar mSideBar;
    private TextView mTvDialog;
    private RegionStationAdapter mRegionStationAdapter;
    private List<RegionStation> mSearchSource;//原始数据
    private List<RegionStation> mSearchResultList;//过滤后的数据
    private EditText mEtSearch;
    private TicketManager mTicketManager;
    private View mLayoutSearchHistory, mLayoutAllCity;
    private ListView mLvHistory;
    private TicketSearchHistoryListAdapter mSearchHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origin_place);
        initLeftButton();
        initTitle(R.string.select_origin_place);
        initLoading(this);
        // The search bar container takes focus here and is clickable; its click opens
        // PlaceSearchActivity in onClick.
        View layoutSearch = findViewById(R.id.layout_search);
        layoutSearch.setOnClickListener(this);
        layoutSearch.requestFocus();
        layoutSearch.setFocusableInTouchMode(true);
        layoutSearch.requestFocusFromTouch();

        ImageView ivClean = (ImageView) findViewById(R.id.iv_clean);
        ivClean.setOnClickListener(this);

        mSideBar = (SideBar) findViewById(R.id.sidebar);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The label is inflated with no parent and attached straight to the window as a
        // non-touchable, non-focusable overlay, so it floats above the lists without taking input;
        // SideBar then drives it through setTextView.
        mTvDialog = (TextView) inflater.inflate(R.layout.list_position, null);
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mTvDialog.setVisibility(View.INVISIBLE);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(mTvDialog, lp);
        mSideBar.setTextView(mTvDialog);
        mLayoutAllCity = findViewById(R.id.layout_all_city);
        //初始化历史搜索
        mLayoutSearchHistory = findViewById(R.id.layout_history_search);
        mLvHistory = (ListView) findViewById(R.id.lv_history);
        mLvHistory.setOnItemClickListener(this);
        mSearchHistoryAdapter = new TicketSearchHistoryListAdapter(this, 0);
        mLvHistory.setAdapter(mSearchHistoryAdapter);

        ListView lvCity = (ListView) findViewById(R.id.lv_place);
        lvCity.setOnItemClickListener(this);
        mRegionStationAdapter = new RegionStationAdapter(this);
        lvCity.setAdapter(mRegionStationAdapter);

        final ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        // The side bar stays hidden until loadData(List) has set its top offset and made it
        // visible.
        mSideBar.setScrollView(sv, lvCity);
        mSideBar.setVisibility(View.INVISIBLE);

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
                // Every edit reruns search over the stations already loaded into mSearchSource.
                search(s.toString());
            }
        });

        // Both lists start empty here and are refilled by loadData on each resume.
        mTicketManager = new TicketManager();
        mSearchSource = new ArrayList<>();
        mSearchResultList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means history and stations are fetched again whenever the
        // screen returns to the foreground, not only on first creation.
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (mTvDialog != null) {
            windowManager.removeView(mTvDialog);
        }
    }

    private void loadData() {
        // Both lists are cleared before the fetch, and the search field stays disabled until the
        // station list arrives, so no search runs against a half-filled source.
        mSearchSource.clear();
        mSearchResultList.clear();
        mEtSearch.setEnabled(false);
        showProgress();
        final TicketManager manager = new TicketManager();

        mTicketManager.getTicketSearchHistoryList(Integer.MAX_VALUE, new HandleDataAbsListener<List<TicketSearchHistory>>() {
                    @Override
                    public void onHandleFinish(List<TicketSearchHistory> list) {
                        super.onHandleFinish(list);
                        // A result that arrives while the activity is paused is dropped; the next
                        // onResume fetches it again.
                        if (mIsPause) {
                            return;
                        }
                        if (list != null && list.size() > 0) {
                            // History is de-duplicated by originPlace: a LinkedHashMap keeps each
                            // key at its first position, but later entries replace the value. For
                            // example, entries A(1), B, A(2) become A(2), B.
                            Map<String, TicketSearchHistory> dataMap = new LinkedHashMap<>();
                            for (TicketSearchHistory history : list) {
                                dataMap.put(history.originPlace, history);
                            }
                            mLayoutSearchHistory.setVisibility(View.VISIBLE);
                            mSearchHistoryAdapter.setData(new ArrayList<>(dataMap.values()));
                        } else {
                            mLayoutSearchHistory.setVisibility(View.GONE);
                        }
                    }
                }
        );

        manager.getOriginRegionStationCityList(new HandleDataAbsListener<ResultTemplate<List<RegionStation>>>() {
            @Override
            public void onHandleFinish(ResultTemplate<List<RegionStation>> listResultTemplate) {
                hideProgress();
                // On success a null result still leads to an empty sorted list and an enabled
                // search field. On failure the source is cleared, onCommonError handles the error,
                // and the search field stays disabled.
                if (listResultTemplate.isSuccess) {
                    if (listResultTemplate.result != null) {
                        mSearchSource.addAll(listResultTemplate.result);
                    }
                    loadData(mSearchSource);
                    mEtSearch.setEnabled(true);
                } else {
                    mSearchSource.clear();
                    onCommonError(listResultTemplate);
                }
            }
        });
    }

    /**
     * Sorts the given list in place by pinyinFirstChar, so mSearchSource itself is reordered.
     * Collections.sort is stable, so stations with the same first letter keep their server order.
     */
    private void loadData(List<RegionStation> result) {
        if (result == null)
            return;

        Collections.sort(result, new Comparator<RegionStation>() {
            @Override
            public int compare(RegionStation t1, RegionStation t2) {
                return t1.pinyinFirstChar.compareTo(t2.pinyinFirstChar);
            }
        });
        mRegionStationAdapter.setData(result);
        // The side bar's top offset is set to the all-city block height plus the history list's
        // bottom plus 1, and only then is the bar shown. The 2000 ms delay lets the views lay out
        // first, since getHeight and getBottom are 0 before layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSideBar.setTopHeight(mLayoutAllCity.getHeight() + mLvHistory.getBottom() + 1);
                mSideBar.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    /**
     * A non-empty key hides the history block. Each station's code is uppercased and split on
     * commas, and the station is added once, at its first matching part, if that part starts with
     * the raw key, starts with the key's uppercase pinyin, or has its own pinyin starting with the
     * key's pinyin. For example, code ab,cd gives parts AB and CD, and the loop breaks after the
     * first hit.
     */
    private void search(String key) {
        mSearchResultList.clear();
        if (!TextUtils.isEmpty(key)) {
            mLayoutSearchHistory.setVisibility(View.GONE);
            String keyPinYin = StringUtils.getPinyinUpper(key);
            for (RegionStation rs : mSearchSource) {
                String[] nameArr = rs.code.toUpperCase().split(",");
                for (String name : nameArr) {
                    if (name.startsWith(key) || name.startsWith(keyPinYin)
                            || StringUtils.getPinyinUpper(name).startsWith(keyPinYin)) {
                        mSearchResultList.add(rs);
                        break;
                    }
                }
            }
            mRegionStationAdapter.setData(mSearchResultList);
        } else {
            // An empty key restores the full list and shows the history block again if the history
            // adapter holds any entries.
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
                mEtSearch.setText("");
                break;
            case R.id.layout_left:
                finish();
                break;
            case R.id.layout_search:
                // A new ArrayList copy of the loaded stations goes as a Serializable extra; the
                // pick returns through onActivityResult under the same request code.
                startActivityForResult(new Intent(this, PlaceSearchActivity.class)
                        .putExtra(PlaceSearchActivity.KEY_REGION_STATION_LIST, new ArrayList<>(mSearchSource)), Constants.RESULT_CODE_SELECT_PLACE_BY_ACT);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener and are told apart by view id. A history entry stores
        // only an origin code, so the full RegionStation is fetched first, and the result is
        // dropped if the activity is paused by then.
        if (parent.getId() == R.id.lv_place) {
            backResult(mRegionStationAdapter.getItem(position));
        } else if (parent.getId() == R.id.lv_history) {
            TicketSearchHistory history = mSearchHistoryAdapter.getItem(position);
            mTicketManager.getRegionStation(history.originCode, new HandleDataAbsListener<RegionStation>() {
                @Override
                public void onHandleFinish(RegionStation rs) {
                    if (mIsPause)
                        return;
                    backResult(rs);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PlaceSearchActivity answers with RESULT_OK and the station under
        // KEY_REGION_STATION_SELECTED.
        if (resultCode == RESULT_OK && requestCode == Constants.RESULT_CODE_SELECT_PLACE_BY_ACT) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                RegionStation rs = (RegionStation) data.getSerializableExtra(PlaceSearchActivity.KEY_REGION_STATION_SELECTED);
                backResult(rs);
            }
        }
    }

    /**
     * Reuses the launching intent as the result data and reports
     * Constants.RESULT_CODE_SELECT_ORIGIN_PLACE rather than RESULT_OK, so the caller must check
     * for that code.
     */
    private void backResult(RegionStation rs) {
        Intent i = getIntent();
        i.putExtra(KEY_SELECT_ORIGIN_PLACE, rs);
        setResult(Constants.RESULT_CODE_SELECT_ORIGIN_PLACE, i);
        finish();
    }
}
