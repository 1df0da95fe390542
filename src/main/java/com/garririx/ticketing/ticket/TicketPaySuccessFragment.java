/*
 * Shows the screen after a ticket purchase succeeds, using the order passed in under the
 * "TicketPayResultActivity_order" argument. Its two buttons lead on to the ticket-fetching
 * agreement screen, or to the order detail screen, which receives this order. Both the left button
 * and back return home rather than to the payment steps.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

public class TicketPaySuccessFragment extends BaseFragment {

    private ResultOrderInfoBean mOrderInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_pay_success , null);

        initLeftButton(v);
        initTitle(v, R.string.ticket_buy_success);
        initLeftHome(v);

        Button btnGetTicketMethod = (Button)v.findViewById(R.id.btn_get_ticket_method);
        btnGetTicketMethod.setOnClickListener(this);

        Button btnOrderDetails = (Button)v.findViewById(R.id.btn_order_details);
        btnOrderDetails.setOnClickListener(this);
        
        // The order is read once for each view creation. When no order was passed, the screen
        // returns home at once, though the inflated view is still returned.
        mOrderInfo = (ResultOrderInfoBean)mUICallback.getFragmentArg("TicketPayResultActivity_order");

        if(mOrderInfo == null) {
            onBackHome();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_left:
            onBackHome();
            break;
        case R.id.btn_get_ticket_method:
            mUICallback.contentChange(new TicketFetchAgreementFragment(), true);
            break;
        case R.id.btn_order_details:
            // Both arguments are stored before the detail fragment is created and shown, so the
            // source flag and this order are there for it to read.
            mUICallback.addFragmentArg("TicketOrderDetailFragment_ticket_from", TicketOrderDetailFragment.FROM_PAY_RESULT);
            mUICallback.addFragmentArg("TicketOrderDetailFragment_ticket_order_detail", mOrderInfo);
            mUICallback.contentChange(new TicketOrderDetailFragment(), true);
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
