package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garririx.ticketing.domain.model.DataSyncRecord;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.model.TicketSearchHistory;
import com.garririx.ticketing.domain.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 本地数据库: the app's SQLite database, one table per stored model. Obtained and released through
 * OpenHelperManager (see BaseRepositoryImpl).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ticketing.db";
	private static final int DATABASE_VERSION = 1;

	/** 本地存储的数据表 **/
	private static final Class<?>[] TABLES = { User.class, Passenger.class, RegionStation.class,
			TicketSearchHistory.class, DataSyncRecord.class };

	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * Public with a single Context parameter, as OpenHelperManager constructs it by reflection.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stored data is a cache of the server's data, so an older schema is dropped and created
	 * anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
