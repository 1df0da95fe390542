/*
 * Shows the refund notice: WebDocumentFragment receives a title string resource and the URL of a
 * bundled HTML asset.
 */
package com.garririx.ticketing.ticket;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 退票须知
 */
public class TicketRefundAgreementFragment extends WebDocumentFragment {

	public TicketRefundAgreementFragment() {
		super(R.string.agree_refund4, "file:///android_asset/html/ticket_refund_agreement.html");
	}
}
