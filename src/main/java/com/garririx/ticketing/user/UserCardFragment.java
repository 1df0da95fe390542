/*
 * Edits the logged-in user's ID card number. The field is filled from the User held by AccessInfo.
 * Save trims the input and rejects it with a toast if it is empty or fails IDCardUtils. It then
 * writes the number into that same User and sends it with updateUser; a failure restores the
 * previous number, and on success the screen closes if it is not paused.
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
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/**
 * 更改身份证
 * 
 */
public class UserCardFragment extends BaseFragment {
	
	private User mUser;
	private EditText mEtCard;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_card, null);
		
		initLeftButton(v);
		initTitle(v, R.string.modify_card);
		initRightButton(v, R.string.save);
		
		mEtCard = (EditText) v.findViewById(R.id.et_card);
		
		mUser = AccessInfo.getInstance().getUser();
		mEtCard.setText(mUser.card);
		
		initLoading(v);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_right: 
			final UserManager userManager = new UserManager();
			// Trimmed first, so input made only of spaces counts as empty.
			final String card = mEtCard.getText().toString().trim();
			// Emptiness is checked before format, so each case gets its own message.
			if(TextUtils.isEmpty(card)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_card);
				return;
			} else if(!IDCardUtils.isValid(card)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_card_error);
				return;
			}
			
			if(mUser != null) {
				showProgress();
				final String oldCard = mUser.card;
				// Set before the request so updateUser sends the new number; oldCard keeps the
				// previous value for rollback.
				mUser.card = card;
				
				userManager.updateUser(mUser,
						new HandleDataAbsListener<ResultTemplate<Boolean>>() {

							@Override
							public void onHandleFinish(
									ResultTemplate<Boolean> template) {
								// The old card comes back also while paused; onPause has hidden
								// the progress already.
								if(!template.isSuccess) {
									mUser.card = oldCard;
								}
								// While paused nothing more happens: the screen stays open and no
								// error is shown.
								if(!mIsPause) {
									hideProgress();
									if(template.isSuccess) {
										mUICallback.finishFragment();
									} else {
										onCommonError(template);
									}
								}
							}
					
				});
			}
			break;
		}
	}

}
