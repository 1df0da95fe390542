/*
 * Base class for plain activities. It registers with ActivitysManager for its lifetime, tracks
 * pause state, drives an optional GIF loading indicator, wires the common title-bar views and
 * handles shared server errors. Subclasses call initLoading, initLeftButton and initTitle after
 * setContentView, because each of them looks up views in the current layout.
 */
package com.garririx.ticketing.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.gifview.GifView;
import com.garririx.ticketing.manager.common.ResultTemplate;

/**
 * 基类Activity（与 BaseFragment 对应）：标题栏、加载loading、公共出错处理、回首页。
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/** 当前activity是否已暂停 */
	protected boolean mIsPause;
	/** 加载数据菊花loading */
	protected GifView mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivitysManager.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsPause = true;
		// The indicator is stopped and hidden on pause, so it stays hidden after a resume until
		// showProgress is called again.
		if (mProgress != null) {
			mProgress.stop();
			mProgress.setVisibility(View.GONE);
		}
		hideInputMethod();
	}

	@Override
	protected void onDestroy() {
		ActivitysManager.getInstance().removeActivity(this);
		mProgress = null;
		super.onDestroy();
	}

	protected void initLoading(Activity activity) {
		// Requires the layout to contain a GifView with id progress. The GIF is stopped right
		// after loading, so it only plays once showProgress is called.
		mProgress = (GifView) (activity.findViewById(R.id.progress));
		mProgress.setGifImageType(GifView.GifImageType.COVER);
		mProgress.setGifImage(R.drawable.che);
		mProgress.stop();
	}

	protected void showProgress() {
		// Before initLoading, or after onDestroy clears the field, mProgress is null and both
		// showProgress and hideProgress do nothing.
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
			mProgress.start();
		}
	}

	protected void hideProgress() {
		if (mProgress != null) {
			mProgress.stop();
			mProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The click timer in UIUtils is static, so a click within 500 ms of the last accepted
		// click anywhere in the app is dropped.
		if (UIUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		}
	}

	/** 初始化通用上一步按钮 */
	public void initLeftButton() {
		View layoutLeft = findViewById(R.id.layout_left);
		layoutLeft.setOnClickListener(this);
	}

	/** 初始化左侧回首页的标题 */
	public void initLeftHome() {
		findViewById(R.id.tv_left).setVisibility(View.VISIBLE);
	}

	/** 初始化标题 */
	public void initTitle(int titleResId) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(titleResId);
	}

	/** 隐藏键盘 */
	protected void hideInputMethod() {
		UIUtils.hideInputMethod(this);
	}

	/**
	 * 公共出错处理。
	 * 
	 * @param result
	 */
	protected void onCommonError(ResultTemplate result) {
		if (result.errorCode == Constants.ERROR_CODE_NETWORK) {// 网络错误
			UIUtils.showToast(this, R.string.failed_network_error);
		} else if (result.errorCode == Constants.ERROR_CODE_LOGOUT) {// 认证失败，需要重新登录
			// Logout path: clears the user, finishes every registered activity, then starts
			// MainActivity and finishes this activity as well.
			UIUtils.showToast(this, R.string.failed_auth_logout);
			AccessInfo.getInstance().setUser(null);
			ActivitysManager.getInstance().finishAllActivity();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {// 系统内部错误统一处理
			UIUtils.showToast(this, R.string.failed_server_internal_error);
		}
	}

	/** 处理回首页事件 */
	protected void onBackHome() {
		UIUtils.goBackHome(this);
	}
}
