/*
 * Stores and reads DataSyncRecord rows through an ORMLite Dao that the constructor takes from the
 * inherited mHelper. After construction, every method catches its own failures and logs them with
 * log4j. Failures come back as false or null, or are only logged in updateList, so callers must
 * check results.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.model.DataSyncRecord;
import com.garririx.ticketing.domain.repository.DataSyncRecordRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DataSyncRecordRepositoryImpl extends BaseRepositoryImpl
		implements DataSyncRecordRepository {
	private Dao<DataSyncRecord, Integer> dao;
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * A SQLException from getDao is rethrown, so no repository is built without a Dao.
	 */
	public DataSyncRecordRepositoryImpl(Context context) throws Exception {
		super(context);
		try {
			dao = mHelper.getDao(DataSyncRecord.class);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns true unless createOrUpdate throws. The uid of dst decides whether the row is
	 * inserted or updated.
	 */
	@Override
	public boolean addOrUpdateSyncTime(DataSyncRecord dst) {
		try {
			dao.createOrUpdate(dst);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Builds the filter type = ? and adds equality terms on extend1 to extend3 for the first one,
	 * two or three values passed. For example, getSyncTime(1, code) matches type 1 and extend1 =
	 * code, with extend2 and extend3 unconstrained. Passing none, or more than three values,
	 * filters on type alone.
	 */
	@Override
	public DataSyncRecord getSyncTime(int type, String... extend) {
		DataSyncRecord dst = null;
		try {
			Where<DataSyncRecord, Integer> where = dao.queryBuilder()
					.limit(1L).where().eq(DataSyncRecord.COLUMN_TYPE, type);
			if (extend.length == 1) {
				where = where.and()
						.eq(DataSyncRecord.COLUMN_EXTEND1, extend[0]);
			} else if (extend.length == 2) {
				where = where.and()
						.eq(DataSyncRecord.COLUMN_EXTEND1, extend[0]).and()
						.eq(DataSyncRecord.COLUMN_EXTEND2, extend[1]);
			} else if (extend.length == 3) {
				where = where.and()
						.eq(DataSyncRecord.COLUMN_EXTEND1, extend[0]).and()
						.eq(DataSyncRecord.COLUMN_EXTEND2, extend[1]).and()
						.eq(DataSyncRecord.COLUMN_EXTEND3, extend[2]);
			}
			// Because of limit(1), at most one row comes back. If nothing matches or the query
			// throws, dst stays null.
			List<DataSyncRecord> list = where.query();
			if (list != null && list.size() > 0) {
				dst = list.get(0);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return dst;
	}

	@Override
	public List<DataSyncRecord> getAll() {
		List<DataSyncRecord> list = null;
		try {
			list = dao.queryForAll();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}

	/**
	 * Every record is updated inside one callBatchTasks call, and each update matches its row by
	 * uid. Errors are only logged, so the caller cannot tell whether all updates were applied.
	 */
	@Override
	public void updateList(final List<DataSyncRecord> list) {
		try {
			dao.callBatchTasks(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					if (list != null) {
						for (DataSyncRecord dso : list) {
							dao.update(dso);
						}
					}
					return null;
				}
			});

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean clear() {
		try {
			// uid > 0 matches every generated key, so this empties the table. A delete count is
			// never negative, so true only means no exception was thrown.
			DeleteBuilder<DataSyncRecord, Integer> db = dao.deleteBuilder();
			db.where().gt(DataSyncRecord.COLUMN_UID, 0);
			return dao.delete(db.prepare()) >= 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

}
