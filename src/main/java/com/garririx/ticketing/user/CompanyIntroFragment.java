/*
 * Shows the company introduction by passing WebDocumentFragment a title string resource and a
 * bundled HTML page.
 */
package com.garririx.ticketing.user;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 公司简介
 */
public class CompanyIntroFragment extends WebDocumentFragment {

	public CompanyIntroFragment() {
		super(R.string.company_intro, "file:///android_asset/html/company_intro.html");
	}
}
