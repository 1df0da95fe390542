/*
 * Lets the user request a refund after a failed payment. The order bean that
 * TicketPayResultActivity stored under KEY_ORDER is read when the view is built, and the refund
 * button sends an order status update for that order number. Success switches to
 * TicketRefundHandlingFragment; failure shows the common error and stays here.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

/**
 * 支付失败Fragment
 */
public class TicketPayFailedFragment extends BaseFragment {
	private ResultOrderInfoBean mOrderInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket_pay_failed, null);
		
		initLeftButton(v);
		initTitle(v, R.string.ticket_refund);
		initLeftHome(v);
		initLoading(v);

		Button btnRefund = (Button) v.findViewById(R.id.btn_ticket_refound);
		btnRefund.setText(R.string.ticket_refund);
		btnRefund.setOnClickListener(this);
		
		mOrderInfo = (ResultOrderInfoBean)mUICallback.getFragmentArg(TicketPayResultActivity.KEY_ORDER);
		// With no order there is nothing to refund, so the user is sent home.
		if (mOrderInfo == null) {
			onBackHome();
		}
		
		TextView tvRefundTip = (TextView) v.findViewById(R.id.tv_refund_tip);
		// The tip string passes through StringUtils.ToDBC and then stringFilter before it is
		// displayed.
		String tip = StringUtils.ToDBC(getString(R.string.refound_tip));
		tip = StringUtils.stringFilter(tip);
		tvRefundTip.setText(tip);
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			onBackHome();
			break;
		case R.id.btn_ticket_refound:
			showProgress();
			TicketManager manager = new TicketManager();
			// Requests status 5 for the order number; the progress indicator stays up until the
			// callback hides it.
			manager.updateOrderStatus(new HandleDataAbsListener<ResultTemplate>() {

				@Override
				public void onHandleFinish(ResultTemplate template) {
					super.onHandleFinish(template);
					
					hideProgress();
					//失败时提示错误，成功进入退款处理页面
					if (!template.isSuccess) {
						onCommonError(template);
					} else {
						mUICallback.contentChange(new TicketRefundHandlingFragment(), true);
					}
				}
				
			}, mOrderInfo.orderNo, 5);
			break;
		}
	}
	
	@Override
	public void onBack() {
		onBackHome();
	}
}
