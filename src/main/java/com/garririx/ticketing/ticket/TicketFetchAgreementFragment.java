/*
 * Shows the ticket-fetching notice by passing WebDocumentFragment a title string resource and an
 * HTML page from the app's assets.
 */
package com.garririx.ticketing.ticket;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 取票须知
 */
public class TicketFetchAgreementFragment extends WebDocumentFragment {

	public TicketFetchAgreementFragment() {
		super(R.string.fetch_ticket_agreement, "file:///android_asset/html/ticket_fetch_agreement.html");
	}
}
