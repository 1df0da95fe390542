package com.garririx.ticketing.manager.common;

/**
 * Result of a "send verification code" call: the code the server sent, which the UI compares with
 * what the user types. result may carry the matching user.
 */
public class VerifyCodeResultTemplate<T> extends ResultTemplate<T> {
	/** 验证码 **/
	public String code;

	public VerifyCodeResultTemplate() {
	}
}
