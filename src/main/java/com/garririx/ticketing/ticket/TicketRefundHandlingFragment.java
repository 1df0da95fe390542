/*
 * Tells the user a refund is being processed and picks where leaving goes, based on the
 * "UserActivity_user" argument. When that flag is false, which is the default, a home button is
 * added and the left button returns home. When it is true, the left button just closes this
 * screen. The system back action always returns home.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.StringUtils;

public class TicketRefundHandlingFragment extends BaseFragment {

    private boolean mIsFromUserOrderManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_refund_handing, null);

        initLeftButton(v);
        initTitle(v, R.string.refund_handle);
        
        TextView tvTip = (TextView)v.findViewById(R.id.tv_tip);
        tvTip.setText(getString(R.string.refund_handle_tip));
        
        mIsFromUserOrderManager = mUICallback.getFragmentArg("UserActivity_user", false);

        if(!mIsFromUserOrderManager) {
            initLeftHome(v);
        }

        TextView tvRefundTip = (TextView)v.findViewById(R.id.tv_refund_handle);
        // The second tip text passes through StringUtils.ToDBC and then stringFilter before it is
        // shown.
        String tip = StringUtils.ToDBC(getString(R.string.refund_handle_tip2));
        tip = StringUtils.stringFilter(tip);
        tvRefundTip.setText(tip);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_left:
            if(!mIsFromUserOrderManager) {
                onBackHome();
            }
            else {
                mUICallback.finishFragment();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onBack() {
        onBackHome();
    }
}
