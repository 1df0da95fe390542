/*
 * Stores and queries RegionStation rows through an ORMLite DAO taken from the helper inherited
 * from BaseRepositoryImpl. Most methods build a where clause on level, parent id, code or the
 * deletion flag, run it, and return the result. On any exception they log it and return null for
 * queries or false for deletes, so callers must handle a null list. Level ranges pick the kind of
 * row: getCity takes levels 1 to 2, the station lookups take level 3, and the destination methods
 * take levels up to 100 under given parents. getAll and getByCode skip the is_del filter that the
 * other queries apply.
 */
package com.garririx.ticketing.domain.repository.impl;

import android.content.Context;

import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.repository.RegionStationRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class RegionStationRepositoryImpl extends BaseRepositoryImpl implements
        RegionStationRepository {
    private Logger logger = Logger.getLogger(getClass());
    /**
     * Set once in the constructor. A failing getDao rethrows, so an instance never exists without
     * a DAO.
     */
    private Dao<RegionStation, Integer> dao;

    public RegionStationRepositoryImpl(Context context) throws Exception {
        super(context);

        try {
            dao = mHelper.getDao(RegionStation.class);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void saveOrUpdateList(final List<RegionStation> list) {
    	try {
			// callBatchTasks runs every createOrUpdate inside one batch call. An exception on any
			// item stops the remaining items, and it is logged here rather than thrown. A null
			// list writes nothing.
			dao.callBatchTasks(new Callable<Void>(){
				@Override
				public Void call() throws Exception {
					if(list !=null){
						for(RegionStation regionStation : list){
							// createOrUpdate decides by id whether to insert a new row or update
							// the existing one.
							dao.createOrUpdate(regionStation);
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
    public List<RegionStation> getAll() {
        List<RegionStation> list = null;
        try {
            list = dao.queryForAll();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public List<RegionStation> getCity() {
        List<RegionStation> list = null;
        try {
            // Levels 1 and 2 inclusive, excluding rows whose is_del column equals 1.
            Where<RegionStation, Integer> where = dao.queryBuilder().where();
            where.ge(RegionStation.COLUMN_LEVEL, 1).and()
                    .le(RegionStation.COLUMN_LEVEL, 2)
                    .and()
                    .ne(RegionStation.COLUMN_IS_DEL, 1);
            list = where.query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public List<RegionStation> getDestList(int[] pids) {
        List<RegionStation> list = null;
        try {
            // Joins the ids with commas, e.g. {3, 7} builds "3,7," and the substring below trims
            // it to "3,7". An empty array leaves newPids as "". A null array throws inside the
            // try, so it is logged and null is returned.
            StringBuilder sb = new StringBuilder();
            for (int id : pids) {
                sb.append(id).append(",");
            }
            String newPids = "";
            if (sb.length() > 0) {
                newPids = sb.substring(0, sb.length() - 1);
            }
            // The joined string is the value given to the in() clause on the parent id, combined
            // with level at most 100 and not deleted.
            Where<RegionStation, Integer> where = dao.queryBuilder().where();
            where.le(RegionStation.COLUMN_LEVEL, 100)
                    .and()
                    .in(RegionStation.COLUMN_PARENT_ID, newPids).and()
                    .ne(RegionStation.COLUMN_IS_DEL, 1);
            list = where.query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public boolean clearDest(int[] pids) {
        boolean result = true;
        try {
            StringBuilder sb = new StringBuilder();
            for (int id : pids) {
                sb.append(id).append(",");
            }
            String newPids = "";
            if (sb.length() > 0) {
                newPids = sb.substring(0, sb.length() - 1);
            }
            // Uses the same conditions as getDestList but deletes the matching rows. The result is
            // false only when an exception occurs; deleting zero rows still returns true.
            DeleteBuilder<RegionStation, Integer> db = dao.deleteBuilder();
            db.where().le(RegionStation.COLUMN_LEVEL, 100)
                    .and()
                    .in(RegionStation.COLUMN_PARENT_ID, newPids).and()
                    .ne(RegionStation.COLUMN_IS_DEL, 1);
            PreparedDelete<RegionStation> preparedDelete = db.prepare();
            dao.delete(preparedDelete);

        } catch (Exception e) {
            result = false;
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public RegionStation getByCode(String code) {
        RegionStation rs = null;
        try {
            // No deletion filter here, so a row flagged deleted can still be returned. When
            // several rows share the code, the first one the query yields is used, and null is
            // returned when none match.
            Where<RegionStation, Integer> where = dao.queryBuilder().where();
            where.eq(RegionStation.COLUMN_CODE, code);
            List<RegionStation> list = where.query();
            if (list != null && list.size() > 0) {
                rs = list.get(0);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return rs;
    }

	@Override
	public List<RegionStation> getRegionStationByCity(int pid) {
        List<RegionStation> list = null;
        try {
            // Level-3 rows whose parent id is pid, excluding deleted ones.
            Where<RegionStation, Integer> where = dao.queryBuilder().where();
            where.eq(RegionStation.COLUMN_PARENT_ID, pid)
			.and().eq(RegionStation.COLUMN_LEVEL, 3)
			.and().ne(RegionStation.COLUMN_IS_DEL, 1);
            list = where.query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
	}
	
	@Override
	public List<RegionStation> getRegionStationList() {
        List<RegionStation> list = null;
        try {
            // Every non-deleted level-3 row, regardless of parent.
            Where<RegionStation, Integer> where = dao.queryBuilder().where();
            where.eq(RegionStation.COLUMN_LEVEL, 3)
			.and().ne(RegionStation.COLUMN_IS_DEL, 1);
            list = where.query();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
	}
	
	@Override
    public boolean clear(){       
        boolean result = true;           
        try {       
            DeleteBuilder<RegionStation, Integer> db = dao.deleteBuilder();           
            // Matches every row with a positive uid. dao.delete returns the number of rows
            // removed, so only a negative count or an exception yields false.
            db.where().gt(RegionStation.COLUMN_UID, 0); 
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
