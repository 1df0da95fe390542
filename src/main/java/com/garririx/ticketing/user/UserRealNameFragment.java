/*
 * Edits the user's real name. The field is prefilled from the AccessInfo user. Save trims the
 * text, requires it to be non-empty and 2 to 20 bytes long, and then sends the whole User through
 * UserManager.updateUser. The name is written into the shared User before the request and restored
 * if the server reports failure. The callback skips UI work while the fragment is paused.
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
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/***
 * 用户真实姓名类
 * 
 */
public class UserRealNameFragment extends BaseFragment{

	private EditText mEtRealName;// 用户名
	private User mUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_realname, null);
		initLeftButton(v);
		initTitle(v, R.string.modify_username);
		initRightButton(v, R.string.save);
		mEtRealName = (EditText) v.findViewById(R.id.et_real_name);

		// Same shared instance that AccessInfo returns, so the name change is visible elsewhere
		// while the request runs and after it succeeds.
		mUser = AccessInfo.getInstance().getUser();
		mEtRealName.setText(mUser.name);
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
			final String realname = mEtRealName.getText().toString().trim();
			// An empty or all-whitespace entry is rejected after trimming.
			if (TextUtils.isEmpty(realname)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_realname);
			}else {
				if (TextUtils.isEmpty(realname)){
					UIUtils.showToast(getActivity(), R.string.pls_input_real_name);
					break;
				}else if(realname.getBytes().length < 2|| realname.getBytes().length > 20) {
					UIUtils.showToast(getActivity(),R.string.input_tip_realname_error);
					break;
				}
				if(realname.getBytes().length < 2||realname.getBytes().length > 20){
					UIUtils.showToast(getActivity(),R.string.input_tip_realname_error);
				}else{
					if (mUser != null) {
						showProgress();
						// Saved before the shared User is changed, so the callback can put it
						// back.
						final String oldRealname = mUser.name;
						mUser.name = realname;
						userManager.updateUser(mUser,
								new HandleDataAbsListener<ResultTemplate<Boolean>>() {
									@Override
									public void onHandleFinish(
											ResultTemplate<Boolean> template) {
										if (!template.isSuccess) {
											mUser.name = oldRealname;
										}
										// The rollback above always runs; hiding progress,
										// finishing and error display happen only while the
										// fragment is not paused.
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
					}
				}
			}
			break;
		}
	}


}
