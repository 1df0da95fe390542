/*
 * Binds bus run rows for a list and reuses row views through a Holder kept in each view's tag.
 * Each row shows departure time, bus type, start and end stations, seats left and full fare. A
 * via-station line appears only when it adds information, and the background alternates by
 * position.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.BusRunInfo;

public class BusRunListAdapter extends TicketingBaseAdapter<BusRunInfo> {

    public BusRunListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // A new row inflates the layout once and caches its views in the tag. Recycled rows reuse
        // them, so every field below is set on each bind to avoid showing a previous run's data.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_bus_run , null);
            holder = new Holder();
            holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
            holder.tvBusType = (TextView)convertView.findViewById(R.id.tv_bus_type);
            holder.tvOriginPlace = (TextView)convertView.findViewById(R.id.tv_origin_place);
            holder.tvDestPlace = (TextView)convertView.findViewById(R.id.tv_dest_place);
            holder.tvPassPlace = (TextView)convertView.findViewById(R.id.tv_pass_place);
            holder.tvLeftSeats = (TextView)convertView.findViewById(R.id.tv_left_seats);
            holder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
            holder.layoutPass = convertView.findViewById(R.id.layout_pass);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }

        BusRunInfo runInfo = getItem(position);
        holder.tvTime.setText(runInfo.actualStarTime);
        holder.tvBusType.setText(runInfo.carType);
        holder.tvOriginPlace.setText(runInfo.startStationName);
        holder.tvDestPlace.setText(runInfo.endStationName);

        // The via line is hidden when either station name is empty or the target equals the end
        // station. For example, end "X" with target "Y" shows "Y", while "X" for both hides the
        // line.
        if(TextUtils.isEmpty(runInfo.endStationName) || TextUtils.isEmpty(runInfo.targetStationName)
                || runInfo.endStationName.equals(runInfo.targetStationName)) {
            holder.layoutPass.setVisibility(View.GONE);
        }
        else {
            holder.layoutPass.setVisibility(View.VISIBLE);
            holder.tvPassPlace.setText(runInfo.targetStationName);
        }
        holder.tvLeftSeats.setText(mContext.getString(R.string.left_seats, runInfo.seatsLeft));
        holder.tvPrice.setText(mContext.getString(R.string.price, runInfo.fullFare));

        // Even positions get the white selector and odd ones the gray: row 0 is white, row 1 gray,
        // row 2 white.
        convertView.setBackgroundResource(position%2 == 0 ?
            R.drawable.list_item_white_selector : R.drawable.list_item_gray_selector);

        return convertView;
    }

    class Holder {
        TextView tvTime;
        TextView tvBusType;
        TextView tvOriginPlace;
        TextView tvDestPlace;
        TextView tvPassPlace;
        TextView tvLeftSeats;
        TextView tvPrice;

        View layoutPass;
    }
}
