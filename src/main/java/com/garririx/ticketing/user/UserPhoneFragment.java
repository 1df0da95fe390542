/*
 * Changes the phone number through an SMS code. The code button validates the number, starts a
 * 60-second countdown and asks UserManager for a code. It stores the number in mPhone and the
 * returned code in mCode. Save requires the field to still hold mPhone and the typed code to equal
 * mCode, then writes the phone into the shared AccessInfo user and sends it with updateUser,
 * restoring the old number on failure. The countdown runs on a Timer thread and posts messages to
 * mHandler, which updates the button, while mIsSendingCode blocks repeat requests until the
 * countdown ends or clearCounter runs.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.garririx.ticketing.manager.common.VerifyCodeResultTemplate;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 用户手机类
 */
public class UserPhoneFragment extends BaseFragment {

	/**
	 * Message codes sent from the Timer task to mHandler: a tick with time left, and the end of
	 * the countdown.
	 */
	public static final int FLAG_COUNTING = 1001;
	public static final int FLAG_COUNT_FINISH = 1002;

	private EditText mEtTel;
	private EditText mEtMsgCode;
	private Button mBtnCode;
	private UserManager mUserManager;
	private User mUser;
	/**
	 * True from a code request until the countdown ends or clearCounter runs; while true, clicks
	 * on the code button are ignored.
	 */
	private boolean mIsSendingCode = false;
	private String mPhone;// 记录获得验证码的手机号

	private Timer mTimer;
	/**
	 * Seconds left before a new code may be requested; startCount and clearCounter reset it to 60.
	 */
	private int mTimeCount = 60;
	/**
	 * Code returned by the server, compared with the typed code on save; null until a request
	 * succeeds.
	 */
	private String mCode;

