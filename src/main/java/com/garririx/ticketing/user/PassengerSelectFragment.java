/*
 * Shows the account's passengers in a list where one can be picked, and hands that pick back to
 * the screen that opened it. The list is fetched from UserManager on every resume, so coming back
 * from the add-passenger screen reloads it. The adapter holds the current selection. Confirming
 * stores the adapter's selected passenger as a fragment argument under KEY_SELECT_PASSENGER and
 * then closes the fragment; the left button closes it without storing anything.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.user.adapter.PassengerSelectAdapter;

import java.util.List;

/**
 * 乘机人选择
 * 
 */
public class PassengerSelectFragment extends BaseFragment {

    public static final String KEY_SELECT_PASSENGER = "PassengerListFragment_selected_passenger";//乘机人选择
    public static final String KEY_FROM_ORDER = "PassengerListFragment_from_order";//订单
    /**
     * Given to the adapter only when the view is built; later picks live in the adapter, which
     * onClick reads.
     */
    private Passenger mSelectedPassenger;//已选中的乘机人
    private PassengerSelectAdapter mAdapter;
    private View layoutNoData;// 没有数据提示框

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_passenger_list, null);

        initLeftButton(v);
        initTitle(v, R.string.select_passenger);
        initRightButton(v, R.string.ok);

        layoutNoData = v.findViewById(R.id.layout_no_data);

        ListView lvPassenger = (ListView) v.findViewById(R.id.lv_passenger);
        this.mAdapter = new PassengerSelectAdapter(getActivity(), this.mSelectedPassenger, mUICallback);
        lvPassenger.setAdapter(mAdapter);

        View layoutAdd = v.findViewById(R.id.layout_add);
        layoutAdd.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so passengers added on PassengerAddFragment
        // show up when the user returns.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        UserManager userManager = new UserManager();
        userManager.getPassengerList(new HandleDataAbsListener<ResultTemplate<List<Passenger>>>() {

            @Override
            public void onHandleFinish(ResultTemplate<List<Passenger>> template) {

                // A reply that arrives while paused is dropped entirely, so no view or adapter is
                // touched.
                if (!mIsPause) {
                    if (template.isSuccess) {
                        // A null or empty list counts as no data; setData is called only for a
                        // non-empty list.
                        if (template.result == null || template.result.size() <= 0) {
                            layoutNoData.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoData.setVisibility(View.GONE);
                            mAdapter.setData(template.result);
                        }
                    } else {
                        layoutNoData.setVisibility(View.VISIBLE);
                        onCommonError(template);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_right:
            	// The argument is stored before finishFragment so it is already in place when this
            	// fragment closes.
            	mUICallback.addFragmentArg(KEY_SELECT_PASSENGER, mAdapter.getSelectedPassenger());
				mUICallback.finishFragment();
                break;
            case R.id.layout_add:
                mUICallback.contentChange(new PassengerAddFragment(), true);
                break;
            case R.id.layout_left:
                mUICallback.finishFragment();
                break;
        }
    }

}
