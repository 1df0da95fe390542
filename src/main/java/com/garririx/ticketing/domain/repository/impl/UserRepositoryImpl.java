/*
 * Saves and reads User rows through an ORMLite DAO. addOrUpdate inserts or updates by id and
 * returns whether the call completed, and getById returns the user with that id or null. Errors
 * are logged rather than thrown.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.domain.repository.UserRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class UserRepositoryImpl extends BaseRepositoryImpl implements
        UserRepository {
    private Logger logger = Logger.getLogger(getClass());
    private Dao<User, Integer> dao;

    public UserRepositoryImpl(Context context) throws Exception {
        super(context);
        try {
            dao = mHelper.getDao(User.class);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public boolean addOrUpdate(User user) {
        boolean result = false;
        try {
            // createOrUpdate inserts when no row has this user's id, otherwise it overwrites that
            // row.
            dao.createOrUpdate(user);
            result = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public User getById(int id) {
        User user = null;
        try {
            // limit(1) keeps the query to at most one row. The result is null both when no user
            // has the id and when the query throws.
            Where<User, Integer> where = dao.queryBuilder().limit(1L).where();
            where.eq(User.COLUMN_ID, id);
            List<User> list = where.query();
            if (list != null && list.size() > 0) {
                user = list.get(0);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return user;
    }

	@Override
	public boolean clear() {
		return false;
	}

}
