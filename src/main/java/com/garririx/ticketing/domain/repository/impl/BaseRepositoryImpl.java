/*
 * Base class for local repositories. Takes a reference-counted DatabaseHelper from
 * OpenHelperManager on construction and gives it back on close.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.repository.BaseRepository;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * 本地数据库操作基类: obtains the shared database helper; close() releases it.
 */
public class BaseRepositoryImpl implements BaseRepository {
	protected DatabaseHelper mHelper;

	public BaseRepositoryImpl(Context context) {
		mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	@Override
	public void close() {
		// The null check makes a second close() a no-op, keeping OpenHelperManager's count
		// balanced. Subclasses must not use mHelper after close.
		if (mHelper != null) {
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}
}
