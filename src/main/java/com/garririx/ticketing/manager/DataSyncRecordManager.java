/*
 * Reads and updates sync records keyed by a type and up to three extend strings through a
 * DataSyncRecordRepository. When no record exists, a default one is built with syncDate at time
 * value 0. The synchronous getDataSyncTime stores that default, while the listener variant only
 * hands it back. resetData marks every stored record as not executed, in the background.
 */
package com.garririx.ticketing.manager;

import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.domain.model.DataSyncRecord;
import com.garririx.ticketing.domain.repository.DataSyncRecordRepository;
import com.garririx.ticketing.domain.repository.impl.DataSyncRecordRepositoryImpl;
import com.garririx.ticketing.manager.common.HandleDataListener;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Singleton. If the repository cannot be built, the error is logged and the next getInstance tries again.
 */
public class DataSyncRecordManager extends BaseManager{
	private static DataSyncRecordManager instance = null;
	private final Logger logger = Logger.getLogger(getClass());
	private DataSyncRecordRepository dataSyncOptRepository = null;
	
	private DataSyncRecordManager(){		
		try {
			dataSyncOptRepository = new DataSyncRecordRepositoryImpl(TicketingApplication.getContext());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public static DataSyncRecordManager getInstance(){
		if (instance == null || instance.dataSyncOptRepository == null){
			instance = new DataSyncRecordManager(); 
        }  
        return instance;  			
	}
	
	public void addOrUpdateDataSyncTime(final DataSyncRecord dsr){
		// Runs on the caller's thread.
		dataSyncOptRepository.addOrUpdateSyncTime(dsr);
	}
	
	public DataSyncRecord getDataSyncTime(int type,final String... extend){
		// Runs on the caller's thread and may write a new record.
		DataSyncRecord dsr = dataSyncOptRepository.getSyncTime(type,extend);
		if(dsr == null){
			dsr = new DataSyncRecord();
			dsr.type = type;
			// Extend values fill the fields in order, e.g. ("a", "b") sets extend1 to "a" and
			// extend2 to "b". Zero values, or more than three, leave all extend fields unset.
			if(extend.length == 1){
				dsr.extend1 = extend[0];
			}else if(extend.length == 2){
				dsr.extend1 = extend[0];
				dsr.extend2 = extend[1];
			}else if(extend.length == 3){
				dsr.extend1 = extend[0];
				dsr.extend2 = extend[1];
				dsr.extend3 = extend[2];
			}		
			// Date(0) is the epoch start, time value 0.
			dsr.syncDate = new Date(0);
			dataSyncOptRepository.addOrUpdateSyncTime(dsr);	
		}
		return dsr;
	}
	
	/**
	 * Looks up the record in the pool and posts it to the listener on the main thread. Unlike the
	 * synchronous variant, a default record built here is not saved.
	 */
	public void getDataSyncTime(final int type,final HandleDataListener<DataSyncRecord> listener,final String... extend){
		runInBackGroud(new Runnable(){
			@Override
			public void run() {
				DataSyncRecord dsr = dataSyncOptRepository.getSyncTime(type,extend);
				if(dsr == null){
					dsr = new DataSyncRecord();
					dsr.type = type;
					if(extend.length == 1){
						dsr.extend1 = extend[0];
					}else if(extend.length == 2){
						dsr.extend1 = extend[0];
						dsr.extend2 = extend[1];
					}else if(extend.length == 3){
						dsr.extend1 = extend[0];
						dsr.extend2 = extend[1];
						dsr.extend3 = extend[2];
					}		
					dsr.syncDate = new Date(0);
				}
				callInMainThread(listener, dsr);
			}	    		
		});
	}
	
    public void resetData(){
    	// No listener is told when this finishes. All records are flagged in memory first, then
    	// written back in one updateList call.
    	runInBackGroud(new Runnable(){
			@Override
			public void run() {			
				List<DataSyncRecord> list = dataSyncOptRepository.getAll();
				for(DataSyncRecord r:list){
					r.isExcuted = false;
				}
				dataSyncOptRepository.updateList(list);
			}	    		
    	});
    }
}
