/*
 * Background worker that runs one of two synchronous loads, chosen by an integer stored under
 * KEY_ACTION in the starting intent. LOAD_PRE_DATA fetches origin region stations through the
 * ticket manager, and LOAD_LOGINED_USER_DATA fetches the signed-in user's passengers through the
 * user manager.
 */
package com.garririx.ticketing.service;

import android.app.IntentService;
import android.content.Intent;

import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

import java.util.List;

public class LoadDataService extends IntentService {
    public static final String ACTION_NAME = "com.garririx.ticketing.service.loaddataservice";
    public static final int LOAD_PRE_DATA = 1;
    public static final int LOAD_LOGINED_USER_DATA = 2;
    public static final String KEY_ACTION = "LoadDataService_action";

    /**
     * The system creates a declared service through a public no-argument constructor, so this one
     * must stay.
     */
    public LoadDataService() {
        super("LoadDataService");
    }

    public LoadDataService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the IntentService worker thread, and the intent must carry extras. A
        // missing KEY_ACTION reads as 0, which matches no case and does nothing.
        int action = intent.getExtras().getInt(KEY_ACTION);
        switch (action) {
            case LOAD_PRE_DATA:
                loadPreLoadData();
                break;

            case LOAD_LOGINED_USER_DATA:
                loadLoginedUserData();
                break;

            default:
                break;
        }
    }

    private void loadPreLoadData(){
        TicketManager ticketManager = new TicketManager();
        // The listener only forwards to the base handler, so whatever this load leaves behind
        // comes from the manager or the base listener, not from this service.
        ticketManager.getOriginRegionStationCityListWithSync(new HandleDataAbsListener<ResultTemplate<List<RegionStation>>>(){
            @Override
            public void onHandleFinish(ResultTemplate<List<RegionStation>> o) {
                super.onHandleFinish(o);
            }
        });
    }
    private void loadLoginedUserData() {
        UserManager userManager = new UserManager();
        userManager.getPassengerListWithSync(new HandleDataAbsListener<ResultTemplate<List<Passenger>>>(){
            @Override
            public void onHandleFinish(ResultTemplate<List<Passenger>> o) {
                super.onHandleFinish(o);
            }
        });
    }
}
