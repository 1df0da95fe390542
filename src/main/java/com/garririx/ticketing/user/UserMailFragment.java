/*
 * Changes the user's e-mail address after a verification code round trip. Tapping the code button
 * checks the typed address, starts a countdown Timer whose background task posts tick and finish
 * messages to mHandler, and asks UserManager for a code, keeping the address in mMail and the
 * returned code in mCode. Saving needs the field to still match mMail and the typed code to equal
 * mCode; only then is the user's email updated and sent through updateUser. mIsSendingCode,
 * mTimeCount and mTimer are shared by the click handler, the timer task, the handler and
 * clearCounter, and onResume repaints the button from them because the handler skips UI work while
 * the fragment is paused.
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

public class UserMailFragment extends BaseFragment{

    /**
     * Message codes for mHandler: FLAG_COUNTING repaints the remaining seconds, FLAG_COUNT_FINISH
     * re-enables the button.
     */
    public static final int FLAG_COUNTING = 1001;
    public static final int FLAG_COUNT_FINISH = 1002;
    // 是否正在进行倒计时
    private boolean mIsSendingCode = false;
    /**
     * Seconds left in the countdown; the timer task decrements it on its own thread and the
     * handler and onResume read it for the button label.
     */
    private int mTimeCount = 60;
    /**
     * Only one countdown runs at a time: startCount cancels any earlier timer before making a new
     * one, and the task sets this to null once it finishes.
     */
    private Timer mTimer;
    private EditText mEtMail;
    private EditText mEtMsgCode;
    private Button mBtnCode;
    private User mUser;
    /**
     * Address the last code was requested for; reset to empty when the request fails, which makes
     * a save ask for a new code.
     */
    private String mMail;
    /**
     * Code returned by the server; stays null until a request succeeds, so any typed code fails
     * the save check until then.
     */
    private String mCode;

    private UserManager mUserManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_mail, null);
        initLeftButton(view);
        initTitle(view, R.string.modify_mail);
        initRightButton(view, R.string.save);

        mEtMail = (EditText)view.findViewById(R.id.et_account);
        mEtMsgCode = (EditText)view.findViewById(R.id.et_msg_code);
        mBtnCode = (Button)view.findViewById(R.id.btn_msg_code);

        mBtnCode.setOnClickListener(this);

        mUser = AccessInfo.getInstance().getUser();

        // Without a user the screen closes at once and mUserManager stays null, so the click
        // handlers below assume this branch was not taken.
        if (mUser == null) {
            UIUtils.showToast(getActivity(), R.string.failed_load_user_info);
            mUICallback.finishFragment();
        } else {
            mEtMail.setText(mUser.email);
            mUserManager = new UserManager();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ticks that arrived while paused did not touch the button, so the label is rebuilt here
        // from the current count and flag.
        if (mIsSendingCode) {
            mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
            mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
        } else {
            mBtnCode.setText(R.string.get_code);
            mBtnCode.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so its task no longer posts messages to a fragment that is gone.
        clearCounter();
    }

    /**
     * Created as a field, so it attaches to the looper of the thread that builds the fragment; the
     * timer task uses it to get button updates off its own thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FLAG_COUNTING:
                    // While paused only the UI update is skipped; onResume repaints the button
                    // later from mIsSendingCode and mTimeCount.
                    if (!mIsPause) {
                        mIsSendingCode = true;
                        mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
                        mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
                    }
                    break;
                case FLAG_COUNT_FINISH:
                    // The flag is cleared even when paused, so after resuming the button reads as
                    // available again.
                    mIsSendingCode = false;
                    if (!mIsPause) {
                        mBtnCode.setText(R.string.get_code);
                        mBtnCode.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
            }
        }
    };

    /**
     * Resets the count to 60 and ticks every 1000 ms from the start; the first tick runs at once
     * and shows 59, and the tick that brings the count from 1 to 0 posts FLAG_COUNT_FINISH, about
     * 59 seconds after the start.
     */
    private void startCount(){
        if(mTimer != null){
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The task cancels this captured timer and not mTimer, because by the time it fires mTimer
        // may already point to a newer timer or be null.
        final Timer timer = mTimer;
        mTimeCount = 60;
        mTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                mTimeCount--;
                if (mTimeCount <= 0) {
                    mHandler.sendEmptyMessage(FLAG_COUNT_FINISH);
                    timer.cancel();
                    mTimer = null;
                }else {
                    mHandler.sendEmptyMessage(FLAG_COUNTING);
                }
            }
        }, 0, 1000);// 60秒倒计时任务
    }

    /**
     * Puts the countdown back to its idle state: no timer, no pending tick, flag off, count back
     * to 60, and the button reset unless the fragment is paused.
     */
    private void clearCounter(){
        if(mTimer != null){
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
        // Read before the switch so that both the code request and the save compare against the
        // address in the field right now.
        String mail = mEtMail.getText().toString();
        switch(v.getId()) {
            case R.id.btn_msg_code:
                hideInputMethod();
                // Taps during a countdown do nothing, which keeps a second code request from
                // starting before the first one's countdown ends.
                if (!mIsSendingCode) {
                    if (TextUtils.isEmpty(mail)) {
                        UIUtils.showToast(getActivity(), R.string.input_tip_mail);
                    } else {
                        if (StringUtils.isValidMail(mail)) {
                            // Kept so that the save can check the address was not edited after the
                            // code was sent.
                            mMail = mail;
                            // 开始倒计时，按钮不可点击
                            mIsSendingCode = true;
                            mBtnCode.setText(getString(R.string.code_sent, mTimeCount));
                            mBtnCode.setTextColor(getResources().getColor(R.color.code_unable_get));
                            // The countdown starts before the server answers; a failed answer
                            // stops it through clearCounter.
                            startCount();
                            // 获取验证码
                            mUserManager.getVerificationCode(mail, new HandleDataAbsListener<VerifyCodeResultTemplate>() {
                                @Override
                                public void onHandleFinish(VerifyCodeResultTemplate resultTemplate) {
                                    if (resultTemplate.isSuccess) {
                                        mCode = resultTemplate.code;
                                    } else {
                                        clearCounter();
                                        // Each listed error code has its own message; any other
                                        // failure goes to the shared onCommonError handling.
                                        if (resultTemplate.errorCode == -107) {
                                            UIUtils.showToast(getActivity(), R.string.failed_modify_mail_exist);
                                        } else if (resultTemplate.errorCode == -301 || resultTemplate.errorCode == -302) {
                                            UIUtils.showToast(getActivity(), R.string.failed_send_auth_code);
                                        } else {
                                            onCommonError(resultTemplate);
                                        }
                                        clearCounter();
                                        // Emptying the remembered address makes a later save ask
                                        // for a new code rather than accepting one for this
                                        // address.
                                        mMail = "";
                                    }
                                }
                            });

                        } else {
                            UIUtils.showToast(getActivity(), R.string.input_tip_mail_error);
                        }
                    }
                }
                break;
            case R.id.layout_left:
                mUICallback.finishFragment();
                break;
            case R.id.layout_right:
                // For example, after a code is sent for one address and the field is then changed
                // to another, the strings differ and the save is refused.
                if (TextUtils.isEmpty(mMail) || !mail.equals(mMail)) {
                    UIUtils.showToast(getActivity(), R.string.pls_reget_msg_code);
                    return;
                }
                String code = mEtMsgCode.getText().toString();
                // The typed code is compared with the server's code on the device; if no code was
                // received, mCode is null and equals returns false.
                if (!code.equals(mCode)) {
                    UIUtils.showToast(getActivity(), R.string.failed_auth_code);
                    return;
                }

                // The new address is written into the user object before the request and put back
                // on failure, so a failed update does not leave the unsaved address in memory.
                final String oldMail = mUser.email;
                mUser.email = mMail;
                mUserManager.updateUser(mUser, new HandleDataAbsListener<ResultTemplate<Boolean>>() {
                    @Override
                    public void onHandleFinish(ResultTemplate<Boolean> resultTemplate) {
                        if (!resultTemplate.isSuccess) {
                            // 恢复原来的邮箱
                            mUser.email = oldMail;
                        }
                        // The result may arrive after the fragment paused; then only the user
                        // object is corrected and no UI is touched.
                        if (!mIsPause) {
                            hideProgress();
                            if (resultTemplate.isSuccess) {
                                mUICallback.finishFragment();
                                UIUtils.showToast(getActivity(), R.string.success_modify_mail);
                            } else {
                                onCommonError(resultTemplate, R.string.failed_modify_mail);
                            }
                        }
                    }
                });
                break;
        }
    }
}
