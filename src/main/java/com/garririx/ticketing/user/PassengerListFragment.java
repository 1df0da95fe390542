/*
 * Lists the user's passengers and reloads them through UserManager.getPassengerList on every
 * onResume, so returning from the add or edit form shows fresh data. A successful non-empty result
 * fills the adapter and shows the list line and edit button; an empty or failed result shows the
 * no-data layout and hides both. The edit button toggles the adapter's editable mode and switches
 * its own text. The left button and the back key both finish the activity with tab index 2 set as
 * a RESULT_OK extra.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.user.adapter.PassengerAdapter;

import java.util.List;

public class PassengerListFragment extends BaseFragment {
	public static final String KEY_FROM_ORDER = "PassengerListFragment_from_order";
	public static final String KEY_SELECT_PASSENGER = "PassengerListFragment_selected_passenger";
	
	private View layoutNoData;
	private View mLvLine;
	private PassengerAdapter mAdapter;
	private TextView mTvRight;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_passenger_list, null);
		
		initLeftButton(v);
		initTitle(v, R.string.passenger);
		initRightButton(v, R.string.edit);
		initLoading(v);
		
		mTvRight = (TextView)v.findViewById(R.id.tv_right);
		mLvLine = v.findViewById(R.id.lv_line);
		layoutNoData = v.findViewById(R.id.layout_no_data);
		
		ListView lvPassenger = (ListView)v.findViewById(R.id.lv_passenger);
		
		// The adapter receives this fragment and the base class's mProgress, as well as the
		// activity.
		mAdapter = new PassengerAdapter(getActivity(), this, mProgress);
		lvPassenger.setAdapter(mAdapter);
		
		View layoutAdd = v.findViewById(R.id.layout_add);
		layoutAdd.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// Reloading here, rather than only in onCreateView, also covers returning from
		// PassengerAddFragment.
		loadData();
	}
	
	public void loadData()
	{
		showProgress();
		
		UserManager userManager = new UserManager();
		userManager.getPassengerList(new HandleDataAbsListener<ResultTemplate<List<Passenger>>>() {

			@Override
			public void onHandleFinish(ResultTemplate<List<Passenger>> template) {
				
				// The progress is hidden before the pause check, so it clears even when the result
				// is ignored.
				hideProgress();
				
				if (mIsPause)
					return;
				
				if (template.isSuccess)
				{
					// A null list and an empty list are both treated as having no passengers.
					if (template.result != null && template.result.size() > 0)
					{
						layoutNoData.setVisibility(View.GONE);
						mAdapter.setData(template.result);
						
						mLvLine.setVisibility(View.VISIBLE);
						mTvRight.setVisibility(View.VISIBLE);
					}
					else
					{
						mLvLine.setVisibility(View.GONE);
						mTvRight.setVisibility(View.GONE);
						layoutNoData.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// On failure the edit button and list line are hidden as well, and the base
					// class's onCommonError then reports the error.
					mTvRight.setVisibility(View.GONE);
					mLvLine.setVisibility(View.GONE);
					layoutNoData.setVisibility(View.VISIBLE);
					onCommonError(template);
				}
			}
			
		});
	}
	
	private void edit()
	{
		if (!ableOperate())
			return;
		
		// switchEditable returns the new state: true means edit mode, so the button then reads
		// cancel.
		boolean editable = mAdapter.switchEditable();
		
		mTvRight.setText(editable ? R.string.cancel : R.string.edit);
		
		// The rows are redrawn so they reflect the new editable state.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.layout_add:
			if (ableOperate())
				mUICallback.contentChange(new PassengerAddFragment(), true);
			break;
			
		case R.id.layout_left: {
			Intent intent = getActivity().getIntent();
	    	intent.putExtra("MainActivity_TAB_INDEX", 2);
	    	getActivity().setResult(Activity.RESULT_OK, intent);
	    	getActivity().finish();
		}
		
		break;
		
		case R.id.layout_right:
			edit();
			break;
			
		}
	}
	
	@Override
	public void onBack() {
		// Matches the left button so that the back key returns the same tab index result.
		Intent intent = getActivity().getIntent();
    	intent.putExtra("MainActivity_TAB_INDEX", 2);
    	getActivity().setResult(Activity.RESULT_OK, intent);
    	getActivity().finish();
	}
}
