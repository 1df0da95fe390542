package com.garririx.ticketing.netservice.common;

import android.content.Context;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.TicketingApplication;

/**
 * Builds request URLs: the server address (string resource server_url), the service path and the
 * interface path held in an R.string.url_* resource.
 */
public class RequestHandler {
	private static final String USER_SERVICE_PATH = "/user";
	private static final String TICKET_SERVICE_PATH = "/ticket";

	/**
	 * @param resId R.string.url_* of the interface
	 * @return server_url + "/user" + interface path
	 */
	public static String getRequestUserUrl(int resId) {
		return getRequestUrl(USER_SERVICE_PATH, resId);
	}

	/**
	 * @param resId R.string.url_* of the interface
	 * @return server_url + "/ticket" + interface path
	 */
	public static String getRequestTicketUrl(int resId) {
		return getRequestUrl(TICKET_SERVICE_PATH, resId);
	}

	private static String getRequestUrl(String servicePath, int resId) {
		Context context = TicketingApplication.getContext();
		return context.getString(R.string.server_url) + servicePath + context.getString(resId);
	}
}
