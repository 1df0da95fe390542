/*
 * Binds RegionStation items to list rows showing the name and address. Row views are reused
 * through a Holder kept in the view tag.
 */
package com.garririx.ticketing.discover.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.RegionStation;

/**
 * 地图车站搜索列表，每行显示车站名称和地址。
 */
public class MapStationListAdapter extends TicketingBaseAdapter<RegionStation> {

	public MapStationListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means no row is being recycled; otherwise the cached Holder avoids
		// repeated findViewById calls.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_station_map_list_item, null);
			holder = new Holder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		RegionStation station = getItem(position);
		// Reads the station's public fields directly.
		holder.tvName.setText(station.name);
		holder.tvAddress.setText(station.station_address);

		return convertView;
	}

	class Holder {
		TextView tvName;
		TextView tvAddress;
	}
}
