/*
 * Binds a list of stations grouped by their pinyinFirstChar. A header with that character and a
 * divider line appear on the first row of each group, and the class answers side bar lookups
 * through SideBarListener. getView records each group's header row in mSectionPositionMap as it
 * binds, and getSectionPosition uses that map or, when the group is missing from it, scans the
 * data. The grouping assumes the data is sorted so that each group's stations are contiguous.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.common.view.SideBarListener;
import com.garririx.ticketing.domain.model.RegionStation;

import java.util.HashMap;

public class RegionStationAdapter extends TicketingBaseAdapter<RegionStation> implements SideBarListener {
	
	/**
	 * Maps a group character to the position of the row that last showed its header.
	 */
	private HashMap<String, Integer> mSectionPositionMap = null;
	
	public RegionStationAdapter(Context context) {
		super(context);
		
		mSectionPositionMap = new HashMap<String, Integer>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
        if(convertView == null) {
        	holder = new Holder();
            convertView = mLayoutInflater.inflate(R.layout.item_region_station , null);
            holder.tvCategory = (TextView)convertView.findViewById(R.id.tv_catalog);
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
            holder.viewLine = convertView.findViewById(R.id.view_line);
            convertView.setTag(holder);
        }
        else {
        	holder = (Holder)convertView.getTag();
        }
        
        RegionStation station = mDataList.get(position);
        
        if(position == 0) {
        	holder.tvCategory.setVisibility(View.VISIBLE);
        	holder.viewLine.setVisibility(View.VISIBLE);
        	
        	holder.tvCategory.setText(station.pinyinFirstChar);
        	// The section map is filled as rows are bound. Until a group's first row has been
        	// displayed, getSectionPosition looks that group up in the data.
        	mSectionPositionMap.put(station.pinyinFirstChar, position);
        }
        else {
	        // A row starts a group when its character differs from the previous row's. With
	        // characters A, A, B, rows 0 and 2 show headers and row 1 hides them.
	        String lastCatalog = mDataList.get(position - 1).pinyinFirstChar;
	        if (station.pinyinFirstChar.equals(lastCatalog)) {
	            holder.tvCategory.setVisibility(View.GONE);
	            holder.viewLine.setVisibility(View.GONE);
	        } 
	        else {
	        	holder.tvCategory.setVisibility(View.VISIBLE);
	        	holder.viewLine.setVisibility(View.VISIBLE);
	        	
	            holder.tvCategory.setText(station.pinyinFirstChar);
	            mSectionPositionMap.put(station.pinyinFirstChar, position);
	        }
        }

        holder.tvName.setText(station.name);

        return convertView;
	}

	@Override
	public int getSectionPosition(String section) {
		if (!mSectionPositionMap.containsKey(section)) {
			// The group's first row has not been bound yet: it is looked up in the data.
			for (int i = 0; i < getCount(); i++) {
				if (section.equals(getItem(i).pinyinFirstChar)) {
					return i;
				}
			}
		}
		// Reached when the map already holds the section or when the scan found no match. An
		// unknown section yields -1.
		return mSectionPositionMap.containsKey(section) ?
				mSectionPositionMap.get(section).intValue() : -1;
	}
	
	class Holder {
		TextView tvName;
		TextView tvCategory;
		View viewLine;
	}
}
