/*
 * Binds order rows for a list: order number, origin and destination taken from the order's
 * runLine, submission time and a status name. The status names are loaded once from the
 * order_status array in the constructor and indexed by each order's status code. Every field is
 * set or cleared on each bind, so recycled rows keep no old text.
 */
package com.garririx.ticketing.ticket.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

public class OrderListAdapter extends TicketingBaseAdapter<ResultOrderInfoBean> {

    /**
     * Status names in code order, with code 1 mapping to the first entry.
     */
    private String[] mOrderStatus;

    public OrderListAdapter(Context context) {
        super(context);

        mOrderStatus = context.getResources().getStringArray(R.array.order_status);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_ticket_order_list , null);
            holder = new Holder();
            holder.tvOrderNum = (TextView)convertView.findViewById(R.id.tv_order_num);
            holder.tvOrigin = (TextView)convertView.findViewById(R.id.tv_origin);
            holder.tvDest = (TextView)convertView.findViewById(R.id.tv_dest);
            holder.tvSubmitOrderTime = (TextView)convertView.findViewById(R.id.tv_submit_order_time);
            holder.tvOrderStatus = (TextView)convertView.findViewById(R.id.tv_order_status);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }

        ResultOrderInfoBean info = getItem(position);
        
        holder.tvOrderNum.setText(mContext.getString(R.string.order_num_label, info.orderNo));

        // Only a two-part "origin,dest" value fills these fields. Any other value empties them.
        if(!TextUtils.isEmpty(info.runLine)) {
            // Splitting "A,B" gives two parts, while "A,B,C" gives three and clears both fields.
            String[] arr = info.runLine.split(",");
            if(arr != null && arr.length == 2) {
                holder.tvOrigin.setText(arr[0]);
                holder.tvDest.setText(arr[1]);
            } else {
                holder.tvOrigin.setText("");
                holder.tvDest.setText("");
            }
        }
        else {
            holder.tvOrigin.setText("");
            holder.tvDest.setText("");
        }

        if(!TextUtils.isEmpty(info.orderTime)) {
        	final String orderTime = mContext.getString(R.string.submit_order_time, info.orderTime);
            // The formatted text loses its last three characters before display. An empty
            // orderTime clears the field instead of being formatted.
            holder.tvSubmitOrderTime.setText(orderTime.substring(0, orderTime.length()-3));
        }
        else {
            holder.tvSubmitOrderTime.setText("");
        }

        // Codes are 1-based. With a four-entry array, code 4 shows the fourth name, while 0,
        // negative codes and 5 show nothing.
        if(info.orderStatus > 0 && info.orderStatus <= mOrderStatus.length) {
            holder.tvOrderStatus.setText(mOrderStatus[info.orderStatus - 1]);
        }
        else {
            holder.tvOrderStatus.setText("");
        }
        
        return convertView;
    }

    class Holder {
        TextView tvOrderNum;
        TextView tvOrigin;
        TextView tvDest;
        TextView tvSubmitOrderTime;
        TextView tvOrderStatus;
    }
}
