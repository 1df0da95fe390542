/*
 * Persists Passenger contacts through an ORMLite Dao that the constructor takes from mHelper. Rows
 * are grouped by passengerId: getList loads one group and clear(int) deletes it, while getById
 * finds one row by id. After construction, failures are logged and come back as false or null
 * instead of exceptions.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.repository.PassengerRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class PassengerRepositoryImpl extends BaseRepositoryImpl implements
		PassengerRepository {

	private Dao<Passenger, Integer> dao;
	private Logger logger = Logger.getLogger(getClass());

	public PassengerRepositoryImpl(Context context) throws Exception {
		super(context);
		try {
			dao = mHelper.getDao(Passenger.class);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean saveOrUpdate(Passenger passenger) {
		try {
			dao.createOrUpdate(passenger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Runs createOrUpdate for each passenger inside one callBatchTasks call. A null list writes
	 * nothing and still returns true. Any exception returns false.
	 */
	@Override
	public boolean saveOrUpdateList(final List<Passenger> list) {
		try {
			dao.callBatchTasks(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					if (list != null) {
						for (Passenger passenger : list) {
							dao.createOrUpdate(passenger);
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * The result is null, not an empty list, when the query throws.
	 */
	@Override
	public List<Passenger> getList(int id) {
		List<Passenger> list = null;
		try {
			list = dao.queryBuilder().where()
					.eq(Passenger.COLUMN_PASSENGER_ID, id).query();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Deletes every row whose passengerId equals id. The count is never negative, so true only
	 * means no exception was thrown.
	 */
	@Override
	public boolean clear(int id) {
		try {
			DeleteBuilder<Passenger, Integer> db = dao.deleteBuilder();
			db.where().eq(Passenger.COLUMN_PASSENGER_ID, id);
			return dao.delete(db.prepare()) >= 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Filters on the id column rather than the generated uid. Returns the first match, or null
	 * when none matches or the query fails.
	 */
	@Override
	public Passenger getById(int id) {
		Passenger passenger = null;
		try {
			List<Passenger> list = dao.queryBuilder().where()
					.eq(Passenger.COLUMN_ID, id).query();
			if (list != null && list.size() > 0) {
				passenger = list.get(0);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return passenger;
	}

	/**
	 * dao.delete finds the row by the uid of currentPassenger. It returns true unless that call
	 * throws.
	 */
	@Override
	public boolean delete(Passenger currentPassenger) {
		try {
			dao.delete(currentPassenger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

}
