/*
 * Lets the user pick an origin, a destination and a travel date, then opens BusRunActivity with
 * those three choices as extras. Picker activities are started for result from the host activity.
 * Their choices come back as mUICallback fragment args, which onResume reads each time the
 * fragment returns. The selected date and stations live in fields shared by onResume, the click
 * handlers and the async TicketManager callbacks. Those callbacks also refresh the recent-search
 * list in mLayoutHistory. A search by a logged-in user is saved to history before navigating, and
 * tapping a history row refills both stations asynchronously.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.model.TicketSearchHistory;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.ticket.adapter.TicketSearchHistoryAdapter;

import java.util.Date;
import java.util.List;

/**
 * 车票购买
 *
 */
public class TicketBuyFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final int FRAGMENT_INDEX = 0;

    private EditText mEtOriginPlace;
    private EditText mEtDestPlace;
    private EditText mEtCalendar;
    /**
     * Travel day. onResume takes it from the calendar picker's arg, or else defaults it to today's
     * short date.
     */
    private Date mSelectedDate;
    /**
     * Stations behind the origin and destination text. The text fields alone do not count as a
     * selection, because the destination and search checks also require these fields.
     */
    private RegionStation mSelectedOriginRS;
    private RegionStation mSelectedDestRS;
    /**
     * Container for the history list. It is shown only when loadData receives at least one entry.
     */
    private View mLayoutHistory;

    private TicketSearchHistoryAdapter mSearchHistoryAdapter;
    private TicketManager mTicketManager = new TicketManager();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_buy, container, false);
        disableLeftButton(v);
        initTitle(v, R.string.ticket_buy);

        mEtOriginPlace = (EditText) v.findViewById(R.id.et_origin_place);
        mEtDestPlace = (EditText) v.findViewById(R.id.et_dest_place);
        mEtCalendar = (EditText) v.findViewById(R.id.et_calendar);

        View layoutOrigin = v.findViewById(R.id.layout_origin);
        View layoutDest = v.findViewById(R.id.layout_dest);
        View layoutCalendar = v.findViewById(R.id.layout_calendar);
        layoutOrigin.setOnClickListener(this);
        layoutDest.setOnClickListener(this);
        layoutCalendar.setOnClickListener(this);

        Button btnSearch = (Button) v.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        mLayoutHistory = v.findViewById(R.id.layout_history);
        ListView lvHistory = (ListView) v.findViewById(R.id.lv_history);
        lvHistory.setOnItemClickListener(this);
        mSearchHistoryAdapter = new TicketSearchHistoryAdapter(getActivity());
        lvHistory.setAdapter(mSearchHistoryAdapter);

        mTicketManager = new TicketManager();
        return v;
    }

    @Override
    public int getFragmentIndex() {
        return FRAGMENT_INDEX;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A date from the calendar picker replaces the current one. Without one, the previous
        // selection stays, and only when nothing was ever chosen does it fall back to today.
        Date date = (Date) mUICallback.getFragmentArg("SELECT_DATE");
        if (date != null) {
            mSelectedDate = date;
        }
        if (mSelectedDate == null) {
            mSelectedDate = DateUtils.getShortDate(new Date());
        }
        mEtCalendar.setText(DateUtils.getDateLabel(getActivity(), mSelectedDate));

        RegionStation originRS = (RegionStation) mUICallback
                .getFragmentArg("select_origin_place");
        if (originRS != null) {
            // A different origin makes the old destination invalid, so it is cleared in the field,
            // in the stored args and in the text. Otherwise the destination lookup below would
            // restore it.
            if (!originRS.equals(mSelectedOriginRS)) {
                mSelectedDestRS = null;
                mUICallback.clearFragmentArg("DestPlaceActivity_select_dest_place");
                mEtDestPlace.setText("");
            }
            mSelectedOriginRS = originRS;
            // Re-checks the origin code with TicketManager, and a null lookup result clears the
            // origin. The text shows the stored pick's name, not the looked-up station's name.
            mTicketManager.getRegionStation(originRS.code, new HandleDataAbsListener<RegionStation>() {

                @Override
                public void onHandleFinish(RegionStation regionStation) {
                    super.onHandleFinish(regionStation);
                    if (regionStation != null) {
                        mEtOriginPlace.setText(mSelectedOriginRS.name);
                    } else {
                        mSelectedOriginRS = null;
                        mEtOriginPlace.setText("");
                    }
                }
            });
        }
        // Read after the origin step, so a destination arg cleared there is not restored here.
        RegionStation destRS = (RegionStation) mUICallback
                .getFragmentArg("DestPlaceActivity_select_dest_place");
        if (destRS != null) {
            mSelectedDestRS = destRS;
            mEtDestPlace.setText(mSelectedDestRS.name);
        }

        // History reloads on every resume, so a search saved before leaving shows up.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Asks for at most PLACE_SEARCH_HISTORY_SHOW_LIMIT entries. Results that arrive while
        // mIsPause is set are dropped, and a null or empty list hides the whole history area.
        mTicketManager.getTicketSearchHistoryList(Constants.PLACE_SEARCH_HISTORY_SHOW_LIMIT, new HandleDataAbsListener<List<TicketSearchHistory>>() {
            @Override
            public void onHandleFinish(List<TicketSearchHistory> list) {
                super.onHandleFinish(list);
                if (!mIsPause) {
                    if (list != null && list.size() > 0){
                        mLayoutHistory.setVisibility(View.VISIBLE);
                        mSearchHistoryAdapter.setData(list);
                    }
                    else {
                        mLayoutHistory.setVisibility(View.GONE);
                    }

                }
            }
        });
    }

    /**
     * Resolves a history entry's origin code to a station and makes it the selected origin. A null
     * result, or a paused fragment, leaves the selection unchanged.
     */
    private void loadSearchRegion(TicketSearchHistory history) {
        mTicketManager.getRegionStation(history.originCode, new HandleDataAbsListener<RegionStation>() {
            @Override
            public void onHandleFinish(RegionStation rs) {
                super.onHandleFinish(rs);
                if (!mIsPause && rs != null) {
                    mSelectedOriginRS = rs;
                    mEtOriginPlace.setText(rs.name);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by every branch, and each branch sets its own target class and
        // extras.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_origin:
                intent.setClass(getActivity(), OriginPlaceActivity.class);
                // Passes the current origin, possibly null, so the picker can show it.
                intent.putExtra("DestPlaceActivity_orgin_place", mSelectedOriginRS);
                getActivity().startActivityForResult(intent, Constants.RESULT_CODE_SELECT_ORIGIN_PLACE);
                break;
            case R.id.layout_dest:
                String originPlace = mEtOriginPlace.getText().toString();
                // The destination picker needs an origin, so both the stored station and its text
                // must be present. Otherwise a toast is shown and nothing opens.
                if (mSelectedDate == null || mSelectedOriginRS == null || TextUtils.isEmpty(originPlace)) {
                    UIUtils.showToast(getActivity(), R.string.pls_input_orgin_station);
                    break;
                }
                intent.putExtra("DestPlaceActivity_orgin_place", mSelectedOriginRS);
                intent.setClass(getActivity(), DestPlaceActivity.class);
                getActivity().startActivityForResult(intent, Constants.RESULT_CODE_SELECT_DEST_PLACE);
                break;
            case R.id.layout_calendar:
                intent.setClass(getActivity(), CalendarActivity.class);
                getActivity().startActivityForResult(intent, Constants.RESULT_CODE_SELECT_CALENDAR);
                break;
            case R.id.btn_search:
                // 出发地，目的地，日期，必须要选好  并且不为空
                String originText = mEtOriginPlace.getText().toString();
                String destPlace = mEtDestPlace.getText().toString();
                if (TextUtils.isEmpty(originText)) {
                    UIUtils.showToast(getActivity(), R.string.pls_input_origin_place);
                    break;
                }
                if (TextUtils.isEmpty(destPlace)) {
                    UIUtils.showToast(getActivity(), R.string.pls_input_dest_place);
                    break;
                }
                // Also checks the date and the stored stations. If text is present but a station
                // field is null, the tap does nothing and shows no toast.
                if (mSelectedDate == null || mSelectedOriginRS == null || mSelectedDestRS == null
                        || TextUtils.isEmpty(originText) || TextUtils.isEmpty(destPlace)) {
                    break;
                }

                // Snapshot of this search; searchTime records when the button was tapped.
                TicketSearchHistory history = new TicketSearchHistory();
                history.originPlace = originText;
                history.destPlace = destPlace;
                history.originCode = mSelectedOriginRS.code;
                history.destCode = mSelectedDestRS.code;
                history.originRegionCode = mSelectedOriginRS.regionCode;
                history.destRegionCode = mSelectedDestRS.regionCode;
                history.searchTime = new Date();
                // Without a logged-in user, no history is saved and BusRunActivity opens at once.
                if (AccessInfo.getInstance().getUser() == null) {
                    intent.putExtra("BusRunFragment_calendar", mSelectedDate);
                    intent.putExtra("BusRunFragment_origin_place", mSelectedOriginRS);
                    intent.putExtra("BusRunFragment_dest_place", mSelectedDestRS);
                    intent.setClass(getActivity(), BusRunActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    // Navigation waits for the save to finish but ignores its Boolean result, so a
                    // failed save still opens BusRunActivity. Only a paused fragment skips it.
                    mTicketManager.saveTicketSearchHistory(history, new HandleDataAbsListener<Boolean>() {

                        @Override
                        public void onHandleFinish(Boolean success) {
                            super.onHandleFinish(success);
                            if (!mIsPause) {
                                intent.putExtra("BusRunFragment_calendar", mSelectedDate);
                                intent.putExtra("BusRunFragment_origin_place", mSelectedOriginRS);
                                intent.putExtra("BusRunFragment_dest_place", mSelectedDestRS);
                                intent.setClass(getActivity(), BusRunActivity.class);
                                getActivity().startActivity(intent);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two station lookups run independently. If one returns null, that side keeps its
        // previous selection while the other side is replaced.
        TicketSearchHistory history =  mSearchHistoryAdapter.getItem(position);
        mTicketManager.getRegionStation(history.originCode, new HandleDataAbsListener<RegionStation>() {
            @Override
            public void onHandleFinish(RegionStation rs) {
                super.onHandleFinish(rs);
                if (!mIsPause && rs != null) {
                    mSelectedOriginRS = rs;
                    mEtOriginPlace.setText(rs.name);
                    // Stored as the picker's result too, so the next onResume keeps it.
                    mUICallback.addFragmentArg("select_origin_place", rs);
                }
            }
        });

        // Mirrors the origin callback for the destination, including storing the result under the
        // destination picker's arg key.
        mTicketManager.getRegionStation(history.destCode, new HandleDataAbsListener<RegionStation>() {
            @Override
            public void onHandleFinish(RegionStation rs) {
                super.onHandleFinish(rs);
                if (!mIsPause && rs != null) {
                    mSelectedDestRS = rs;
                    mEtDestPlace.setText(rs.name);
                    mUICallback.addFragmentArg("DestPlaceActivity_select_dest_place", rs);
                }
            }
        });
    }

}
