/*
 * Binds saved ticket searches to list rows, each showing its origin and destination place, and
 * reuses row views through a Holder kept in the view tag.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.TicketSearchHistory;

public class TicketSearchHistoryAdapter extends TicketingBaseAdapter<TicketSearchHistory> {

    public TicketSearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Only a new row inflates the layout and looks up its two text views. Later binds read
        // them from the tag.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_ticket_search_history , null);
            holder = new Holder();
            holder.tvOrigin = (TextView)convertView.findViewById(R.id.tv_origin);
            holder.tvDest = (TextView)convertView.findViewById(R.id.tv_dest);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }

        // Both fields are set on every bind, so a recycled row never keeps another search's
        // places.
        TicketSearchHistory history = getItem(position);
        holder.tvOrigin.setText(history.originPlace);
        holder.tvDest.setText(history.destPlace);

        return convertView;
    }

    class Holder {
        TextView tvOrigin;
        TextView tvDest;
    }
}
