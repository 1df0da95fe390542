/*
 * Shows the passenger notice by passing WebDocumentFragment a title string resource and a bundled
 * HTML page.
 */
package com.garririx.ticketing.user;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 乘客须知
 */
public class PassengerAgreementFragment extends WebDocumentFragment {

	public PassengerAgreementFragment() {
		super(R.string.passenger_notice, "file:///android_asset/html/passenger_notice.html");
	}
}
