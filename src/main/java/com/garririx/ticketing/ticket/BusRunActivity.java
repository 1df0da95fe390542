/*
 * Hosts the bus run list screen. It copies the travel date and the origin and destination stations
 * from the launching intent into shared fragment arguments, then shows the list fragment. A
 * calendar result that comes back is stored as a fragment argument too.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseFragmentActivity;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.domain.model.RegionStation;

import java.util.Date;

public class BusRunActivity extends BaseFragmentActivity {
    private BusRunListFragment mBusRunListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Date date = (Date) getIntent().getSerializableExtra("BusRunFragment_calendar");
        RegionStation rsOrigin = (RegionStation) getIntent().getSerializableExtra("BusRunFragment_origin_place");
        RegionStation rsDest = (RegionStation) getIntent().getSerializableExtra("BusRunFragment_dest_place");
        // Extras are copied without checks, so the fragment must cope when one of the three is
        // missing.
        addFragmentArg("BusRunFragment_calendar",date);
        addFragmentArg("BusRunFragment_origin_place",rsOrigin);
        addFragmentArg("BusRunFragment_dest_place",rsDest);
        mBusRunListFragment = new BusRunListFragment();
        onContentChange(mBusRunListFragment,false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is attached again on every resume, after onCreate has created the fragment.
        if(mBusRunListFragment != null){
            mBusRunListFragment.setUICallback(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is on the result code, not the request code, so any child that returns
        // RESULT_CODE_SELECT_CALENDAR counts as a date pick. The new date goes under SELECT_DATE,
        // not under the key set in onCreate.
        switch(resultCode) {
            case Constants.RESULT_CODE_SELECT_CALENDAR:

                Bundle bundle = data.getExtras();
                if(bundle != null){
                    Date date = (Date) bundle.get("SELECT_DATE");
                    addFragmentArg("SELECT_DATE",date);
                }
                break;
        }
    }
}
