/*
 * Lets the signed-in user edit their nickname. The field is prefilled from the user held by
 * AccessInfo. Save trims and validates the text, then sends the whole User through
 * UserManager.updateUser. The new nickname is written into that shared User before the request and
 * put back in the callback if the server reports failure. Hiding progress and finishing the
 * fragment happen in the callback only when the fragment is not paused.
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
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/***
 * 用户昵称类
 */
public class UserNicknameFragment extends BaseFragment {
	
	private EditText mEtNickname; 

	/**
	 * Same User instance that AccessInfo returns, so edits to it are seen elsewhere in the app;
	 * this is why a failed update rolls the field back.
	 */
	private User mUser;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_nickname, null);
		initLeftButton(v);
		initTitle(v, R.string.modify_nickname);
		initRightButton(v, R.string.save);
		mEtNickname = (EditText) v.findViewById(R.id.et_nickname);
		
		// May be null; the field then stays empty, and save does nothing after validation passes.
		mUser = AccessInfo.getInstance().getUser();
		if (mUser != null) {
			mEtNickname.setText(mUser.nickname);
		}
		initLoading(v);
		return v;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_right:
			UserManager userManager = new UserManager();
			String nickname = mEtNickname.getText().toString().trim();
			if (TextUtils.isEmpty(nickname)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_nickname);
			} else {
				// Length is counted in bytes of Android's default charset (UTF-8), not in
				// characters. A Chinese character counts as 3 bytes, so a two-character Chinese
				// name is 6 bytes and passes, while a lone "a" is 1 byte and fails.
				if (nickname.getBytes().length < 2 || nickname.getBytes().length > 20) {
					UIUtils.showToast(getActivity(), R.string.input_tip_nickname_error);
				} else {
					char[] nicknameChars = nickname.toCharArray();
					boolean isValid = true;
					// Every char must be an ASCII letter or digit, or pass
					// StringUtils.isChineseChar. The first char that is neither, such as a space
					// or underscore, stops the loop.
					for (Character ch : nicknameChars) {
						if (!"1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(ch.toString())&&!StringUtils.isChineseChar(ch.toString())) {
							isValid = false;
							break;
						}
					}
					if (!isValid) {
						UIUtils.showToast(getActivity(),R.string.input_tip_nickname_error);
						// Leaves the switch, so no update is sent.
						break;
					}
					if (mUser != null) {
						showProgress();
						// Captured before the shared User is changed, so the callback can undo the
						// change.
						final String oldNickname = mUser.nickname;
						mUser.nickname = nickname;
						userManager.updateUser(mUser,new HandleDataAbsListener<ResultTemplate<Boolean>>(){
							@Override
							public void onHandleFinish(
									ResultTemplate<Boolean> template) {
								if(!template.isSuccess){
									mUser.nickname = oldNickname;
								}
								// The rollback above runs even when paused; only the progress and
								// navigation work is skipped for a response that arrives after the
								// fragment paused.
								if(!mIsPause){
									hideProgress();
									if(template.isSuccess){
										mUICallback.finishFragment();
									}else{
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
