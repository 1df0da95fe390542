/*
 * Shows an order's details and sends a refund request for it once the user has ticked the
 * agreement box. The order comes in from the previous screen under KEY_ORDER_REFUND in
 * onCreateView, and onResume fills the text views from it. The checkbox listener sets the flag
 * that applyRefund checks before calling TicketManager. A successful result leads to the
 * refund-handling screen, while failures show a toast, with a separate message for error code
 * -205.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import org.apache.log4j.Logger;

public class TicketRefundFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * The calling screen stores the order to refund under this argument key, and onCreateView
     * reads it.
     */
    public static final String KEY_ORDER_REFUND = "TicketRefundFragment_order_to_pay";

    private final Logger logger = Logger.getLogger(TicketRefundFragment.class);

    private TextView mTvOrderNum;

    private TextView mTvFareTotal;
    
    private TextView mTvBusRoute;

    private TextView mTvDepartTime;

    private TextView mTvDepartTimeLabel;

    private TextView mTvPayType;

    private ResultOrderInfoBean mOrderInfo;

    /**
     * Mirrors the agreement checkbox. It starts false, so a refund is refused until the box is
     * ticked.
     */
    private boolean mIsAgreeRefund;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_refund, null);

        initLeftButton(v);
        initTitle(v, R.string.apply_refund);

        mTvOrderNum = (TextView)v.findViewById(R.id.tv_order_no);
        mTvFareTotal = (TextView)v.findViewById(R.id.tv_fare_total);
        mTvBusRoute = (TextView)v.findViewById(R.id.tv_bus_route);
        mTvDepartTime = (TextView)v.findViewById(R.id.tv_bus_depart_time);
        mTvDepartTimeLabel = (TextView)v.findViewById(R.id.tv_bus_depart_time_label);
        mTvPayType = (TextView)v.findViewById(R.id.tv_pay_type);

        CheckBox cbAgree = (CheckBox)v.findViewById(R.id.cb_agree);
        cbAgree.setOnCheckedChangeListener(this);

        TextView tvAgree = (TextView)v.findViewById(R.id.tv_agree);
        tvAgree.setOnClickListener(this);

        Button btnRefund = (Button)v.findViewById(R.id.btn_apply_refund);
        btnRefund.setOnClickListener(this);

        // 由其它Fragment传入的参数
        mOrderInfo = (ResultOrderInfoBean)mUICallback.getFragmentArg(KEY_ORDER_REFUND);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the fields are filled again after coming back from the
        // agreement screen. A missing order shows a load failure instead.
        if(mOrderInfo != null) {
            loadData();
        }
        else {
            loadDataFailed(R.string.failed_load_order_list);
        }
    }

    private void loadData() {
        mTvOrderNum.setText(mOrderInfo.orderNo);

        mTvFareTotal.setText(getString(R.string.price, mOrderInfo.totalPrice));

        // Only a runLine of exactly two comma-separated parts, such as "A,B", sets the route. "A"
        // or "A,B,C" leaves the route view as the layout set it.
        if(!TextUtils.isEmpty(mOrderInfo.runLine)) {
            String[] arr = mOrderInfo.runLine.split(",");
            if(arr != null && arr.length == 2) {
                mTvBusRoute.setText(getActivity().getString(R.string.bus_route_origin_dest, arr[0], arr[1]));
            }
        }
        
        mTvDepartTime.setText(mOrderInfo.startDateTime);
        
        // Any other runType value leaves the label as the layout set it.
        if("流水班".equals(mOrderInfo.runType)) {
            mTvDepartTimeLabel.setText(R.string.bus_depart_time_label3);
        }
        else if("固定班".equals(mOrderInfo.runType)) {
            mTvDepartTimeLabel.setText(R.string.bus_depart_time_label1);
        }

        // payType is parsed as an index into the pay_type array, so "1" selects its second entry.
        // A null or non-numeric value, or an index outside the array, throws and is only logged,
        // which leaves the pay type view unchanged.
        try {
            String[] payTypeArr = getResources().getStringArray(R.array.pay_type);
            mTvPayType.setText(payTypeArr[Integer.parseInt(mOrderInfo.payType)]);
        }
        catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void applyRefund() {
        if(mIsAgreeRefund) {
            TicketManager ticketManager = new TicketManager();
            ticketManager.returnTicket(mOrderInfo, new HandleDataAbsListener<ResultTemplate>() {
                @Override
                public void onHandleFinish(ResultTemplate resultTemplate) {

                    super.onHandleFinish(resultTemplate);

                    // A result that arrives while the fragment is paused is dropped after the base
                    // handling, so a hidden fragment gets no screen change or toast.
                    if(mIsPause) {
                        return;
                    }

                    if(resultTemplate.isSuccess) {
                        // On success only, this refund form is closed and then the handling screen
                        // is opened.
                        mUICallback.finishFragment();

                        mUICallback.contentChange(new TicketRefundHandlingFragment(), true);
                    }
                    else {
                        // 已换票
                        if(resultTemplate.errorCode == -205) {
                            UIUtils.showToast(getActivity(), R.string.failed_refund_ticket_fetched);
                        }
                        else {
                            // Any other failure goes to the shared error handling with the generic
                            // refund-failed message.
                            onCommonError(resultTemplate, R.string.failed_refund);
                        }
                    }
                }

            });
        }
        else {
            UIUtils.showToast(getActivity(), R.string.pls_agree_refound_condition);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_left:
            mUICallback.finishFragment();
            break;
        case R.id.tv_agree:
            // Only opens the conditions text. mIsAgreeRefund changes only through the checkbox.
            mUICallback.contentChange(new TicketRefundAgreementFragment(), true);
            break;
        case R.id.btn_apply_refund:
            applyRefund();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mIsAgreeRefund = isChecked;
    }
}
