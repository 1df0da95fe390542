/*
 * Gives every manager shared ways to move work between threads. A cached thread pool runs
 * background tasks, one HandlerThread runs delayed or serialized tasks, and a main-looper Handler
 * posts results back to listeners on the UI thread. All four are static, created by the first
 * BaseManager constructor and reused by every subclass. clearData and clearDataSyncRecord follow
 * the usual path: check state on the caller's thread, do repository work in the pool, then post
 * the boolean result to the listener on the main thread.
 */
package com.garririx.ticketing.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.domain.repository.DataSyncRecordRepository;
import com.garririx.ticketing.domain.repository.PassengerRepository;
import com.garririx.ticketing.domain.repository.RegionStationRepository;
import com.garririx.ticketing.domain.repository.TicketSearchHistoryRepository;
import com.garririx.ticketing.domain.repository.impl.DataSyncRecordRepositoryImpl;
import com.garririx.ticketing.domain.repository.impl.PassengerRepositoryImpl;
import com.garririx.ticketing.domain.repository.impl.RegionStationRepositoryImpl;
import com.garririx.ticketing.domain.repository.impl.TicketSearchHistoryRepositoryImpl;
import com.garririx.ticketing.manager.common.HandleDataListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class BaseManager {
	public final String DELAY_THREAD_NAME = "delayThread";
    private static ThreadPoolExecutor threadPool;
    private static HandlerThread delayThread;
    private static Handler delayThreadHandler;
    protected static Handler mainHandler ;
   
    
    public BaseManager(){
        // Only threadPool is tested, but all four statics are set together in this block, so one
        // check covers them.
        if (threadPool == null){
            threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();// 有缓冲池线程
            mainHandler = new Handler(Looper.getMainLooper());
            delayThread = new HandlerThread(DELAY_THREAD_NAME);
            // The thread must be started before getLooper, which waits until the thread's looper
            // exists.
            delayThread.start();
            delayThreadHandler = new Handler(delayThread.getLooper());
        }
    }

    public Future<?> runInBackGroud(Runnable r) {
        // Exceptions thrown by r are kept in the returned Future rather than rethrown on any
        // thread.
        return threadPool.submit(r);
    }

    public static Handler getMainHandler(){
        return mainHandler;
    }

    public void runInMainThread(Object object,String functionName,Object [] args){
        // Invokes functionName on object by reflection on the main thread; see InvokeRunnable for
        // what the target method must look like.
        mainHandler.post(new InvokeRunnable(object,functionName,args));
    }

    public void runInMainThread(Runnable r){
        mainHandler.post(r);
    }

    public void runInDelayBackThread(Runnable r,long delay){
        // Removing r first means posting the same Runnable again restarts its delay instead of
        // queuing a second run. For example, two calls with delay 500 made 200 ms apart run r
        // once, 500 ms after the second call.
        delayThreadHandler.removeCallbacks(r);
        delayThreadHandler.postDelayed(r, delay);
    }


    public void runInSingleThread(Runnable r) {
    	// Tasks run one at a time on the delay thread, in the order they were posted.
    	delayThreadHandler.post(r);
    }


    /**
     * Looks up a public method whose parameter types are exactly the runtime classes of the
     * arguments, so every argument must be non-null. Lookup failures and exceptions from the
     * invoked method are printed, not rethrown.
     */
    private class InvokeRunnable implements Runnable{

        private Object object;
        private String functionName ;
        private Object [] args;

        public InvokeRunnable(Object object,String functionName,Object [] args){
            this.object = object;
            this.functionName = functionName;
            this.args = args;
        }

        @Override
        public void run() {
            Class cls = object.getClass();

            Class [] argTypes = new Class[args.length];
            for(int i=0,length = args.length;i < length; i++) {
            	
                argTypes[i] = args[i].getClass();
            }

            try {
                Method method = cls.getMethod(functionName, argTypes);
                method.invoke(object,args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected <T> void callInMainThread(final HandleDataListener<T> listener){
		// A null listener means nothing is posted.
		if (listener != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onHandleFinish();

				}
			});
		}
	}
    
    protected <T> void callInMainThread(final HandleDataListener<T> listener,final T result){
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onHandleFinish(result);
				}
			});

		}
	}
    
    protected User checkAuth(){
    	User user = AccessInfo.getInstance().getUser();
		// A stored user counts as signed in only while a non-empty token is also present;
		// otherwise null is returned.
		if(user!=null&&TextUtils.isEmpty(AccessInfo.getInstance().getToken())){
			user = null;
		}
		return user;
    }
    
    protected <T> ResultTemplate<T> getResultTemplate(){    	
		return new ResultTemplate<T>();
    }


    public void clearData(final HandleDataListener<Boolean> listener){
    	final User user = checkAuth();
    	// The auth check runs on the caller's thread. When it fails, the listener is called there
    	// directly with false instead of being posted to the main thread.
    	if(user != null){
	    	BaseManager.this.runInBackGroud(new Runnable(){
				@Override
				public void run() {			
					try {
						Context context = TicketingApplication.getContext();
				    	DataSyncRecordRepository dsrRepository = new DataSyncRecordRepositoryImpl(context);
				    	PassengerRepository passengerRepository = new PassengerRepositoryImpl(context);
				    	RegionStationRepository rsRepository = new RegionStationRepositoryImpl(context);
				    	TicketSearchHistoryRepository tshRepository = new TicketSearchHistoryRepositoryImpl(context);  
			    	   	// The clears catch their own errors and return false; true is reported
			    	   	// only when every clear succeeded.
			    	   	boolean cleared = dsrRepository.clear();
						// The non-short-circuit &= still runs every remaining clear after one
						// returns false.
						cleared &= passengerRepository.clear(user.id);
						cleared &= rsRepository.clear();
						cleared &= tshRepository.clearByUserId(user.id);						
			    	   	BaseManager.this.callInMainThread(listener, cleared);
					} catch (Exception e) {				
						// Reached when a repository constructor throws, for example when its DAO
						// cannot be created.
						BaseManager.this.callInMainThread(listener, false);
					}	
				}	    		
	    	});
    	}else{
    		listener.onHandleFinish(false);
    	}
    }
    
    public void clearDataSyncRecord(final HandleDataListener<Boolean> listener){
    	// No auth check here. The listener gets true even if clear() reports failure; false comes
    	// only from an exception.
    	BaseManager.this.runInBackGroud(new Runnable(){
			@Override
			public void run() {			
				try {
					Context context = TicketingApplication.getContext();
			    	DataSyncRecordRepository dsrRepository = new DataSyncRecordRepositoryImpl(context);   
		    	   	dsrRepository.clear();					
		    	   	BaseManager.this.callInMainThread(listener, true);
				} catch (Exception e) {				
					BaseManager.this.callInMainThread(listener, false);
				}	
			}	    		
    	});
    }
   
    
}
