/*
 * Uses one form to both add and edit a passenger: if the KEY_UPDATE_PASSENGER fragment arg holds a
 * Passenger, the fields are filled from it and the title and failure text switch to the update
 * wording. Save checks the name, phone and ID card in that order and stops at the first failure
 * with a toast. It then writes the values into the passenger (the existing one or a new one),
 * including the logged-in user's id, and calls addOrUpdatePassenger. Both success and the left
 * button clear the arg before finishing, so the next open starts in add mode.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.IDCardUtils;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

public class PassengerAddFragment  extends BaseFragment {
	
	public static final String KEY_UPDATE_PASSENGER = "PassengerAddFragment_update_passenger";
	
	private EditText mEtRealName;
	private EditText mEtTel;
	private EditText mEtCard;
	
	private Passenger mPassenger;
	/**
	 * Chosen in onCreateView for add or update mode and passed to onCommonError when the save
	 * fails.
	 */
	private String mFailedTip = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_passenger_add, null);
		
		initLeftButton(v);
		initRightButton(v, R.string.save);
		

		mEtRealName = (EditText)v.findViewById(R.id.et_real_name);
		mEtTel = (EditText)v.findViewById(R.id.et_tel);
		mEtCard = (EditText)v.findViewById(R.id.et_user_card);
		
		// An absent arg yields null, which selects add mode below.
		mPassenger = (Passenger)mUICallback.getFragmentArg(KEY_UPDATE_PASSENGER);
		if (mPassenger != null)
		{
			initTitle(v, R.string.update_passenger);
			mEtRealName.setText(mPassenger.name);
			mEtTel.setText(mPassenger.linkePhone);
			mEtCard.setText(mPassenger.card);
			mFailedTip = getString(R.string.failed_to_update_passenger);
		}
		else
		{
			initTitle(v, R.string.add_passenger);
			mFailedTip = getString(R.string.failed_to_add_passenger);
		}
		
		return v;
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.clearFragmentArg(KEY_UPDATE_PASSENGER);
			mUICallback.finishFragment();
			break;
			
		case R.id.layout_right:
			
			String realName = mEtRealName.getText().toString();
			String card = mEtCard.getText().toString();
			String userTel = mEtTel.getText().toString();

			if (TextUtils.isEmpty(realName)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_realname);
				return;
			}

			// The limit counts bytes in the platform's default charset (UTF-8 on Android), not
			// characters. One ASCII letter is 1 byte and is rejected, while one CJK character is 3
			// bytes and passes; seven CJK characters make 21 bytes and are rejected.
			if (realName.getBytes().length < 2 
					|| realName.getBytes().length > 20) {
				UIUtils.showToast(getActivity(), R.string.input_tip_realname_error);
				return;
			}

			if (TextUtils.isEmpty(userTel)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_phone);
				return;
			}

			if (!StringUtils.isValidPhone(userTel)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_phone_error);
				return;
			}

			if (TextUtils.isEmpty(card)) {

				UIUtils.showToast(getActivity(), R.string.input_tip_card);
				return;
			}

			if (!IDCardUtils.isValid(card)) {

				UIUtils.showToast(getActivity(), R.string.input_tip_card_error);
				return;
			}
			
			UserManager manager = new UserManager();
			
			// In edit mode the passed-in object is reused, so any fields not set below keep their
			// values.
			if (mPassenger == null)
				mPassenger = new Passenger();
			
			// Needs a logged-in user, since the id is read straight from AccessInfo's current
			// user.
			mPassenger.passengerId = AccessInfo.getInstance().getUser().id;
			mPassenger.name = realName;
			mPassenger.card = card;
			mPassenger.linkePhone = userTel;
			
			manager.addOrUpdatePassenger(mPassenger, new HandleDataAbsListener<ResultTemplate<Boolean>>() {
				@Override
				public void onHandleFinish(ResultTemplate<Boolean> template) {
					super.onHandleFinish(template);
					
					// The result is dropped while the fragment is paused; no progress is shown in
					// this flow.
					if (mIsPause)
						return;
					
					if (template.isSuccess)
					{
						// The arg is cleared so that the next open of this fragment starts in add
						// mode.
						mUICallback.clearFragmentArg(KEY_UPDATE_PASSENGER);
						mUICallback.finishFragment();
					}
					else
					{
						onCommonError(template, mFailedTip);
					}
				}
			});
			
			break;
		}
	}
}
