package com.garririx.ticketing.ticket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.ticket.BusRunFilterFragment;

import java.util.List;

/**
 * Single-choice list of stations. Each row is its own RadioButton with no shared group, so the
 * selection is tracked by hand in mSelectedPos.
 */
public class BusRunFilterAdapter extends TicketingBaseAdapter<RegionStation> {

    private int mSelectedPos;

    public BusRunFilterAdapter(Context context) {
        super(context);
    }

    @Override
	public void setData(List<RegionStation> list) {
	    super.setData(list);
	    // A fresh list starts with the first entry selected.
	    mSelectedPos = 0;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_bus_run_filter, null);
			holder = new Holder();
			holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

        RegionStation rs = getItem(position);
        // -1001 marks the "all" entry
		if (rs.id != BusRunFilterFragment.REGION_STATION_ALL_CITY_ID) {
			holder.rbtn.setText(mContext.getString(R.string.radio_button_list_item_text, rs.name));
        } else {
			holder.rbtn.setText(mContext.getString(R.string.all));
		}

		// The selected row is checked on every bind; the old listener is dropped first so that
		// it does not take this change for a tap.
		holder.rbtn.setOnCheckedChangeListener(null);
		holder.rbtn.setChecked(position == mSelectedPos);
		// The position is used as the view id. The listener finds the previously checked button
		// with findViewById(mSelectedPos) and reads the new position from getId().
		holder.rbtn.setId(position);
		holder.rbtn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
		return convertView;
	}
	 
    /**
     * Returns row 0 until another row becomes checked.
     */
    public RegionStation getSelected() {
		return getItem(mSelectedPos);
    }
	 
	class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if (isChecked) {
			    // Unchecks the previous button, looked up by id across the whole activity, if it is
			    // on screen, and records the new position.
			    RadioButton tempButton = (RadioButton) ((Activity) mContext).findViewById(mSelectedPos);
			    if (tempButton != null) {
				    tempButton.setChecked(false);
			    }
			    mSelectedPos = buttonView.getId();
		    }
        }
	 }

	class Holder {
		RadioButton rbtn;
	}
}