	/**
	 * Created in the field initializer, so it runs on the looper of the thread that builds the
	 * fragment; Timer ticks posted here touch the button from that thread, not from the Timer
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_COUNTING:
				if (!mIsPause) {
					// Set again on every tick, so a queued tick can turn the flag back on after
					// the countdown was stopped.
					mIsSendingCode = true;
					mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
					mBtnCode.setTextColor(getResources().getColor(
							R.color.code_unable_get));
				}
				break;
			case FLAG_COUNT_FINISH:
				// Cleared even while paused, so onResume shows the get-code label.
				mIsSendingCode = false;
				if (!mIsPause) {
					mBtnCode.setText(R.string.get_code);
					mBtnCode.setTextColor(getResources().getColor(
							R.color.black));
				}
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_phone, null);
		initLeftButton(v);
		initTitle(v, R.string.modify_phone);
		initRightButton(v, R.string.save);
		mEtTel = (EditText) v.findViewById(R.id.et_account);
		mEtMsgCode = (EditText) v.findViewById(R.id.et_msg_code);
		mBtnCode = (Button) v.findViewById(R.id.btn_msg_code);
		mBtnCode.setOnClickListener(this);
		mUserManager = new UserManager();
		mUser = AccessInfo.getInstance().getUser();
		if (mUser == null) {
			UIUtils.showToast(getActivity(), R.string.failed_load_user_info);
			mUICallback.finishFragment();
		} else {
			mEtTel.setText(mUser.phone);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler skips button updates while paused, so the label is rebuilt from the saved
		// state when the fragment comes back.
		if (mIsSendingCode) {
			mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
			mBtnCode.setTextColor(getResources().getColor(
					R.color.code_unable_get));
		} else {
			mBtnCode.setText(R.string.get_code);
			mBtnCode.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearCounter();
	}

	/**
	 * 开始计时
	 */
	private void startCount() {
		// Cancels any earlier timer so only one countdown ticks at a time.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// Local copy lets the task cancel its own timer even after mTimer has been replaced or set
		// to null.
		final Timer timer = mTimer;
		mTimeCount = 60;
		// The first run fires at once (delay 0) and then every 1000 ms. The first tick takes 60 to
		// 59, so the button shows 59 almost immediately, and the 60th run, about 59 s in, reaches
		// 0 and finishes.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				mTimeCount--;
				if (mTimeCount <= 0) {
					mHandler.sendEmptyMessage(FLAG_COUNT_FINISH);
					timer.cancel();
					mTimer = null;
				} else {
					mHandler.sendEmptyMessage(FLAG_COUNTING);
				}

			}
		}, 0, 1000);
	}

	/***
	 * 清除计时
	 */
	private void clearCounter() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		mHandler.removeMessages(FLAG_COUNTING); // a tick already posted would mark the code as sent again
		mIsSendingCode = false;
		mTimeCount = 60;
		if (!mIsPause) {
			mBtnCode.setText(R.string.get_code);
			mBtnCode.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@Override
	public void onClick(View v) {
		// Read on every click; the code branch and the save branch both use it.
		final String phone = mEtTel.getText().toString();
		switch (v.getId()) {
		case R.id.btn_msg_code:
			hideInputMethod();
			if (!mIsSendingCode) {
				if (TextUtils.isEmpty(phone)) {
					UIUtils.showToast(getActivity(), R.string.pls_input_tel);
				} else {
					if (!StringUtils.isValidPhone(phone)) {
						UIUtils.showToast(getActivity(),
								R.string.input_tip_tel_length_error);
					} else {
						// Remembered so save can reject a number that was edited after the code
						// was requested.
						mPhone = phone;
						mIsSendingCode = true;
						mBtnCode.setText(getString(R.string.code_sent,
								mTimeCount));
						mBtnCode.setTextColor(getResources().getColor(
								R.color.code_unable_get));
						startCount();
						mUserManager.getVerificationCode(phone,
								new HandleDataAbsListener<VerifyCodeResultTemplate>() {

									@Override
									public void onHandleFinish(
											VerifyCodeResultTemplate template) {
										if (template.isSuccess) {
											// Success only stores the code; the countdown keeps
											// running, so another code can't be requested until it
											// ends.
											mCode = template.code;
										} else {
											// On failure the countdown stops at once; -108 gets
											// its own message, and mPhone is emptied so save
											// demands a new code.
											clearCounter();
											if (template.errorCode == -108) {
												UIUtils.showToast(getActivity(),
														R.string.failed_modify_phone_exist);
											} else {
												onCommonError(template);
											}
											mPhone = "";
											clearCounter();
										}
									}
								});
					}
				}
			}
			break;
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_right:
			// Rejects saving when no code was requested for the current text, for example when the
			// field was edited after the request or the request failed.
			if (TextUtils.isEmpty(mPhone) || !phone.equals(mPhone)) {
				UIUtils.showToast(getActivity(), R.string.pls_reget_msg_code);
			} else {
				String code = mEtMsgCode.getText().toString();
				// mCode stays null until the code response arrives, so any typed code fails before
				// then.
				if (!code.equals(mCode)) {
					UIUtils.showToast(getActivity(), R.string.failed_auth_code);
				} else {
					final String oldPhone = mUser.phone;
					// The shared User is changed before the request; the callback restores
					// oldPhone if the server refuses.
					mUser.phone = mPhone;
					mUserManager.updateUser(mUser,
							new HandleDataAbsListener<ResultTemplate<Boolean>>() {

								@Override
								public void onHandleFinish(
										ResultTemplate<Boolean> template) {
									if (!template.isSuccess) {
										// 复原过来
										mUser.phone = oldPhone;
									}
									if (!mIsPause) {
										hideProgress();
										if (template.isSuccess) {
											mUICallback.finishFragment();
											UIUtils.showToast(getActivity(),
													R.string.success_modify_phone);
										} else {
											// -301 and -302 are shown as a failure to send the
											// verification code; other errors go to onCommonError.
											if (template.errorCode == -301
													|| template.errorCode == -302) {
												// 发送验证码失败
												UIUtils.showToast(
														getActivity(),
														R.string.failed_send_auth_code);
											} else {
												onCommonError(template);
											}
										}
									}
								}
							});
				}
			}
			break;
		}
	}


}
