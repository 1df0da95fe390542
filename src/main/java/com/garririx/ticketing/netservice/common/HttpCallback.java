package com.garririx.ticketing.netservice.common;

/**
 * Result of one HTTP request made by BaseService.
 */
public interface HttpCallback {
	/**
	 * The server answered with a 2xx status; responseString is the raw body (UTF-8), or null when
	 * the body is empty.
	 */
	void onSuccess(String responseString);

	/**
	 * The request failed: no connection, a timeout, or a status other than 2xx.
	 */
	void onFailure();
}
