/*
 * Filter screen for the bus run list. The user picks a departure time region with radio buttons
 * and an origin station from the stations of the origin city. The station list loads for the city
 * passed in, with an extra first entry meaning every station. Confirming writes the chosen region,
 * the station and a from-filter flag to the shared fragment arguments, then closes and leaves the
 * caller to apply them.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.ticket.adapter.BusRunFilterAdapter;

import java.util.List;

public class BusRunFilterFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private TextView mTvDepartTime;
    private TextView mTvRegionStationLabel;
    private BusRunFilterAdapter mAdapter;
    /**
     * The value is the whole day until a radio button is checked, so confirming without touching
     * the group sends FILTER_TIME_REGION_ALL_DAY.
     */
    private int mSelectedTimeRegion = FILTER_TIME_REGION_ALL_DAY;
    public static final int FILTER_TIME_REGION_ALL_DAY = 1;
    public static final int FILTER_TIME_REGION_PRE_NOON = 2;
    public static final int FILTER_TIME_REGION_AFTER_NOON = 3;
    public static final int FILTER_TIME_REGION_NIGHT = 4;

    /**
     * A negative id for the every-station row; on confirm it turns back into null.
     */
    public static final int REGION_STATION_ALL_CITY_ID = -1001;

    /**
     * This key has the same string value as KEY_SELECTED_ORIGIN_PLACE, so both name one argument
     * slot, and writing one replaces the other.
     */
    public static final String KEY_SELECTED_TIME_REGION = "BusRunFilterFragment_origin_place";
    public static final String KEY_SELECTED_ORIGIN_STATION = "BusRunFilterFragment_origin_station";
    public static final String KEY_SELECTED_ORIGIN_PLACE = "BusRunFilterFragment_origin_place";
    public static final String KEY_SELECTED_DATE = "BusRunFilterFragment_selected_date";

    public static final String KEY_FROM_BUS_RUN_FILTER_FRAGMENT = "BusRunFilterFragment_key_from";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bus_run_filter, null);
        initLeftButton(v);
        initTitle(v, R.string.filter);
        initRightButton(v,R.string.ok);
        RadioGroup rg = (RadioGroup)v.findViewById(R.id.rg_time_region);
        rg.setOnCheckedChangeListener(this);
        mTvDepartTime = (TextView)v.findViewById(R.id.tv_depart_time);

        // The date arrives as a formatted String, not a Date, and is shown as it is. Without it
        // the label keeps the text from its layout.
        String departTime = (String) mUICallback.getFragmentArg(KEY_SELECTED_DATE);
        if(departTime != null){
            mTvDepartTime.setText(departTime);
        }

        mAdapter = new BusRunFilterAdapter(getActivity());
        ListView lvOrigin = (ListView) v.findViewById(R.id.lv_origin);
        lvOrigin.setAdapter(mAdapter);
        mTvRegionStationLabel = (TextView) v.findViewById(R.id.tv_origin_station_label);
        RegionStation rs = (RegionStation) mUICallback.getFragmentArg(KEY_SELECTED_ORIGIN_PLACE);
        loadData(rs);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadData(RegionStation rs){
        // The label is hidden until stations arrive. It stays hidden when there is no origin or
        // the list is null.
        mTvRegionStationLabel.setVisibility(View.GONE);
        if(rs != null){
            // Placeholder entry standing for "all stations" of the city
            final RegionStation allRS = new RegionStation();
            allRS.id = REGION_STATION_ALL_CITY_ID;

            TicketManager ticketManager = new TicketManager();
            ticketManager.getRegionStationByCity(rs.id,new HandleDataAbsListener<List<RegionStation>>(){
                @Override
                public void onHandleFinish(List<RegionStation> list) {
                    if (list != null) {
                        // The extra entry goes at index 0 so that it is the first row; the list
                        // from the manager is changed in place.
                        list.add(0, allRS);
                        mAdapter.setData(list);
                        mTvRegionStationLabel.setVisibility(View.VISIBLE);
                    } else {
                        mTvRegionStationLabel.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.layout_left:
                mUICallback.finishFragment();
                break;
            case R.id.layout_right:
                RegionStation rs = mAdapter.getSelected();
                // If the every-station row is picked, null is sent as the origin station.
                if(rs.id == REGION_STATION_ALL_CITY_ID){
                    rs = null;
                }
                mUICallback.addFragmentArg(KEY_SELECTED_TIME_REGION,mSelectedTimeRegion);
                mUICallback.addFragmentArg(KEY_SELECTED_ORIGIN_STATION,rs);
                // This flag tells the screen shown after this one closes that the arguments came
                // from this filter.
                mUICallback.addFragmentArg(KEY_FROM_BUS_RUN_FILTER_FRAGMENT,true);
                mUICallback.finishFragment();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id leaves the previous region unchanged.
        switch(checkedId) {
            case R.id.rb_all_day:
                mSelectedTimeRegion = FILTER_TIME_REGION_ALL_DAY;
                break;
            case R.id.rb_pre_noon:
                mSelectedTimeRegion = FILTER_TIME_REGION_PRE_NOON;
                break;
            case R.id.rb_afternoon:
                mSelectedTimeRegion = FILTER_TIME_REGION_AFTER_NOON;
                break;
            case R.id.rb_night:
                mSelectedTimeRegion = FILTER_TIME_REGION_NIGHT;
                break;
        }
    }
}
