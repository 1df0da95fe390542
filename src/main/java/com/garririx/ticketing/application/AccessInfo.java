/*
 * Holds the session state in memory through a lazily created singleton: the logged-in user, the
 * auth token, the last server time and the location. It also builds the payment page address from
 * the server_url string resource. Nothing here is persisted, so all values last only as long as
 * the process.
 */
package com.garririx.ticketing.application;

import com.garririx.ticketing.R;
import com.garririx.ticketing.domain.model.User;

import java.util.Date;

/**
 * 当前会话信息（内存中保存）：登录用户、认证token、服务器时间、当前位置、支付地址。
 */
public class AccessInfo {

	private static AccessInfo sInstance;

	/** 登录用户，null 表示未登录 */
	private User mUser;
	/** 认证token */
	private String mToken;
	/** 最近一次获取班次时服务器返回的时间 */
	private Date mServerTime;
	/** 当前位置，(0,0) 表示未知 */
	private double mLat;
	private double mLng;

	private AccessInfo() {
	}

	public static synchronized AccessInfo getInstance() {
		if (sInstance == null) {
			sInstance = new AccessInfo();
		}
		return sInstance;
	}

	public User getUser() {
		return mUser;
	}

	/** 设置登录用户，null 表示退出登录 */
	public void setUser(User user) {
		mUser = user;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public Date getServerTime() {
		return mServerTime;
	}

	public void setServerTime(Date serverTime) {
		mServerTime = serverTime;
	}

	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	/** 支付页面地址，调用方在后面拼接订单号 */
	public String getPayUrl() {
		// Requires TicketingApplication.onCreate to have set the context. The result ends in
		// "orderId=", so a caller appends the id, for example server_url + "/pay?orderId=" +
		// "123".
		return TicketingApplication.getContext().getString(R.string.server_url) + "/pay?orderId=";
	}
}
