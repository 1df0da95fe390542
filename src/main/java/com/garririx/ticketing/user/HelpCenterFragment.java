/*
 * Shows the help center, a list of agreement rows; each tap hands a new agreement fragment to
 * mUICallback.contentChange. Leaving through the left button or the back key puts tab index 2
 * under MainActivity_TAB_INDEX into the activity's own intent, sets it as a RESULT_OK result and
 * finishes the activity.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.ticket.TicketBuyAgreementFragment;
import com.garririx.ticketing.ticket.TicketFetchAgreementFragment;
import com.garririx.ticketing.ticket.TicketRefundAgreementFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpCenterFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_help_center, null);

		initLeftButton(v);
		initTitle(v, R.string.help_center);

		List<String> groupData = new ArrayList<String>();
		// Keyed by the display title, so if two titles resolved to the same string, the later put
		// would replace the earlier path.
		Map<String, String> childData = new HashMap<String, String>();

		// 添加购票协议数据
		groupData.add(getString(R.string.ticket_buy_declare));
		groupData.add(getString(R.string.fetch_ticket_agreement));
		groupData.add(getString(R.string.agree_refund4));
		
		// Indices 0 to 2 follow the order of the adds above: buy, fetch, refund.
		childData.put(groupData.get(0),
				"file:///android_asset/html/ticket_buy_agreement.html");
		childData.put(groupData.get(1),
				"file:///android_asset/html/ticket_fetch_agreement.html");
		childData.put(groupData.get(2),
				"file:///android_asset/html/ticket_refund_agreement.html");
		
		View layoutTicketBuy = v.findViewById(R.id.layout_ticket_buy);
		View layoutTicketFetch = v.findViewById(R.id.layout_ticket_fetch);
		View layoutTicketRefund = v.findViewById(R.id.layout_ticket_refund);
		View layoutPassenger = v.findViewById(R.id.layout_passenger);
		
		layoutTicketBuy.setOnClickListener(this);
		layoutTicketFetch.setOnClickListener(this);
		layoutTicketRefund.setOnClickListener(this);
		layoutPassenger.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layout_left: {
			
			// The activity's launching intent is reused as the result, with the tab index added to
			// whatever extras it already held.
			Intent intent = getActivity().getIntent();
			intent.putExtra("MainActivity_TAB_INDEX", 2);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		
		}
			break;
		case R.id.layout_ticket_buy:

			mUICallback.contentChange(new TicketBuyAgreementFragment(), true);
			break;

		case R.id.layout_ticket_fetch:
			mUICallback.contentChange(new TicketFetchAgreementFragment(), true);
			break;

		case R.id.layout_ticket_refund:
			mUICallback.contentChange(new TicketRefundAgreementFragment(), true);
			break;

		case R.id.layout_passenger:

			mUICallback.contentChange(new PassengerAgreementFragment(), true);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBack() {
		Intent intent = getActivity().getIntent();
    	intent.putExtra("MainActivity_TAB_INDEX", 2);
    	getActivity().setResult(Activity.RESULT_OK, intent);
    	getActivity().finish();
	}
}
