/*
 * Reports the active network's type as a lowercase string, using the APN name for mobile
 * connections.
 */
package com.garririx.ticketing.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * 网络连接相关的工具方法。
 */
public class ConnectivityUtils {

	/**
	 * 当前网络类型（小写）：移动网络返回APN名称（如 cmwap、cmnet），其他返回网络类型名称（如 wifi），无网络时返回空字符串。
	 */
	public static String getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = info.getExtraInfo();
			if (extraInfo != null) {
				// For example, a mobile network whose extra info is "CMNET" gives "cmnet", while a
				// mobile network without extra info falls through to its type name. Locale.US
				// keeps the lowercasing independent of the device language.
				return extraInfo.toLowerCase(Locale.US);
			}
		}
		String typeName = info.getTypeName();
		return typeName == null ? "" : typeName.toLowerCase(Locale.US);
	}
}
