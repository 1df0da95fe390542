/*
 * Changes the account password. Save runs the three-argument check, which validates all fields
 * locally and compares an MD5 of the typed origin password with the password stored on the
 * AccessInfo user. Only then does it call UserManager.modifyPasswd. Both the left button and
 * onBack leave through back(), which finishes the hosting activity with a result instead of
 * popping just this fragment. Server error codes -104 and -105 map to the origin-password and
 * confirm-password messages; any other failure shows a generic server error.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.MD5Utils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/***
 * 用户密码类
 */
public class UserPasswdFragment extends BaseFragment {

	private EditText mEtOriginPasswd;
	private EditText mEtNewPasswd;
	private EditText mEtConfirmPasswd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_passwd, null);
		initLeftButton(v);
		initTitle(v, R.string.modify_passwd);
		initRightButton(v, R.string.ok);
		mEtOriginPasswd = (EditText) v.findViewById(R.id.et_origin_passwd);
		mEtNewPasswd = (EditText) v.findViewById(R.id.et_new_passwd);
		mEtConfirmPasswd = (EditText) v.findViewById(R.id.et_confirm_passwd);
		initLoading(v);
		return v;
	}

	/**
	 * Reuses the activity's launch intent as the result and adds MainActivity_TAB_INDEX = 2, so
	 * the caller can choose the tab to show.
	 */
	private void back() {
		Intent intent = getActivity().getIntent();
		intent.putExtra("MainActivity_TAB_INDEX", 2);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	@Override
	public void onBack() {
		back();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			back();
			break;
		case R.id.layout_right:
			String originPasswd = mEtOriginPasswd.getText().toString();
			String newPasswd = mEtNewPasswd.getText().toString();
			String confirmPasswd = mEtConfirmPasswd.getText().toString();
			// On failure, check() has already shown its toast and cleared the fields it needed to,
			// so nothing else happens here.
			if (check(originPasswd, newPasswd, confirmPasswd)) {
				showProgress();
				UserManager userManager = new UserManager();
				userManager.modifyPasswd(originPasswd, newPasswd,
						confirmPasswd, new HandleDataAbsListener<ResultTemplate>() {

							@Override
							public void onHandleFinish(ResultTemplate template) {
								super.onHandleFinish(template);
								// UI updates and back() are skipped when the response arrives
								// after the fragment paused.
								if (!mIsPause) {
									hideProgress();
									if (template.isSuccess) {
										UIUtils.showToast(getActivity(),
												R.string.success_modify_passwd);
										back();
									} else {
										// Server-side rejections: -104 is reported as a wrong
										// origin password and -105 as a confirm mismatch.
										if (template.errorCode == -104) {
											UIUtils.showToast(getActivity(),
													R.string.input_tip_origin_passwd_error);
										} else if (template.errorCode == -105) {
											UIUtils.showToast(getActivity(),
													R.string.input_tip_confirm_passwd_error);
										} else {
											UIUtils.showToast(
													getActivity(),
													R.string.failed_server_internal_error);
										}
									}
								}
							}
						});

			}
			break;
		}
	}

	/**
	 * Validates one field: at least 6 chars, with no upper limit, and only ASCII letters or
	 * digits. A short value only shows a toast; a bad character also empties the field. Example:
	 * "abc12" fails on length and keeps its text, while "abc12!" fails on '!' and is cleared.
	 */
	private boolean check(EditText et) {
		String passwd = et.getText().toString();
		if (passwd.length() < 6) {
			UIUtils.showToast(getActivity(), R.string.input_tip_tel_pwd_length_error);
			return false;
		}
		char[] passwdChars = passwd.toCharArray();
		boolean isValid = true;
		for (char ch : passwdChars) {
			if (!"1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(Character.valueOf(ch).toString())) {
				isValid = false;
				break;
			}
		}
		if (!isValid) {
			et.setText("");
			UIUtils.showToast(getActivity(), R.string.input_tip_char_numer);
		}
		return isValid;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, each with a single toast: empty
	 * fields, then each field's format, then new equals confirm, then the origin password against
	 * the stored hash. Returns true only when all checks pass and a user is signed in; with no
	 * user it returns false and shows no message.
	 */
	private boolean check(String originPasswd, String newPasswd, String confirmPasswd) {
		boolean result = false;
		if (TextUtils.isEmpty(originPasswd)) {
			UIUtils.showToast(getActivity(), R.string.input_tip_origin_passwd);
		} else if (TextUtils.isEmpty(newPasswd)) {
			UIUtils.showToast(getActivity(), R.string.input_tip_new_passwd);
		} else if (TextUtils.isEmpty(confirmPasswd)) {
			UIUtils.showToast(getActivity(), R.string.input_tip_confirm_passwd);
		} else if (!check(mEtOriginPasswd)) {

		} else if (!check(mEtNewPasswd)) {
			// A bad new or confirm password clears both fields, so the pair is retyped together.
			mEtNewPasswd.setText("");
			mEtConfirmPasswd.setText("");
		} else if (!check(mEtConfirmPasswd)) {
			mEtNewPasswd.setText("");
			mEtConfirmPasswd.setText("");
		} else if (!newPasswd.equals(confirmPasswd)) {
			mEtNewPasswd.setText("");
			mEtConfirmPasswd.setText("");
			UIUtils.showToast(getActivity(),
					R.string.input_tip_confirm_passwd_error);
		} else {// 检测原密码是否正确
			// The comparison is local: MD5Utils.encode of the typed origin password must exactly
			// equal user.password (a case-sensitive String.equals) before any request is made.
			User user = AccessInfo.getInstance().getUser();
			if (user != null) {
				String originPasswdEncrypt = MD5Utils.encode(originPasswd);
				if (originPasswdEncrypt.equals(user.password)) {
					result = true;
				} else {
					UIUtils.showToast(getActivity(),
							R.string.input_tip_origin_passwd_error);
					mEtOriginPasswd.setText("");
					mEtNewPasswd.setText("");
					mEtConfirmPasswd.setText("");
				}
			}
		}
		return result;
	}

}
