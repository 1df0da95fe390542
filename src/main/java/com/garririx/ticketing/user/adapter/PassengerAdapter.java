/*
 * Lists a user's passengers and, once switchEditable turns editing on, shows edit and delete
 * buttons on each row. The adapter is the one click listener for both row buttons and for the
 * confirm dialog's OK and Cancel, dispatching on view id, and each button carries the passenger it
 * acts on in its tag. Delete keeps the chosen passenger in mDelPassenger until OK, then calls
 * UserManager.delPassenger while the shared progress view is visible; that visibility is also the
 * busy flag that makes edit and delete taps do nothing until the reply arrives.
 */
package com.garririx.ticketing.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.common.UICallback;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.common.view.gifview.GifView;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.user.PassengerAddFragment;
import com.garririx.ticketing.user.PassengerListFragment;

/**
 * 乘客列表。编辑状态下每行显示修改和删除按钮：
 * 修改把乘客放到 PassengerAddFragment.KEY_UPDATE_PASSENGER 参数下并打开 PassengerAddFragment；
 * 删除先弹框确认，删除成功后由列表页重新加载数据。
 */
public class PassengerAdapter extends TicketingBaseAdapter<Passenger> implements View.OnClickListener {

	private PassengerListFragment mFragment;
	/** 列表页的菊花loading，删除请求进行中时显示 */
	private GifView mProgress;
	/** 是否处于编辑状态 */
	private boolean mEditable;

	/**
	 * Built on the first delete tap and reused after that; only mDelPassenger changes between
	 * uses.
	 */
	private CommonDialog mDelDialog;
	/** 等待确认删除的乘客 */
	private Passenger mDelPassenger;

	public PassengerAdapter(Context context, PassengerListFragment fragment, GifView progress) {
		super(context);
		mFragment = fragment;
		mProgress = progress;
	}

	/**
	 * 切换编辑状态
	 *
	 * @return 切换后是否处于编辑状态
	 */
	public boolean switchEditable() {
		// Rows read mEditable only in getView, so rows already on screen change only when the list
		// redraws them.
		mEditable = !mEditable;
		return mEditable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_passenger, null);
			holder = new Holder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.tvCard = (TextView) convertView.findViewById(R.id.tv_card);
			holder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_edit);
			holder.line = convertView.findViewById(R.id.line);
			holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
			holder.ivEdit.setOnClickListener(this);
			holder.ivDel.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Passenger passenger = getItem(position);
		holder.tvName.setText(passenger.name);
		holder.tvPhone.setText(passenger.linkePhone);
		holder.tvCard.setText(passenger.card);

		// GONE rather than INVISIBLE, so outside edit mode the two buttons and the line view take
		// no space in the row.
		int visibility = mEditable ? View.VISIBLE : View.GONE;
		holder.ivEdit.setVisibility(visibility);
		holder.line.setVisibility(visibility);
		holder.ivDel.setVisibility(visibility);
		// 按钮随行复用，点击时按tag取当前行的乘客
		holder.ivEdit.setTag(passenger);
		holder.ivDel.setTag(passenger);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_edit: {
			if (isLoading()) {
				return;
			}
			UICallback callback = mFragment.getUICallback();
			callback.addFragmentArg(PassengerAddFragment.KEY_UPDATE_PASSENGER, v.getTag());
			callback.contentChange(new PassengerAddFragment(), true);
			break;
		}
		case R.id.iv_del:
			if (isLoading()) {
				return;
			}
			mDelPassenger = (Passenger) v.getTag();
			if (mDelDialog == null) {
				// The cast needs the adapter to have been built with an Activity context; any
				// other Context throws ClassCastException here.
				mDelDialog = new CommonDialog((Activity) mContext);
				mDelDialog.setTitle(R.string.confirm_delete_passenger_title);
				mDelDialog.setContent(R.string.confirm_delete_passenger_content);
				mDelDialog.setBtnOkLabel(R.string.is);
				mDelDialog.setBtnCancelLabel(R.string.isnot);
				mDelDialog.setOnDialogClickListener(this);
			}
			mDelDialog.show();
			break;
		// OK and Cancel reach this method because the dialog was given this adapter as its click
		// listener.
		case R.id.btn_ok:
			mDelDialog.hide();
			delPassenger(mDelPassenger);
			break;
		case R.id.btn_cancel:
			mDelDialog.hide();
			break;
		}
	}

	private void delPassenger(Passenger passenger) {
		// Showing the progress first makes isLoading true, so further edit or delete taps are
		// ignored until the reply hides it again.
		mProgress.setVisibility(View.VISIBLE);
		mProgress.start();
		new UserManager().delPassenger(passenger, new HandleDataAbsListener<ResultTemplate<Passenger>>() {
			@Override
			public void onHandleFinish(ResultTemplate<Passenger> template) {
				// The progress is hidden on every outcome, so after a failed delete the list
				// responds to taps again.
				mProgress.stop();
				mProgress.setVisibility(View.GONE);
				if (template.isSuccess) {
					// 重新加载列表
					mFragment.loadData();
				} else if (template.errorCode == Constants.ERROR_CODE_NETWORK) {
					UIUtils.showToast(mContext, R.string.failed_network_error);
				} else {
					UIUtils.showToast(mContext, R.string.failed_del_passenger);
				}
			}
		});
	}

	/** 请求进行中（loading可见）时不响应操作 */
	private boolean isLoading() {
		return mProgress.getVisibility() == View.VISIBLE;
	}

	class Holder {
		TextView tvName;
		TextView tvPhone;
		TextView tvCard;
		ImageView ivEdit;
		View line;
		ImageView ivDel;
	}
}
