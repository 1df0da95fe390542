/*
 * Single-choice passenger list in which the adapter is each row's click listener: a tap records
 * that row's passenger as the selection and redraws the list, and getView then checks only the row
 * whose passenger equals the selection. The selection starts as the passenger given to the
 * constructor and is read back through getSelectedPassenger.
 */
package com.garririx.ticketing.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.common.UICallback;
import com.garririx.ticketing.domain.model.Passenger;

/**
 * 乘客单选列表：点击一行即选中该乘客，选中行的单选按钮打勾。
 */
public class PassengerSelectAdapter extends TicketingBaseAdapter<Passenger> implements View.OnClickListener {

	/** 当前选中的乘客，未选时为null */
	private Passenger mSelectedPassenger;

	/**
	 * @param selectedPassenger 初始选中的乘客，可为null
	 * @param callback 所在fragment的回调，列表本身不需要用到
	 */
	public PassengerSelectAdapter(Context context, Passenger selectedPassenger, UICallback callback) {
		super(context);
		mSelectedPassenger = selectedPassenger;
	}

	public Passenger getSelectedPassenger() {
		return mSelectedPassenger;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_passenger_select, null);
			holder = new Holder();
			holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.tvCard = (TextView) convertView.findViewById(R.id.tv_card);
			// The listener is attached once per inflated row; it finds the passenger through the
			// Holder in the tag, so recycled rows need no new listener.
			convertView.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Passenger passenger = getItem(position);
		// Set on every bind, because a recycled row's Holder would otherwise still point at the
		// passenger that row showed before.
		holder.passenger = passenger;
		holder.tvName.setText(passenger.name);
		holder.tvPhone.setText(passenger.linkePhone);
		holder.tvCard.setText(passenger.card);
		// Passenger.equals比较的是id
		holder.rbtn.setChecked(passenger.equals(mSelectedPassenger));

		return convertView;
	}

	@Override
	public void onClick(View v) {
		Holder holder = (Holder) v.getTag();
		mSelectedPassenger = holder.passenger;
		// Redrawing every visible row removes the check from the previous selection; tapping the
		// selected row again leaves it selected.
		notifyDataSetChanged();
	}

	class Holder {
		RadioButton rbtn;
		TextView tvName;
		TextView tvPhone;
		TextView tvCard;
		Passenger passenger;
	}
}
