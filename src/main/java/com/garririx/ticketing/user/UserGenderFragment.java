/*
 * Lets the logged-in user switch between male and female, stored in User.sex. The radio buttons
 * start from the current value. Taps on the two rows only move the check, and nothing is sent
 * until Save. Save writes the choice into the shared User from AccessInfo and calls updateUser; a
 * failure puts mOldSex back and shows the common error, and success closes the screen.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/**
 * 更改性别
 * 
 */
public class UserGenderFragment extends BaseFragment {
	
	private User mUser;
	private RadioButton mRbtnFemale;
	private RadioButton mRbtnMale;
	/**
	 * Captured once in onCreateView, so a rollback returns to the value the screen opened with.
	 */
	private int mOldSex;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_gender, null);
		
		initLeftButton(v);
		initTitle(v, R.string.modify_gender);
		initRightButton(v, R.string.save);
		
		View layoutMale = v.findViewById(R.id.layout_male);
		View layoutFemale = v.findViewById(R.id.layout_female);
		
		mRbtnMale = (RadioButton) v.findViewById(R.id.rbtn_male);
		mRbtnFemale = (RadioButton) v.findViewById(R.id.rbtn_female);
		
		// The rows, not the radio buttons, get the click listeners; each row tap sets both buttons
		// so exactly one stays checked.
		layoutMale.setOnClickListener(this);
		layoutFemale.setOnClickListener(this);
		
		mUser = AccessInfo.getInstance().getUser();
		mOldSex = mUser.sex;
		if(mUser.sex == 0) {
			mRbtnMale.setChecked(true);
			mRbtnFemale.setChecked(false);
		} else {
			mRbtnMale.setChecked(false);
			mRbtnFemale.setChecked(true);
		}
		
		initLoading(v);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_male: {
			// A tap only checks the button. Save then sends whatever value was picked last,
			// 0 for male and 1 for female.
			mRbtnMale.setChecked(true);
			mRbtnFemale.setChecked(false);
			break;
		}
		case R.id.layout_female: {
			mRbtnMale.setChecked(false);
			mRbtnFemale.setChecked(true); 
			break;
		}
		case R.id.layout_left: {
			mUICallback.finishFragment();
			break;
		}
		case R.id.layout_right: {
			showProgress();
			// Male checked gives 0, otherwise 1; the shared User is changed before the server
			// replies.
			mUser.sex = mRbtnMale.isChecked() ? 0 : 1;
			UserManager userManager = new UserManager();
			userManager.updateUser(mUser, new HandleDataAbsListener<ResultTemplate<Boolean>>() {
				
				@Override
				public void onHandleFinish(ResultTemplate<Boolean> template) {
					if (!template.isSuccess) {
						// Restores the value from screen creation, also when the fragment is paused.
						mUser.sex = mOldSex;
					}
					// While paused, the progress stays and the screen stays open; only the
					// rollback above has run.
					if (!mIsPause) {
						hideProgress();
						if (template.isSuccess) {
							mUICallback.finishFragment();
						} else {
							onCommonError(template);
						}
					}
				}
		
			});
            break;
        }
		}
	}

}
