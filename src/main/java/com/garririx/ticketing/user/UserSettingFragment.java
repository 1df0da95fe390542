/*
 * Settings screen with rows for feedback, about, logout, clearing local data and a notification
 * toggle. The logged-in state is read from the AccessInfo singleton's user: when it is null the
 * logout row is hidden, and the toggle, clear and logout actions show a login prompt instead.
 * Logout and clear-data each go through a confirm dialog that is built on first use and reused.
 * Confirming logout clears the user and finishes the activity with the same tab-index result that
 * back and the left button return.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.manager.BaseManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;

/**
 * 设置界面
 */
public class UserSettingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Created lazily on first click and shown again on later clicks.
	 */
	private CommonDialog mLogoutDialog, mClearLocalDataDialog;
	private ImageView mIvNoticeSet;
	/**
	 * Starts false; in this code only the icon and this flag change when it is toggled.
	 */
	private boolean mIsNoticeOn;// 是否开启通知

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, null);

		initLeftButton(v);
		initTitle(v, R.string.setting);
		initLoading(v);

		View layoutFeedback = v.findViewById(R.id.layout_feedback);
		View layoutAboutWe = v.findViewById(R.id.layout_about_we);
		View layoutLogout = v.findViewById(R.id.layout_logout);
		View layoutClearLocalData = v.findViewById(R.id.layout_clear_local_data);
		mIvNoticeSet = (ImageView) v.findViewById(R.id.iv_notice_set);

		layoutFeedback.setOnClickListener(this);
		layoutAboutWe.setOnClickListener(this);
		layoutLogout.setOnClickListener(this);
		layoutClearLocalData.setOnClickListener(this);
		mIvNoticeSet.setOnClickListener(this);

		// Checked once when the view is built; a login afterwards does not reveal the row until
		// the view is recreated.
		if (AccessInfo.getInstance().getUser() == null) {
			layoutLogout.setVisibility(View.GONE);// 退出登录不可见
		}

		return v;
	}

	@Override
	public void onBack() {
		// Back returns RESULT_OK with tab index 2 to the caller before finishing.
		Intent intent = getActivity().getIntent();
		intent.putExtra("MainActivity_TAB_INDEX", 2);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_notice_set:
			// 设置是否开启通知
			if (AccessInfo.getInstance().getUser() == null) {
				UIUtils.showToast(getActivity(), R.string.pls_login);
			} else {
				// The icon shows the new state: off becomes set_open, on becomes set_close.
				if (!mIsNoticeOn) {
					mIvNoticeSet.setImageResource(R.drawable.set_open);
				} else {
					mIvNoticeSet.setImageResource(R.drawable.set_close);
				}
				mIsNoticeOn = mIsNoticeOn ? false : true;
			}
			break;
		case R.id.layout_clear_local_data:
			// 清空本地数据
			if (AccessInfo.getInstance().getUser() == null) {
				UIUtils.showToast(getActivity(), R.string.pls_login);
			} else {
				if (mClearLocalDataDialog == null) {
					mClearLocalDataDialog = new CommonDialog(getActivity());
					mClearLocalDataDialog.setContent(R.string.content_confirm_clear);
					mClearLocalDataDialog.setBtnOkLabel(R.string.is);
					mClearLocalDataDialog.setBtnCancelLabel(R.string.isnot);
					mClearLocalDataDialog.setOnDialogClickListener(new OnClearLocalDataClickListener());
				}
				mClearLocalDataDialog.show();
			}
			break;
		case R.id.layout_feedback:
			// 意见反馈
			mUICallback.contentChange(new UserFeedbackFragment(), true);
			break;
		case R.id.layout_about_we:
			// 关于我们
			mUICallback.contentChange(new AboutFragment(), true);
			break;
		case R.id.layout_logout:
			// 退出登录
			if (AccessInfo.getInstance().getUser() == null) {
				UIUtils.showToast(getActivity(), R.string.pls_login);
			} else {
				if (mLogoutDialog == null) {
					mLogoutDialog = new CommonDialog(getActivity());
					mLogoutDialog.setContent(R.string.content_confirm_logout);
					mLogoutDialog.setBtnOkLabel(R.string.is);
					mLogoutDialog.setBtnCancelLabel(R.string.isnot);
					mLogoutDialog.setOnDialogClickListener(new OnLogoutClickListener());
				}
				mLogoutDialog.show();
			}
			break;
		case R.id.layout_left:
			Intent intent = getActivity().getIntent();
			intent.putExtra("MainActivity_TAB_INDEX", 2);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;
		}
	}

	/**
	 * Both dialog listeners dispatch on the ids of the dialog's OK and cancel buttons.
	 */
	class OnLogoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				mLogoutDialog.hide();
				// The user is cleared before finishing, so the caller sees a logged-out session.
				AccessInfo.getInstance().setUser(null);
				Intent intent = getActivity().getIntent();
				intent.putExtra("MainActivity_TAB_INDEX", 2);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				break;
			case R.id.btn_cancel:
				mLogoutDialog.hide();
				break;
			}
		}
	}

	class OnClearLocalDataClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				mClearLocalDataDialog.hide();
				showProgress();
				// A new BaseManager is built for each request; the returned Boolean is not
				// checked, only the progress indicator is hidden.
				BaseManager manager = new BaseManager();
				manager.clearData(new HandleDataAbsListener<Boolean>() {
					@Override
					public void onHandleFinish(Boolean isSuccess) {
						super.onHandleFinish(isSuccess);

						// hideProgress is skipped when the callback arrives while paused.
						if (!mIsPause) {
							hideProgress();
						}
					}
				});
				break;
			case R.id.btn_cancel:
				mClearLocalDataDialog.hide();
				break;
			}
		}

	}
}
