/*
 * Keeps a singleton registry of live activities. The base activities add themselves in onCreate
 * and remove themselves in onDestroy. finishAllActivity finishes each registered one; in this code
 * it is used for the logout error path and for going back home.
 */
package com.garririx.ticketing.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理当前存活的activity，用于一次关闭所有页面。
 */
public class ActivitysManager {

	private static ActivitysManager sInstance;

	private final List<Activity> mActivityList = new ArrayList<Activity>();

	private ActivitysManager() {
	}

	public static synchronized ActivitysManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivitysManager();
		}
		return sInstance;
	}

	/** activity 创建时登记 */
	public void addActivity(Activity activity) {
		// A duplicate registration is ignored, so each activity appears once.
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	/** activity 销毁时移除 */
	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/** 关闭所有页面 */
	public void finishAllActivity() {
		// The loop runs over a copy, and the registry is cleared first, so removeActivity calls
		// made while finishing do not change the list being iterated.
		List<Activity> activities = new ArrayList<Activity>(mActivityList);
		mActivityList.clear();
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
