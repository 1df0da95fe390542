/*
 * Renders station search results as list rows that show only each RegionStation's name, reusing
 * recycled rows through a Holder kept in the row's tag.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.RegionStation;

/**
 * 站点搜索结果列表，每行只显示站点名称。
 */
public class PlaceSearchAdapter extends TicketingBaseAdapter<RegionStation> {

	public PlaceSearchAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A row is inflated only when the list has none to recycle, and a recycled row already
		// carries its Holder in its tag, so the TextView lookup happens once per row.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_act_search_place, null);
			holder = new Holder();
			holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		RegionStation station = getItem(position);
		holder.tvPlace.setText(station.name);

		return convertView;
	}

	class Holder {
		TextView tvPlace;
	}
}
