/*
 * Keeps a per-user history of ticket searches through an ORMLite DAO. save drops any earlier entry
 * for the same origin, destination and user before inserting the new one, so each route appears
 * once per user. getList returns that user's newest entries first, up to a limit, and
 * clearByUserId deletes all of one user's entries. Errors are logged instead of thrown, and the
 * methods report them by returning false or null.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.model.TicketSearchHistory;
import com.garririx.ticketing.domain.repository.TicketSearchHistoryRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class TicketSearchHistoryRepositoryImpl extends BaseRepositoryImpl
        implements TicketSearchHistoryRepository {
    private Logger logger = Logger.getLogger(getClass());
    private Dao<TicketSearchHistory, Integer> dao;

    public TicketSearchHistoryRepositoryImpl(Context context) throws Exception {
        super(context);
        try {
            dao = mHelper.getDao(TicketSearchHistory.class);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public boolean save(TicketSearchHistory tsh) {
        boolean result = false;
        try {
            // Earlier entries for the same origin and destination are removed before the insert,
            // so the new search time replaces the old one. Only this user's entries match.
            List<TicketSearchHistory> list = getListByOriginAndDest(tsh.originCode, tsh.destCode, tsh.userId);
            if (list != null) {
                // If the lookup failed it returned null, so nothing is deleted and the insert
                // still runs.
                dao.delete(list);
            }
            dao.create(tsh);
            result = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * An entry matches only when origin code, destination code and user id are all equal. Returns
     * null on error.
     */
    private List<TicketSearchHistory> getListByOriginAndDest(
            String originCode, String destCode, int userId) {
        List<TicketSearchHistory> list = null;
        try {
            list = dao.queryBuilder().where().eq(TicketSearchHistory.COLUMN_ORIGIN_CODE, originCode)
                    .and().eq(TicketSearchHistory.COLUMN_DEST_CODE, destCode)
                    .and().eq(TicketSearchHistory.COLUMN_USER_ID, userId).query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public List<TicketSearchHistory> getList(int userId, long limit) {
        List<TicketSearchHistory> list = null;
        try {
            // Orders by search time descending (the false argument) before limiting. For example,
            // limit 5 yields the user's five most recent searches.
            list = dao.queryBuilder()
                    .orderBy(TicketSearchHistory.COLUMN_SEARCH_TIME, false)
                    .limit(limit).where().eq(TicketSearchHistory.COLUMN_USER_ID, userId)
                    .query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

	@Override
	public boolean clearByUserId(int userId) {
        boolean result = true;           
        try {       
            DeleteBuilder<TicketSearchHistory, Integer> db = dao.deleteBuilder();           
            db.where().eq(TicketSearchHistory.COLUMN_USER_ID, userId); 
            // delete returns the count removed; a user with no entries gives 0, which still counts
            // as success.
            if(dao.delete(db.prepare()) < 0){
                result = false;
            }              
         } catch (Exception e) {
             result = false;
             logger.error(e.getMessage(), e);
         }
         return result;
	}
}
