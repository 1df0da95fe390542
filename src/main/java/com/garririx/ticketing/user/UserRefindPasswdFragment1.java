/*
 * First step of password recovery, where the user enters a phone number or email address, asks for
 * a verification code and then types the code in. A code request validates the account and starts
 * a 60-second countdown. The countdown runs on a Timer whose ticks are posted to mHandler, so the
 * button is redrawn on the handler's thread. The same request calls UserManager, which on success
 * stores the returned code in mCode and the returned User in mUser. Confirming compares the typed
 * account and code against those stored values, then hands mUser to UserRefindPasswdFragment2
 * under KEY_ACCOUNT.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.VerifyCodeResultTemplate;

import java.util.Timer;
import java.util.TimerTask;

public class UserRefindPasswdFragment1 extends BaseFragment {
	/**
	 * Argument key for the verified User; UserRefindPasswdFragment2 reads the User back with this
	 * same key.
	 */
	public static final String KEY_ACCOUNT = "UserRefindPasswdFragment1_account";

	/**
	 * Message codes that the Timer task sends to mHandler: one for each second still counting and
	 * one when the count reaches zero.
	 */
	public static final int FLAG_COUNTING = 1001;
	public static final int FLAG_COUNT_FINISH = 1002;

	private EditText mEtAccount, mEtCode;
	private Button mBtnCode;
	private String mCode;
	private User mUser;
	private UserManager mUserManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_refind_pwd1, null);

		initLeftButton(v);
		initTitle(v, R.string.refind_pawwd);
		initLoading(v);

		mEtAccount = (EditText) v.findViewById(R.id.et_account);
		mEtCode = (EditText) v.findViewById(R.id.et_code);

		ImageView ivStep1 = (ImageView) v.findViewById(R.id.iv_step1);
		ivStep1.setImageResource(R.drawable.findpass_icon1);
		TextView tvStep1 = (TextView) v.findViewById(R.id.tv_step1);
		tvStep1.setTextColor(getResources()
				.getColor(R.color.find_passwd_abled));

		mBtnCode = (Button) v.findViewById(R.id.btn_code);
		mBtnCode.setOnClickListener(this);

		Button btnOk = (Button) v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);

		mTimeCount = 60;
		mUserManager = new UserManager();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ticks that arrive while mIsPause is set skip the button update, so the button is redrawn
		// here from the current state when the fragment comes back.
		if (mIsSendingCode) {
			mBtnCode
					.setText(getString(R.string.code_sent, mTimeCount));
			mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
		} else {
			mBtnCode.setText(R.string.get_code);
			mBtnCode.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer so no further ticks are posted to a fragment that is gone.
		clearCounter();
	}

	/**
	 * True from a code request until the count finishes or clearCounter runs. While it is true,
	 * further btn_code taps are ignored.
	 */
	private boolean mIsSendingCode = false;
	private Timer mTimer;
	/**
	 * Seconds left before another code may be requested; it counts down from 60 on the Timer
	 * thread.
	 */
	private int mTimeCount = 60;
	/**
	 * Handler() binds to the Looper of the thread that builds the fragment, so the Timer's
	 * messages update the button on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_COUNTING:
				// While paused, only the view update is skipped; onResume redraws the button from
				// mIsSendingCode and mTimeCount.
				if (!mIsPause) {
					mIsSendingCode = true;
					mBtnCode.setText(getString(R.string.code_sent,
							mTimeCount));
					mBtnCode
							.setTextColor(getResources().getColor(R.color.code_unable_get));
				}
				break;

			case FLAG_COUNT_FINISH:
				mIsSendingCode = false;
				if (!mIsPause) {
					mBtnCode.setText(R.string.get_code);
					mBtnCode.setTextColor(getResources().getColor(R.color.black));
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Accepts only a non-empty account that StringUtils treats as a phone number or a mail
	 * address. An empty account and a malformed account get different toasts.
	 */
	private boolean checkAccount(String account) {
		boolean isValid = false;

		if (TextUtils.isEmpty(account)) {
			UIUtils.showToast(getActivity(), R.string.input_tip_phone_mail);
		} else if (StringUtils.isValidPhone(account)
				|| StringUtils.isValidMail(account)) {
			isValid = true;
		} else {
			UIUtils.showToast(getActivity(), R.string.input_tip_phone_mail_error);
		}

		return isValid;
	}

	private void startCount() {
		// Stops any earlier countdown, so two tasks never decrement mTimeCount together.
		if (mTimer != null) {
			mTimer.cancel();
		}

		mTimeCount = 60;
		mTimer = new Timer();
		// The task keeps its own Timer reference, so it cancels the timer that runs it even after
		// mTimer is reassigned.
		final Timer timer = mTimer;
		TimerTask timerTask = new TimerTask() {
			public void run() {

				--mTimeCount;
				if (mTimeCount <= 0) {
					mHandler.sendEmptyMessage(FLAG_COUNT_FINISH);
					timer.cancel();
					mTimer = null;
				} else {
					mHandler.sendEmptyMessage(FLAG_COUNTING);
				}
			}
		};
		// There is no initial delay, so the first run happens at once. For example, 60 becomes 59
		// at 0 s and 1 becomes 0 at 59 s, which posts FLAG_COUNT_FINISH and cancels the timer.
		mTimer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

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
		final String account = mEtAccount.getText().toString();
		String code = mEtCode.getText().toString();

		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;

		case R.id.btn_ok:
			// The typed account must match the stored user's phone or email exactly. mUser and
			// mCode stay null until a code request succeeds, so confirming before then always
			// shows failed_auth_code.
			if (checkAccount(account)) {
				if (TextUtils.isEmpty(code)) {
					UIUtils.showToast(getActivity(), R.string.input_tip_code);
				} else {
					boolean isValidOperator = false;
					if (mUser != null
							&& ((!TextUtils.isEmpty(mUser.phone) && mUser.phone
									.equals(account)) || (!TextUtils
									.isEmpty(mUser.email) && mUser.email
									.equals(account)))) {
						isValidOperator = true;
					}

					if (isValidOperator && code.equals(mCode)) {
						mUICallback.addFragmentArg(KEY_ACCOUNT, mUser);
						mUICallback
								.contentChange(new UserRefindPasswdFragment2(), true);
					} else {
						UIUtils.showToast(getActivity(),
								R.string.failed_auth_code);
					}
				}
			}
			break;

		case R.id.btn_code:
			hideInputMethod();

			if (!mIsSendingCode) {
				if (checkAccount(account)) {
					// The flag is set and the countdown started before the request goes out, so
					// quick repeated taps send only one request.
					mIsSendingCode = true;
					mBtnCode.setText(getString(R.string.code_sent,
							mTimeCount));
					mBtnCode
							.setTextColor(getResources().getColor(R.color.code_unable_get));
					startCount();

					mUserManager
							.getVerificationCodeByUsername(
									account,
									new HandleDataAbsListener<VerifyCodeResultTemplate<User>>() {
										@Override
										public void onHandleFinish(
												VerifyCodeResultTemplate<User> result) {
											if (result.isSuccess) {
												mCode = result.code;
												mUser = result.result;

												if (StringUtils
														.isValidPhone(account)) {
													UIUtils.showToast(
															getActivity(),
															R.string.success_send_msg_code);
												} else if (StringUtils
														.isValidMail(account)) {
													UIUtils.showToast(
															getActivity(),
															R.string.success_send_mail_code);
												}
											} else {
												// On failure the countdown is cleared at once, so
												// the button is enabled for a retry without waiting
												// out the 60 seconds.
												clearCounter();
												// Error codes -102, -301 and -302 get their own
												// messages. Every other failure goes to
												// onCommonError.
												if (result.errorCode == -102) {
													UIUtils.showToast(
															getActivity(),
															R.string.failed_refind_passwd_user_not_exit);
												} else if (result.errorCode == -301
														|| result.errorCode == -302) {
													UIUtils.showToast(
															getActivity(),
															R.string.failed_send_auth_code);
												} else {
													onCommonError(result);
												}
											}
										}
									});
				}
			}
			break;

		default:
			break;
		}
	}
}
