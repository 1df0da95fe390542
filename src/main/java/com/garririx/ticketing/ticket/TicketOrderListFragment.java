/*
 * Shows the user's ticket orders in a list, reloading them from TicketManager on every resume and
 * filtering them before handing them to OrderListAdapter. When the filter screen has set fragment
 * args, those args choose a status and a time region and are then cleared, so the next load goes
 * back to the default view. Without them, orders with status 2 or 10 and those outside the
 * recent-month region are dropped. Tapping a row passes its order bean to the detail fragment, and
 * leaving the screen returns tab index 2 to the calling activity.
 */
package com.garririx.ticketing.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;
import com.garririx.ticketing.ticket.adapter.OrderListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TicketOrderListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private final Logger logger = Logger.getLogger(TicketOrderListFragment.class);
	private TicketManager mTicketManager;

	private OrderListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket_order_list, null);
		initLeftButton(v);
		initTitle(v, R.string.ticket_order);
		initRightButton(v, R.string.filter);
		initLoading(v);
		initNoData(v, R.string.no_data_order_list);
		
		mTicketManager = new TicketManager();
		
		mAdapter = new OrderListAdapter(this.getActivity());
		ListView lvOrder = (ListView) v.findViewById(R.id.lv_order);
		lvOrder.setAdapter(mAdapter);
		lvOrder.setOnItemClickListener(this);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Hides the empty-state view before loading so a stale one is not shown while the new list
		// arrives.
		setNoDataVisibility(View.GONE);
		loadData();
	}
	
	private void loadData() {
		showProgress();
		
		mTicketManager.getOrderList(new HandleDataAbsListener<ResultTemplate<List<ResultOrderInfoBean>>>() {

			@Override
			public void onHandleFinish(
					ResultTemplate<List<ResultOrderInfoBean>> template) {
				// A result that arrives after the fragment paused is dropped without touching
				// views; the next onResume loads again.
				if (mIsPause) {
					return;
				}
				
				hideProgress();
				if (template.isSuccess) {
					List<ResultOrderInfoBean> list = template.result;
					
					if (list != null) {
						// The list is reversed here, and the filtered result is reversed again
						// below, so the two reversals cancel and the adapter gets orders in the
						// order the server sent them.
						Collections.reverse(list);
						boolean isFromFilter = mUICallback.getFragmentArg("TicketOrderFilterFragment_key_from", false);
						
						//来自过滤页面时
						if (isFromFilter) {
							List<ResultOrderInfoBean> tempDataList = new ArrayList<ResultOrderInfoBean>();
							
							// Status 0 means any status; the time region is one of the
							// TicketOrderFilterFragment FILTER_TIME constants handled by
							// isInTimeRegion.
							int status = (Integer)mUICallback.getFragmentArg("TicketOrderFilterFragment_status");
							int selectedTimeRegion = (Integer)mUICallback.getFragmentArg("TicketOrderFilterFragment_time_region");
							
							// Clearing the three args makes the chosen filter apply to this load
							// only.
							mUICallback.clearFragmentArg("TicketOrderFilterFragment_key_from");
							mUICallback.clearFragmentArg("TicketOrderFilterFragment_status");
							mUICallback.clearFragmentArg("TicketOrderFilterFragment_time_region");
							
							for (ResultOrderInfoBean order : list) {
								//已关闭和已过期不显示
								if (order.orderStatus == 2 || order.orderStatus == 10) {
									continue;
								}
								
								//按状态筛选
								if (status != 0 && order.orderStatus != 0 && order.orderStatus != status) {
									continue;
								}
								
								Date date = DateUtils.strToDate(order.createTime, "yyyy-MM-dd HH:mm:ss");
								// Orders whose createTime cannot be parsed into a date are left
								// out of the filtered list.
								if (date != null) {
									if (!isInTimeRegion(date, selectedTimeRegion)) {
										continue;
									}
									
									tempDataList.add(order);
								}
							}
							
							Collections.reverse(tempDataList);
							
							mAdapter.setData(tempDataList);
							setNoDataVisibility(tempDataList);
						} else {
							//默认不显示已关闭和已过期，且只显示一个月内的订单
							for (int i = list.size() - 1; i >= 0; i --) {
								ResultOrderInfoBean order = list.get(i);
								Date date = DateUtils.strToDate(order.createTime, "yyyy-MM-dd HH:mm:ss");
								if (order.orderStatus == 2 || order.orderStatus == 10 || !isInTimeRegion(date, TicketOrderFilterFragment.FILTER_TIME_RECENT_MONTH)) {
									list.remove(i);
								}
							}
							
							Collections.reverse(list);
							
							mAdapter.setData(list);
							setNoDataVisibility(list);
						}
					} else {
						// A null list on a successful response is treated as a load failure.
						loadDataFailed(R.string.failed_load_order_list);
						setNoDataVisibility(View.VISIBLE);
					}
				} else {
					// On a failed response the error is shown and this screen closes.
					onCommonError(template);
					mUICallback.finishFragment();
				}
			}
			
		});
	}
	
	/**
	 * 是否在时间区域内
	 * @param date 日期
	 * @param timeRegion 时间区域
	 * @return 是否在时间区域内
	 */
	private boolean isInTimeRegion(Date date, int timeRegion) {
		// Starts false, so an unknown region or any exception, such as one from a null date,
		// yields false.
		boolean isInTimeRegion = false;
		try {
			switch (timeRegion) {
			//不限时间
			case TicketOrderFilterFragment.FILTER_TIME_REGION_ALL:
				isInTimeRegion = true;
				break;
			//7天内
			case TicketOrderFilterFragment.FILTER_TIME_RECENT_WEEK:
				// The order must be strictly later than the cutoff DateUtils derives from today's
				// midnight, so the cutoff instant itself is excluded.
				isInTimeRegion = date.getTime() > (DateUtils.getBeforeDate(DateUtils.getZeroHourDate(new Date()), 7)).getTime();
				break;
			//1个月内
			case TicketOrderFilterFragment.FILTER_TIME_RECENT_MONTH:
				isInTimeRegion = date.getTime() > (DateUtils.getBeforeMonth(DateUtils.getZeroHourDate(new Date()), 1)).getTime();
				break;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return isInTimeRegion;
	}

	@Override
	public void onBack() {
		Intent intent = getActivity().getIntent();
		// Same result as the left button in onClick: tab index 2 is put on the activity's own
		// intent, which is returned with RESULT_OK.
		intent.putExtra("MainActivity_TAB_INDEX", 2);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回按钮
		case R.id.layout_left:
			Intent intent = getActivity().getIntent();
			intent.putExtra("MainActivity_TAB_INDEX", 2);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;
		//过滤按钮
		case R.id.layout_right:
			// The filter screen opens only when ableOperate allows it; row taps use the same gate.
			if (!ableOperate()) {
				break;
			}
			
			mUICallback.contentChange(new TicketOrderFilterFragment(), true);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!ableOperate()) {
			return;
		}
		
		ResultOrderInfoBean info = mAdapter.getItem(position);
		// The detail fragment reads the tapped bean back under this key.
		mUICallback.addFragmentArg("TicketOrderDetailFragment_ticket_order_detail", info);
		mUICallback.contentChange(new TicketOrderDetailFragment(), true);
	}

}
