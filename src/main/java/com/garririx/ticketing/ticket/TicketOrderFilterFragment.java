/*
 * Lets the user pick a time range from a radio group and an order status from a list, then returns
 * both to the previous screen as fragment arguments. onCreateView wires the radio group to this
 * fragment and fills the list adapter with an "all" entry followed by the statuses from the
 * order_status string array. onCheckedChanged keeps mSelectedTimeRegion in step with the checked
 * radio button. Only the right button hands results back: it stores a from-flag, the time region
 * and the adapter's selected status before finishing. The left button finishes without adding
 * anything.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.ticket.adapter.OrderFilterAdapter;
import com.garririx.ticketing.ticket.adapter.OrderFilterAdapter.OrderStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单过滤界面
 */
public class TicketOrderFilterFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
    /**
     * 从订单过滤界面返回的标识
     */
   public static final String KEY_FROM_ORDER_FILTER_FRAGMENT = "TicketOrderFilterFragment_key_from";
   /**
    * 过滤的订单状态值
    */
   public static final String KEY_SELECTED_STATUS = "TicketOrderFilterFragment_status";
    /**
     * 过滤的时间区域
     */
    public static final String KEY_SELECTED_TIME_REGION = "TicketOrderFilterFragment_time_region";
    /**
     * 全部时间范围
     */
    public static final int FILTER_TIME_REGION_ALL = 0;
    /**
     * 最近一周的范围
     */
    public static final int FILTER_TIME_RECENT_WEEK = 1;
    /**
     * 最近一个月的范围
     */
    public static final int FILTER_TIME_RECENT_MONTH = 2;
    /**
     * 订单状态过滤选项的适配器
     */
    private OrderFilterAdapter mAdapter;
    /**
     * 过滤的时间区域
     */
    private int mSelectedTimeRegion = FILTER_TIME_RECENT_MONTH;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_order_filter , null);
        initLeftButton(v);
        initTitle(v , R.string.filter);
        initRightButton(v , R.string.ok);
        
        RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_time_region);
        rg.setOnCheckedChangeListener(this);
        
        mAdapter = new OrderFilterAdapter(getActivity());
        ListView lvOrderStatus = (ListView) v.findViewById(R.id.lv_order_status);
        lvOrderStatus.setAdapter(mAdapter);
        
        
        List<OrderStatus> orderStatusList = new ArrayList<OrderStatus>();
        String[] datas = getActivity().getResources().getStringArray(R.array.order_status);
        // Status values are 1-based, so entry i-1 of the array gets value i. With a ten-entry
        // array, the list holds values 1, 3, 4, 5, 6, 8 and 9.
        for (int i = 1; i <= datas.length; i++) {
            if (i != 2 && i!=10 && i!= 7) {// 不显示状态 2、7、10
                OrderStatus orderStatus = new OrderStatus();
                orderStatus.value = i;
                orderStatus.label = datas[i - 1];
                orderStatusList.add(orderStatus);
            }
        }
        
        OrderStatus orderStatus = new OrderStatus();
        orderStatus.value = 0;
        orderStatus.label = getString(R.string.all_label) ;
        // Inserting at index 0 puts the value-0 "all" entry at the top, ahead of every specific
        // status.
        orderStatusList.add(0 , orderStatus); 
        mAdapter.setData(orderStatusList);
        return v;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_left:
            // Finishes without adding any arguments, so neither the from-flag nor a filter value
            // is passed back.
            mUICallback.finishFragment();
            break;
        case R.id.layout_right:
            // Whatever the adapter reports as its current choice is sent back unchanged as the
            // status value.
            int status = mAdapter.getSelected();
            // The true flag lets the receiving screen tell that the time-region and status
            // arguments came from this filter.
            mUICallback.addFragmentArg(KEY_FROM_ORDER_FILTER_FRAGMENT, true);
            mUICallback.addFragmentArg(KEY_SELECTED_TIME_REGION, mSelectedTimeRegion);
            mUICallback.addFragmentArg(KEY_SELECTED_STATUS , status);
            mUICallback.finishFragment();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // There is no default branch, so an unknown id leaves mSelectedTimeRegion unchanged. Until
        // a button is checked, it keeps its initial recent-month value.
        switch (checkedId) {
            case R.id.rb_all_day :
                mSelectedTimeRegion = FILTER_TIME_REGION_ALL;
                break;
            case R.id.rb_recent_week :
                mSelectedTimeRegion = FILTER_TIME_RECENT_WEEK;
                break;
            case R.id.rb_recent_month :
                mSelectedTimeRegion = FILTER_TIME_RECENT_MONTH;
                break;
        }
    }
}
