/*
 * Lists past searches for the origin and destination pickers, showing one end of each
 * TicketSearchHistory as chosen by the side fixed at construction. Rows are recycled through a
 * Holder kept in each view's tag.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.TicketSearchHistory;

/**
 * 出发地/目的地选择页的历史搜索列表。每行只显示一端：
 * side 为 0 显示出发地（OriginPlaceActivity），为 1 显示目的地（DestPlaceActivity）。
 */
public class TicketSearchHistoryListAdapter extends TicketingBaseAdapter<TicketSearchHistory> {

	/** 0：出发地，1：目的地 */
	private int mSide;

	public TicketSearchHistoryListAdapter(Context context, int side) {
		super(context);
		mSide = side;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A row is inflated only when none can be recycled, so findViewById runs once per row.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_ticket_search_history_list, null);
			holder = new Holder();
			holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		TicketSearchHistory history = getItem(position);
		// Only a side of exactly 1 selects destPlace; 0 or any other value shows originPlace.
		holder.tvPlace.setText(mSide == 1 ? history.destPlace : history.originPlace);

		return convertView;
	}

	class Holder {
		TextView tvPlace;
	}
}
