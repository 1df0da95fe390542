/*
 * Shows the registration agreement; WebDocumentFragment titles the screen with the string resource
 * and loads the bundled HTML page.
 */
package com.garririx.ticketing.user;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.WebDocumentFragment;

/**
 * 用户注册协议
 */
public class RegistAgreement extends WebDocumentFragment {

	public RegistAgreement() {
		super(R.string.user_regist_agreement, "file:///android_asset/html/regist_agreement.html");
	}
}
