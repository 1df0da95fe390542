/*
 * Hosts the payment result screen: the order bean from the intent is stored as a fragment arg
 * under KEY_ORDER, and the boolean result extra picks TicketPaySuccessFragment or
 * TicketPayFailedFragment.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseFragmentActivity;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

public class TicketPayResultActivity extends BaseFragmentActivity {
	public static final String KEY_ORDER = "TicketPayResultActivity_order";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		
		ResultOrderInfoBean orderInfo=(ResultOrderInfoBean) getIntent().getSerializableExtra("PayWebViewActivity_order");
		if (orderInfo != null) {
			addFragmentArg(KEY_ORDER, orderInfo);
		}
		
		// A missing result extra defaults to false, so the failed fragment is shown.
		boolean isBuySuccess = getIntent().getBooleanExtra("PayWebViewActivity_result", false);
		if (isBuySuccess) {
			onContentChange(new TicketPaySuccessFragment(), false);
		} else {
			onContentChange(new TicketPayFailedFragment(), false);
		}
	}
}
