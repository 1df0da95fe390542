/*
 * Drives sign-up by phone number: the user requests an SMS code for a number, the server's reply
 * carries the code, and register() checks the typed code against it locally before calling
 * UserManager.register. A java.util.Timer counts down 60 seconds on its own thread and posts
 * messages to mHandler, which redraws the code button on the UI thread. mIsSendingCode,
 * mTimeCount, mPhone and mCode are shared by the click handlers, the timer, the handler and both
 * network callbacks. onResume redraws the button from that state, and clearCounter resets it after
 * failure, after a registration result and on destroy.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.manager.common.VerifyCodeResultTemplate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @category 用户注册界面
 */
public class UserRegisterFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Message codes sent from the timer thread to mHandler; FLAG_COUNT_FINISH is 1002.
	 */
	public static final int FLAG_COUNTING = 1001;
	public static final int FLAG_COUNT_FINISH = FLAG_COUNTING + 1;

	private EditText mEtTel, mEtPasswd, mEtMsgCode;
	private boolean mIsShowPasswd;
	private ImageView mIvShowPasswd;
	/**
	 * Starts true, so registration is allowed until the checkbox reports unchecked through
	 * onCheckedChanged.
	 */
	private boolean mIsAgree = true;
	private Button mBtnCode;
	/**
	 * True while a countdown runs; onClick ignores code requests while it is set, and onResume
	 * uses it to pick the button text.
	 */
	private boolean mIsSendingCode = false;

	/**
	 * Set before the register request and cleared in its callback, so a second submit is ignored
	 * while one is in flight.
	 */
	private boolean mRegistering;
	private Timer mTimer;
	/**
	 * Decremented on the timer thread and read on the UI thread to build the button label.
	 */
	private int mTimeCount = 60;// 获取验证码倒计时秒数
	private UserManager mUserManager;
	/**
	 * Code returned by the server for mPhone; register() compares the typed code with this value.
	 */
	private String mCode;
	/**
	 * Number the code was requested for; set to "" when the request fails, which makes register()
	 * do nothing.
	 */
	private String mPhone;

	/**
	 * A Handler built with no arguments uses the looper of the creating thread, so timer ticks are
	 * applied to the views on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_COUNTING:
				// While paused the label is not touched; onResume redraws it from mIsSendingCode
				// and mTimeCount.
				if (!mIsPause) {
					mIsSendingCode = true;
					mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
					mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
				}
				break;
			case FLAG_COUNT_FINISH:
				mIsSendingCode = false;
				if (!mIsPause) {
					mBtnCode.setText(R.string.get_code);
					mBtnCode.setTextColor(getResources().getColor(R.color.black));
				}
				break;
			}
		};

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register, null);

		initTitle(v, R.string.user_register);
		initLeftButton(v);
		initLoading(v);

		mEtTel = (EditText) v.findViewById(R.id.et_tel);
		mEtPasswd = (EditText) v.findViewById(R.id.et_passswd);
		mEtMsgCode = (EditText) v.findViewById(R.id.et_msg_code);
		mBtnCode = (Button) v.findViewById(R.id.btn_msg_code);
		mBtnCode.setOnClickListener(this);
		Button btnRegister = (Button) v.findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
		final CheckBox cbAgree = (CheckBox) v.findViewById(R.id.cb_agree);
		cbAgree.setOnCheckedChangeListener(this);
		TextView tvAgree = (TextView) v.findViewById(R.id.tv_agree);
		tvAgree.setOnClickListener(this);
		mIvShowPasswd = (ImageView) v.findViewById(R.id.iv_show_passwd);
		mIvShowPasswd.setOnClickListener(this);

		// Kept for code requests; register() builds its own UserManager.
		mUserManager = new UserManager();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Needed because ticks that arrived while paused left the label unchanged.
		if (mIsSendingCode) {
			// 还在计时
			mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
			mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
		} else {
			// 重置
			mBtnCode.setText(R.string.get_code);
			mBtnCode.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer so no ticks are posted after the fragment is destroyed.
		clearCounter();
	}

	/**
	 * 开始计时
	 */
	private void startCount() {
		// Cancelling first keeps only one countdown ticking; startCount runs once on the click and
		// again when the code arrives, and each call restarts at 60.
		if (mTimer != null) {
			mTimer.cancel();
		}

		mTimer = new Timer();
		// The task cancels this captured timer, not whatever mTimer points to by then.
		final Timer timer = mTimer;
		mTimeCount = 60;
		// First run has delay 0, so the count drops to 59 at once; after 59 more runs at 1000 ms
		// steps it reaches 0 and FLAG_COUNT_FINISH is sent.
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

	/**
	 * 计时清零
	 */
	private void clearCounter() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		mHandler.removeMessages(FLAG_COUNTING); // a tick already posted would mark the code as sent again
		mIsSendingCode = false;
		mTimeCount = 60;
		// The label is only reset when not paused; onResume covers the paused case because
		// mIsSendingCode is now false.
		if (!mIsPause) {
			mBtnCode.setText(R.string.get_code);
			mBtnCode.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * 验证输入信息
	 */
	private void register() {
		String username = mEtTel.getText().toString();
		String password = mEtPasswd.getText().toString();
		String code = mEtMsgCode.getText().toString();

		UserManager userManager = new UserManager();

		// Nothing happens while a registration is pending or after a failed code request; a
		// missing code or a number changed since the request asks for a new code.
		if (!mRegistering && !"".equals(mPhone)) {
			if(TextUtils.isEmpty(mCode) || !mPhone.equals(username)) {
				UIUtils.showToast(getActivity(), R.string.pls_reget_msg_code);
				return;
			}
			if (!mIsAgree) {
				UIUtils.showToast(getActivity(), R.string.pls_agree_register_condition);
			} else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				// 手机号或者密码为空
				UIUtils.showToast(getActivity(), R.string.input_tip_tel_passwd);
			} else if (!StringUtils.isValidPhone(username)) {
				UIUtils.showToast(getActivity(), R.string.input_tip_tel_length_error);
			} else if (password.length() < 6) {
				UIUtils.showToast(getActivity(), R.string.input_tip_tel_pwd_length_error);
			} else {
				// Allow-list of ASCII digits and letters; for "abc12!" the '!' is not found, so
				// the field is cleared and a hint is shown.
				String filter = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
				char[] passwdChars = password.toCharArray();
				boolean isValid = true;
				for (char c : passwdChars) {
					if (!filter.contains(Character.valueOf(c).toString())) {
						isValid = false;
						break;
					}
				}
				if (!isValid) {
					mEtPasswd.setText("");
					UIUtils.showToast(getActivity(), R.string.input_tip_char_numer);
				} else if (TextUtils.isEmpty(code)) {
					UIUtils.showToast(getActivity(), R.string.input_tip_msg_code);
				} else if (!code.equals(mCode)) {
					// 验证码错误
					UIUtils.showToast(getActivity(), R.string.failed_auth_code);
				} else {
					showProgress();
					mRegistering = true;
					userManager.register(username, password, new HandleDataAbsListener<ResultTemplate<User>>() {
						@Override
						public void onHandleFinish(ResultTemplate<User> template) {
							super.onHandleFinish(template);
							mRegistering = false;

							// mRegistering is cleared whatever the state; progress, counter and
							// navigation are only touched when not paused.
							if(!mIsPause) {
								hideProgress();
								clearCounter();

								if (template.isSuccess) {
									UIUtils.showToast(getActivity(), R.string.success_regist);

									Intent intent = getActivity().getIntent();
									// The caller receives RESULT_OK with tab index 2, the same
									// result the settings screen returns.
									intent.putExtra("MainActivity_TAB_INDEX", 2);
									getActivity().setResult(Activity.RESULT_OK, intent);
									getActivity().finish();
								} else {
									// Only these error codes get a message; any other failure
									// shows nothing here.
									if (template.errorCode == -101) {
										// 手机号码已经注册
										UIUtils.showToast(getActivity(), R.string.failed_register_exist);
									} else if (template.errorCode == -104) {
										UIUtils.showToast(getActivity(), R.string.input_tip_origin_passwd_error);
									} else if (template.errorCode == -105) {
										UIUtils.showToast(getActivity(), R.string.input_tip_confirm_passwd_error);
									} else if (template.errorCode == Constants.ERROR_CODE_NETWORK) {
										// 网络错误
										UIUtils.showToast(getActivity(), R.string.failed_network_error);
									}
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_show_passwd:
			// 是否显示密码
			int resId = mIsShowPasswd ? R.drawable.reg_icon1 : R.drawable.reg_icon2;
			mIvShowPasswd.setImageResource(resId);
			int type = mIsShowPasswd ? InputType.TYPE_CLASS_TEXT
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			mEtPasswd.setInputType(type);
			// 切换显示密码
			mIsShowPasswd = mIsShowPasswd ? false : true;
			break;
		case R.id.btn_msg_code:
			// 获取验证码
			hideInputMethod();
			// Clicks during a countdown are ignored.
			if (!mIsSendingCode) {
				final String username = mEtTel.getText().toString();
				if (TextUtils.isEmpty(username)) {
					UIUtils.showToast(getActivity(), R.string.input_tip_phone);
				} else if (!StringUtils.isValidPhone(username)) {
					UIUtils.showToast(getActivity(), R.string.input_tip_tel_length_error);
				} else {
					// 进行获取验证码操作
					mIsSendingCode = true;
					mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
					mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
					startCount();

					// Recorded now so register() can check that the typed number has not changed
					// since.
					mPhone = username;
					mUserManager.getVerificationCode(username, new HandleDataAbsListener<VerifyCodeResultTemplate>() {
						@Override
						public void onHandleFinish(VerifyCodeResultTemplate template) {
							// The reply can arrive after the fragment is detached, when getString
							// and getActivity are not usable.
							if (!isAdded()) {
								return;
							}
							if (template.isSuccess) {
								UIUtils.showToast(getActivity(), R.string.success_send_msg_code);
								mCode = template.code;

								mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
								mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
								// Restarts the full 60 seconds from the moment the code was sent.
								startCount();
							} else {
								// On failure the counter is reset so the button can be used again;
								// -301 and -302 get their own message, other codes go to
								// onCommonError.
								clearCounter();
								if (template.errorCode == -301 || template.errorCode == -302) {
									UIUtils.showToast(getActivity(), R.string.failed_send_auth_code);
								} else {
									onCommonError(template);
								}
								// With "" stored, register() does nothing until a later request
								// succeeds.
								mPhone = "";
								clearCounter();
							}
						}
					});
				}
			}
			break;
		case R.id.btn_register:
			// 注册
			register();
			break;
		case R.id.tv_agree:
			// 注册协议
			mUICallback.contentChange(new RegistAgreement(), true);
			break;
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mIsAgree = isChecked;
	}

}
