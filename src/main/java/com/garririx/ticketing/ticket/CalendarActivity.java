/*
 * Lets the user pick one departure date between today and the end date that DateUtils.getAfterDate
 * gives for 15, and returns it to the caller. The chosen Date goes on the launching intent under
 * KEY_SELECT_DATE. It is sent back with Constants.RESULT_CODE_SELECT_CALENDAR as the result code
 * rather than RESULT_OK, so the caller has to check for that code.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.view.calendar.CalendarPickerView;

import java.util.Date;

public class CalendarActivity extends BaseActivity {

    /**
     * Extra key for the picked Date. BusRunListFragment reads a fragment argument under this same
     * key.
     */
    public static final String KEY_SELECT_DATE = "SELECT_DATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);
        initLeftButton();
        initTitle(R.string.select_depart_date);

        CalendarPickerView calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        Date date = new Date();
        Date endDate = DateUtils.getAfterDate(date, 15);
        // Single selection with today preselected, so an unselect event needs no handling.
        calendar.init(date, endDate)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(new Date());
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

            @Override
            public void onDateUnselected(Date date) {
            }

            @Override
            public void onDateSelected(Date date) {
                if (date != null) {
                    Intent intent = getIntent();
                    intent.putExtra(KEY_SELECT_DATE, date);
                    setResult(Constants.RESULT_CODE_SELECT_CALENDAR, intent);
                    finish();
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }

}
