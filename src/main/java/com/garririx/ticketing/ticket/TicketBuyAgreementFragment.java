/*
 * Shows the ticket-buying notice by handing WebDocumentFragment a title string resource and an
 * HTML page bundled in the app's assets.
 */
package com.garririx.ticketing.ticket;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 购票须知
 */
public class TicketBuyAgreementFragment extends WebDocumentFragment {

	public TicketBuyAgreementFragment() {
		super(R.string.ticket_buy_declare, "file:///android_asset/html/ticket_buy_agreement.html");
	}
}
