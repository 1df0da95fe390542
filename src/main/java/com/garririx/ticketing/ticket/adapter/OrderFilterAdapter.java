/*
 * Lists order status choices as radio buttons with one selected at a time, tracked by position in
 * mSelectedPos. Each button's view id is set to its position, which lets the listener find and
 * uncheck the previously chosen button through the activity. getSelected then returns the chosen
 * entry's value.
 */
package com.garririx.ticketing.ticket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;

public class OrderFilterAdapter extends TicketingBaseAdapter<OrderFilterAdapter.OrderStatus> {

    /**
     * Position of the checked entry. It starts at 0, so the first entry stays selected until the
     * user picks another.
     */
    private int mSelectedPos;

    public OrderFilterAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_order_filter, null);
            holder = new Holder();
            holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        OrderStatus status = getItem(position);

        // The listener is dropped first so that it does not take this change for a tap.
        holder.rbtn.setOnCheckedChangeListener(null);
        holder.rbtn.setChecked(position == mSelectedPos);
        // The id doubles as the position. Tapping row 2 while row 0 is selected finds the view
        // with id 0, unchecks it, and stores 2.
        holder.rbtn.setId(position);
        holder.rbtn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        holder.rbtn.setText(mContext.getString(R.string.radio_button_list_item_text, status.label));
        return convertView;
    }

    /**
     * Returns the value field of the selected entry, not its position.
     */
    public int getSelected() {
        return getItem(mSelectedPos).value;
    }

    /**
     * The adapter's context is cast to Activity in this listener, so the adapter must be built
     * with an Activity.
     */
    class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Unchecks the previous button, looked up by id across the whole activity, if it
                // is on screen, and records the new position.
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

    /**
     * One choice: label is the text shown and value is what getSelected reports.
     */
    public static class OrderStatus {
        public String label;
        public int value;
    }
}
