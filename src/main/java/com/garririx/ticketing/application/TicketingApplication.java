/*
 * Stores the application context in a static field during onCreate, so code without a Context,
 * such as AccessInfo.getPayUrl, can reach resources. getContext returns null until onCreate has
 * run.
 */
package com.garririx.ticketing.application;

import android.app.Application;
import android.content.Context;

/**
 * 应用程序类，对外提供全局的 application Context（管理类、数据库在非UI线程中使用）。
 */
public class TicketingApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	/** 获取全局的 application Context */
	public static Context getContext() {
		return sContext;
	}
}
