/*
 * Second recovery step, which takes the User passed under KEY_ACCOUNT, checks a new password and
 * its confirmation, and submits them through UserManager.refindPasswd. On success it moves to
 * UserRefindPasswdFragment3; on failure it shows a toast and stays.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

public class UserRefindPasswdFragment2 extends BaseFragment implements
		View.OnClickListener {
	private EditText mEtNewPasswd, mEtConfirmPasswd;
	private User mUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_refind_pwd2, null);

		initLeftButton(v);
		initTitle(v, R.string.refind_pawwd);
		initLoading(v);

		mEtNewPasswd = (EditText) v.findViewById(R.id.et_new_pwd);
		mEtConfirmPasswd = (EditText) v.findViewById(R.id.et_confirm_passwd);

		ImageView ivStep2 = (ImageView) v.findViewById(R.id.iv_step2);
		ivStep2.setImageResource(R.drawable.findpass_icon2);
		TextView tvStep2 = (TextView) v.findViewById(R.id.tv_step2);
		tvStep2.setTextColor(getResources()
				.getColor(R.color.find_passwd_abled));
		
		Button btnOk = (Button) v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		
		// If no User was handed over, the screen shows a toast and finishes itself, but the
		// inflated view is still returned.
		mUser = (User) mUICallback.getFragmentArg(UserRefindPasswdFragment1.KEY_ACCOUNT);
		if(mUser == null) {
			UIUtils.showToast(getActivity(), R.string.failed_refind_passwd_user_not_exit);
			mUICallback.finishFragment();
		}
		return v;
	}
	
	/**
	 * check if passwd is valid
	 * 
	 * @param et
	 * @return true: if passwd is valid
	 */
	private boolean check(EditText et) {
		// Validates one field's text and shows the matching toast when the text fails.
		boolean isvalid = true;
		String passwd = et.getText().toString();
		// There is a minimum length of six characters and no maximum.
		if (passwd.length() < 6) {
			UIUtils.showToast(getActivity(),
					R.string.input_tip_tel_pwd_length_error);
			isvalid = false;
		} else {
			// Only ASCII digits and letters are allowed. For example, "abc12!" fails on '!' and
			// clears the field.
			String validChars = "1234567890"
					+ "abcdefghijklmnopqrstuvwxyz"
					+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			char[] passwdChars = passwd.toCharArray();
			for (char c : passwdChars) {
				if (!validChars.contains(Character.valueOf(c).toString())) {
					isvalid = false;
					break;
				}
			}

			if (!isvalid) {
				et.setText("");
				UIUtils.showToast(getActivity(),
						R.string.input_tip_char_numer);
			}
		}

		return isvalid;
	}

	/**
	 * Checks run in order: new password empty, confirmation empty, each field's length and
	 * characters, then equality. The first failure shows its toast and clears both fields, except
	 * the empty checks, which clear nothing.
	 */
	private boolean check(String newPasswd, String confirmPasswd) {
		boolean isvalid = true;

		if (TextUtils.isEmpty(newPasswd)) {
			isvalid = false;
			UIUtils.showToast(getActivity(), R.string.input_tip_new_passwd);
		} else if (TextUtils.isEmpty(confirmPasswd)) {
			isvalid = false;
			UIUtils.showToast(getActivity(), R.string.input_tip_confirm_passwd);
		} else {
			// The field check reads the EditText rather than the string argument. onClick read
			// these strings from the same fields, so the two hold the same text.
			if (!check(mEtNewPasswd)) {
				isvalid = false;
				mEtNewPasswd.setText("");
				mEtConfirmPasswd.setText("");
			} else {
				if (!check(mEtConfirmPasswd)) {
					isvalid = false;
					mEtNewPasswd.setText("");
					mEtConfirmPasswd.setText("");
				} else {
					// The comparison is exact and case-sensitive, so "Abc123" and "abc123" do not
					// match.
					if (!newPasswd.equals(confirmPasswd)) {
						isvalid = false;
						mEtNewPasswd.setText("");
						mEtConfirmPasswd.setText("");
						UIUtils.showToast(getActivity(),
								R.string.input_tip_confirm_passwd_error);
					} else {
						isvalid = true;
					}
				}
			}
		}

		return isvalid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			// Back calls finishFragment twice here, while step one calls it once and step three
			// calls it three times, in line with each screen's place in the flow.
			mUICallback.finishFragment();
			mUICallback.finishFragment();
			break;
			
		case R.id.btn_ok:
			final String newPasswd = mEtNewPasswd.getText().toString();
			String confirmPasswd = mEtConfirmPasswd.getText().toString();
			
			if(check(newPasswd, confirmPasswd)) {
				UserManager userManager = new UserManager();
				userManager.refindPasswd(mUser, newPasswd,
						new HandleDataAbsListener<ResultTemplate>() {
							@Override
							public void onHandleFinish(
									ResultTemplate result) {
								// On failure the typed passwords are left in place so the user can
								// submit again.
								if(result.isSuccess) {
									mUICallback.contentChange(new UserRefindPasswdFragment3(), true);
								} else {
									UIUtils.showToast(getActivity(), R.string.failed_modify_passwd);
								}
							}
						});
			}
			
			break;

		default:
			break;
		}
	}
}
