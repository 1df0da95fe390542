/*
 * Shows the coach runs between an origin and a destination station for one departure date, split
 * into two lists by run type. Its inputs arrive as fragment arguments through mUICallback: the two
 * stations and a date, and a date picked in CalendarActivity can replace that date. Every onResume
 * rebuilds the list views and calls loadData. The asynchronous callback of loadData sorts the
 * returned runs into the 流水班 and 固定班 adapters. It applies a station and time-of-day filter only
 * when the arguments mark the load as coming back from BusRunFilterFragment. Tapping a run opens
 * BusRunDetailFragment, and the header buttons open the calendar or the filter.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.ticket.adapter.BusRunListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Serves as the item listener of both run lists, and onItemClick tells the two apart by the list's
 * view id.
 */
public class BusRunListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Fragment-argument key for the origin RegionStation, which onResume reads.
     */
    public static final String KEY_ORIGIN_PLACE = "BusRunFragment_origin_place";

    /**
     * Fragment-argument key for the destination RegionStation, which onResume reads.
     */
    public static final String KEY_DEST_PLACE = "BusRunFragment_dest_place";

    /**
     * Fragment-argument key for the departure Date. An argument under
     * CalendarActivity.KEY_SELECT_DATE overrides it when that argument is present.
     */
    public static final String KEY_CALENDAR = "BusRunFragment_calendar";

    private final Logger logger = Logger.getLogger(BusRunListFragment.class);

    /**
     * Header above the 流水班 list, shown only when that list has at least one run.
     */
    private TextView mTvTipLiushui;

    /**
     * Header above the 固定班 list, shown only when that list has at least one run.
     */
    private TextView mTvTipGuding;

    private TextView mTvDate;

    /**
     * Holds the runs whose runType is 流水班, and is refilled on each load.
     */
    private BusRunListAdapter mLiushuiAdapter;

    /**
     * Holds the runs whose runType is 固定班, and is refilled on each load.
     */
    private BusRunListAdapter mGudingAdapter;

    // 加载数据时隐藏
    private View mLayoutDateSelect;

    private View mScrollView;

    private TicketManager mTicketManager;

    private RegionStation mOriginRS;

    private RegionStation mDestRS;

    // 选择的乘车日期
    private Date mSelectedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and binds the header and the date row. The lists and the data
        // are set up in onResume, so they are rebuilt each time the fragment resumes.
        View v = inflater.inflate(R.layout.fragment_bus_run_list, container, false);
        initLeftButton(v);
        initRightButton(v, R.string.filter);
        initLoading(v);
        initNoData(v, R.string.no_data_bus_run_list);
        View layoutSelectDate = v.findViewById(R.id.layout_select_date);
        // The date row routes to onClick, which opens CalendarActivity.
        layoutSelectDate.setOnClickListener(this);
        mTvDate = (TextView) v.findViewById(R.id.tv_date);
        mTvTipLiushui = (TextView) v.findViewById(R.id.tv_tip_liushui);
        mTvTipGuding = (TextView) v.findViewById(R.id.tv_tip_guding);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 获取上页传来的数据
        mOriginRS = (RegionStation) mUICallback.getFragmentArg(KEY_ORIGIN_PLACE);
        mDestRS = (RegionStation) mUICallback.getFragmentArg(KEY_DEST_PLACE);
        mSelectedDate = (Date) mUICallback.getFragmentArg(KEY_CALENDAR);
        initTitle(getView(), getString(R.string.bus_run_title, mOriginRS.name, mDestRS.name));

        // 初始化数据
        mLayoutDateSelect = getView().findViewById(R.id.layout_select_date);
        mScrollView = getView().findViewById(R.id.scrollview);
        // Every resume creates a new manager, new adapters and new click listeners, replacing
        // those of the previous visit.
        mTicketManager = new TicketManager();

        ListView lvLiushui = (ListView) getView().findViewById(R.id.lv_liushui);
        lvLiushui.setOnItemClickListener(this);
        mLiushuiAdapter = new BusRunListAdapter(getActivity());
        lvLiushui.setAdapter(mLiushuiAdapter);
        ListView lvGuding = (ListView) getView().findViewById(R.id.lv_guding);
        lvGuding.setOnItemClickListener(this);
        mGudingAdapter = new BusRunListAdapter(getActivity());
        lvGuding.setAdapter(mGudingAdapter);

        setNoDataVisibility(View.GONE);
        // A date chosen in CalendarActivity takes precedence over the date passed in under
        // KEY_CALENDAR.
        Date date = (Date) mUICallback.getFragmentArg(CalendarActivity.KEY_SELECT_DATE);
        if (date != null) {
            mSelectedDate = date;
        }
        // showSelectDate must run before loadData, because it fills in today when no date was
        // given and loadData then formats mSelectedDate.
        showSelectDate();
        loadData();
    }

    private void loadData() {
        // Hides the date row and the run lists and shows the spinner until the callback below
        // redraws them. The query start time is the selected date including its time part,
        // formatted as yyyy-MM-dd HH:mm:ss.
        setContentVisibility(View.GONE);
        showProgress();
        String startTime = DateUtils.dateToStr(mSelectedDate, "yyyy-MM-dd HH:mm:ss");
        mTicketManager.getRunInfoList(mOriginRS, mDestRS, startTime, null,
                new HandleDataAbsListener<ResultTemplate<List<BusRunInfo>>>() {

                    @Override
                    public void onHandleFinish(ResultTemplate<List<BusRunInfo>> template) {
                        try {
                            // Returning here also skips the hideProgress call at the end of the
                            // callback.
                            if (mIsPause) { // 防止已经回退了，还继续处理
                                return;
                            }
                            int visibility;
                            if (template.isSuccess && template.result != null) {
                                List<BusRunInfo> liushuiList = new ArrayList<BusRunInfo>();
                                List<BusRunInfo> gudingList = new ArrayList<BusRunInfo>();
                                String dateStr = DateUtils.dateToStr(mSelectedDate, "yyyy-MM-dd");
                                // The filter flag defaults to false, so a plain load shows every
                                // run of both types.
                                boolean isFromFilter = mUICallback.getFragmentArg("BusRunFilterFragment_key_from", false);
                                if (isFromFilter) { // 筛选结果
                                    // 筛选刷数据
                                    RegionStation selectedRS = (RegionStation) mUICallback.getFragmentArg("BusRunFilterFragment_origin_station");
                                    int selectedTimeRegion = (Integer) mUICallback.getFragmentArg("BusRunFilterFragment_origin_place");
                                    // The three filter arguments are cleared once they are read,
                                    // so the next load, for example after returning from the
                                    // calendar, shows unfiltered results again.
                                    mUICallback.clearFragmentArg("BusRunFilterFragment_key_from");
                                    mUICallback.clearFragmentArg("BusRunFilterFragment_origin_station");
                                    mUICallback.clearFragmentArg("BusRunFilterFragment_origin_place");
                                    // 过滤数据
                                    for (BusRunInfo info : template.result) {
                                        // Each run is stamped with the selected day as yyyy-MM-dd,
                                        // including runs that the filters below then skip.
                                        info.startDate = dateStr;
                                        // A null station means there is no station filter.
                                        // Otherwise only runs whose stationId equals the chosen
                                        // station's id pass.
                                        if (selectedRS != null) {
                                            if (selectedRS.id != info.stationId) {
                                                continue;
                                            }
                                        }
                                        // Runs that pass the time filter but have a runType other
                                        // than these two are dropped.
                                        if (isInTimeRegion(info.actualStarTime, selectedTimeRegion)) {
                                            if ("固定班".equals(info.runType)) {
                                                gudingList.add(info);
                                            } else if ("流水班".equals(info.runType)) {
                                                liushuiList.add(info);
                                            }
                                        }
                                    }
                                } else { // 全部结果
                                    // 直接刷数据
                                    for (BusRunInfo info : template.result) {
                                        info.startDate = dateStr;
                                        if ("固定班".equals(info.runType)) {
                                            gudingList.add(info);
                                        } else if ("流水班".equals(info.runType)) {
                                            liushuiList.add(info);
                                        }
                                    }
                                }
                                // 刷数据
                                visibility = liushuiList.size() > 0 ? View.VISIBLE : View.GONE;
                                mTvTipLiushui.setVisibility(visibility);
                                mLiushuiAdapter.setData(liushuiList);
                                visibility = gudingList.size() > 0 ? View.VISIBLE : View.GONE;
                                mTvTipGuding.setVisibility(visibility);
                                mGudingAdapter.setData(gudingList);
                                // When both lists are empty, the no-data view is shown while the
                                // content area is still made visible.
                                if (liushuiList.size() <= 0 && gudingList.size() <= 0) {
                                    setNoDataVisibility(View.VISIBLE);
                                } else {
                                    setNoDataVisibility(View.GONE);
                                }
                                setContentVisibility(View.VISIBLE);
                            } else if (template.errorCode == Constants.ERROR_CODE_NETWORK) {
                                UIUtils.showToast(getActivity(), R.string.failed_network_error);
                                getActivity().finish();
                            } else {
                                UIUtils.showToast(getActivity(), R.string.failed_server_internal_error);
                                getActivity().finish();
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            setNoDataVisibility(View.VISIBLE);
                        }
                        hideProgress();
                    }

                });
    }

    /**
     * 判断时间是否位于某时段内
     * 
     * @param timeStr 时间字符串
     * @param timeRegion 时段
     */
    private boolean isInTimeRegion(String timeStr, int timeRegion) {
        try {
            // The hour comes from the first two characters of timeStr. For example, 08:30 gives 8,
            // which passes pre-noon (0 to 11) but not afternoon (12 to 17), and 18:05 gives 18,
            // which falls in night (18 to 24). A null, too short or non-numeric string throws and
            // is treated as outside every region.
            int time = Integer.parseInt(timeStr.substring(0, 2));
            switch (timeRegion) {
                case BusRunFilterFragment.FILTER_TIME_REGION_ALL_DAY:
                    return time >= 0 && time <= 24;
                case BusRunFilterFragment.FILTER_TIME_REGION_PRE_NOON:
                    return time >= 0 && time < 12;
                case BusRunFilterFragment.FILTER_TIME_REGION_AFTER_NOON:
                    return time >= 12 && time < 18;
                case BusRunFilterFragment.FILTER_TIME_REGION_NIGHT:
                    return time >= 18 && time <= 24;
                // An unknown region code matches no time.
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Toggles the date row and the scroll view that holds both lists together.
     */
    private void setContentVisibility(int visibility) {
        mLayoutDateSelect.setVisibility(visibility);
        mScrollView.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_select_date:
                // ableOperate gates each action in this switch. The calendar is started with
                // RESULT_CODE_SELECT_CALENDAR as the request code.
                if (ableOperate()) {
                    Intent intent = new Intent(getActivity(), CalendarActivity.class);
                    startActivityForResult(intent, Constants.RESULT_CODE_SELECT_CALENDAR);
                }
                break;
            case R.id.layout_left:
                getActivity().finish();
                break;
            case R.id.layout_right:
                if (ableOperate()) {
                    // Before the content is swapped, the filter screen receives the selected day
                    // as yyyy-MM-dd when a date is set, together with the origin station.
                    if (mSelectedDate != null) {
                        String selectedDateStr = DateUtils.dateToStr(mSelectedDate, "yyyy-MM-dd");
                        mUICallback.addFragmentArg("BusRunFilterFragment_selected_date", selectedDateStr);
                    }
                    mUICallback.addFragmentArg("BusRunFilterFragment_origin_place", mOriginRS);
                    mUICallback.contentChange(new BusRunFilterFragment(), true);
                }
                break;
        }
    }

    @Override
    public void onBack() {
        // Back closes the hosting activity rather than returning to an earlier fragment.
        getActivity().finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ableOperate()) {
            BusRunDetailFragment fragment = new BusRunDetailFragment();
            // 传参数
            BusRunInfo busRunInfo = null;
            // The source list is identified by its view id. A parent that is neither list leaves
            // busRunInfo null, and that null is still passed on.
            if (parent.getId() == R.id.lv_liushui) {
                busRunInfo = mLiushuiAdapter.getItem(position);
            } else if (parent.getId() == R.id.lv_guding) {
                busRunInfo = mGudingAdapter.getItem(position);
            }
            mUICallback.addFragmentArg("BusRunDetailFragment_bus_run_info", busRunInfo);
            mUICallback.contentChange(fragment, true);
        }
    }

    private void showSelectDate() {
        // When no date came in, the selected date becomes today through DateUtils.getShortDate.
        // The label then shows it as yyyy-MM-dd followed by the full day name.
        if (mSelectedDate == null) {
            mSelectedDate = DateUtils.getShortDate(new Date());
        }
        String dateStr = DateUtils.dateToStr(mSelectedDate, "yyyy-MM-dd EEEE");
        mTvDate.setText(dateStr);
    }
}
