/*
 * Shared base for the app's fragments: it sets up a GIF loading indicator, a no-data layout and
 * the common title-bar buttons, each found by a fixed view id, and sends navigation through a
 * UICallback supplied by the host. Subclasses call the init helpers on their inflated view, then
 * toggle the indicator and the no-data layout as data loads. The callback must be set before
 * onResume, which registers this fragment as current. It is used again to close the fragment on
 * back or on a load failure. Server error results become toasts, and an authentication failure
 * logs the user out and restarts at MainActivity.
 */
package com.garririx.ticketing.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.ActivitysManager;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.gifview.GifView;
import com.garririx.ticketing.manager.common.ResultTemplate;

import java.util.List;

/**
 * 基类Fragment
 * 
 */
public class BaseFragment extends Fragment implements View.OnClickListener,
		FragmentListener {

	/** 当前fragment是否已暂停 */
	protected boolean mIsPause;
	/** 加载数据菊花loading */
	protected GifView mProgress;
	/** 无数据呈现的布局文件 */
	protected View mLayoutNoData;

	/** fragment变化回调接口 */
	protected UICallback mUICallback;

	public BaseFragment() {
	}

	/**
	 * The inherited Fragment implementation returns null, so a subclass that needs a view must
	 * override this and inflate its own layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Expects the view to contain R.id.progress. The GIF is loaded but stopped, so it stays idle
	 * until showProgress. ableOperate reads this field directly, so call this first in any
	 * fragment that uses it.
	 */
	protected void initLoading(View v) {
		mProgress = (GifView) (v.findViewById(R.id.progress));
		mProgress.setGifImageType(GifView.GifImageType.COVER);
		mProgress.setGifImage(R.drawable.che);
		mProgress.stop();
	}

	/**
	 * The no-data layout starts hidden and setNoDataVisibility shows or hides it later; resId sets
	 * the message text inside it.
	 */
	protected void initNoData(View v, int resId) {
		mLayoutNoData = (View) v.findViewById(R.id.layout_no_data);
		mLayoutNoData.setVisibility(View.GONE);
		TextView tvNoData = (TextView) v.findViewById(R.id.tv_no_data);
		tvNoData.setText(resId);
	}

	/**
	 * Registers this fragment with the host as the current one each time it becomes visible, so
	 * setUICallback must have been called by then.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mUICallback.setCurrentFragment(this);
		mIsPause = false;
	}

	/**
	 * Leaving the screen stops and hides any running loading animation and closes the soft
	 * keyboard, so neither lingers over the next fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mIsPause = true;
		if (mProgress != null) {
			mProgress.stop();
			mProgress.setVisibility(View.GONE);
		}
		hideInputMethod();
	}

	/**
	 * Dropping the view reference makes later showProgress or hideProgress calls do nothing
	 * instead of touching a destroyed view.
	 */
	@Override
	public void onDestroy() {
		mProgress = null;
		super.onDestroy();
	}

	protected void showProgress() {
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

	/**
	 * 判断当前用户是否可操作界面
	 * 
	 * @return
	 */
	protected boolean ableOperate() {
		// The screen counts as busy exactly while the loading indicator is visible, which is
		// between showProgress and hideProgress.
		return mProgress.getVisibility() != View.VISIBLE;
	}

	protected void setNoDataVisibility(List list) {
		// UIUtils derives a View visibility constant from the list, and the int overload applies
		// it to the no-data layout.
		int visibility = UIUtils.getVisibility(list);
		setNoDataVisibility(visibility);
	}

	protected void setNoDataVisibility(int visibility) {
		if (mLayoutNoData != null) {
			mLayoutNoData.setVisibility(visibility);
		}
	}

	public void setUICallback(UICallback mUICallback) {
		this.mUICallback = mUICallback;
	}

	public UICallback getUICallback() {
		return mUICallback;
	}

	/** 由fragment内容index索引当前内容。 */
	public int getFragmentIndex() {
		return 0;
	}

	@Override
	public void onClick(View v) {

		// The base handler only filters rapid repeat clicks through UIUtils; this return ends only
		// this method, not an overriding subclass method.
		if (UIUtils.isFastDoubleClick()) {
			return;
		}
	}

	/** 初始化通用上一步按钮 */
	public void initLeftButton(View v) {
		View layoutLeft = v.findViewById(R.id.layout_left);
		layoutLeft.setOnClickListener(this);
	}

	/** 初始化首页左侧的标题 */
	public void initLeftHome(View v) {
		v.findViewById(R.id.tv_left).setVisibility(View.VISIBLE);
	}

	/** 首页禁用左侧按钮 */
	public void disableLeftButton(View v) {
		v.findViewById(R.id.layout_left).setVisibility(View.GONE);
	}

	/** 初始化通用下一步按钮 */
	public void initRightButton(View v, int resId) {
		View layoutRight = v.findViewById(R.id.layout_right);
		layoutRight.setVisibility(View.VISIBLE);
		layoutRight.setOnClickListener(this);
		TextView tvRight = (TextView) v.findViewById(R.id.tv_right);
		tvRight.setText(resId);
	}

	/** 初始化标题 */
	public void initTitle(View v, int titleResId) {
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvTitle.setText(titleResId);
	}

	/** 初始化标题 */
	protected void initTitle(View v, String title) {
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}

	/** 隐藏键盘 */
	protected void hideInputMethod() {
		UIUtils.hideInputMethod(getActivity());
	}

	/** 数据加载失败提示 */
	protected void loadDataFailed(int contentResId) {
		// Shows the message, then asks the host through the callback to close this fragment.
		UIUtils.showToast(getActivity(), contentResId);
		mUICallback.finishFragment();
	}

	/** 数据加载失败提示 */
	protected void loadDataFailed(String content) {
		UIUtils.showToast(getActivity(), content);
		mUICallback.finishFragment();
	}

	/**
	 * 公共出错处理。
	 * 
	 * @param result
	 */
	protected void onCommonError(ResultTemplate result) {
		// Each branch shows exactly one toast. Network errors get a fixed network message.
		// ERROR_CODE_LOGOUT also clears the stored user, finishes every activity tracked by
		// ActivitysManager and starts MainActivity before finishing the host. Any other code gets
		// the generic server error message.
		if (result.errorCode == Constants.ERROR_CODE_NETWORK) {// 网络错误
			UIUtils.showToast(getActivity(), R.string.failed_network_error);
		} else if (result.errorCode == Constants.ERROR_CODE_LOGOUT) {// 认证失败，需要重新登录
			UIUtils.showToast(getActivity(), R.string.failed_auth_logout);
			AccessInfo.getInstance().setUser(null);
			ActivitysManager.getInstance().finishAllActivity();
			startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		} else {// 系统内部错误统一处理
			UIUtils.showToast(getActivity(), R.string.failed_server_internal_error);
		}
	}

	/**
	 * Same as the one-argument version, except that ERROR_CODE_INTERNAL shows the caller's message
	 * instead, and shows nothing when errorMsg is null.
	 */
	protected void onCommonError(ResultTemplate result, String errorMsg) {
		if (result.errorCode == Constants.ERROR_CODE_NETWORK) {// 网络错误
			UIUtils.showToast(getActivity(), R.string.failed_network_error);
		} else if (result.errorCode == Constants.ERROR_CODE_INTERNAL) {// 服务器内部错误返回具体错误信息
			if (errorMsg != null) {
				UIUtils.showToast(getActivity(), errorMsg);
			}
		} else if (result.errorCode == Constants.ERROR_CODE_LOGOUT) {// 认证失败，需要重新登录
			UIUtils.showToast(getActivity(), R.string.failed_auth_logout);
			AccessInfo.getInstance().setUser(null);
			ActivitysManager.getInstance().finishAllActivity();
			startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		} else {// 系统内部错误统一处理
			UIUtils.showToast(getActivity(), R.string.failed_server_internal_error);
		}
	}

	/**
	 * Same branches as the String version, with ERROR_CODE_INTERNAL showing the caller's string
	 * resource.
	 */
	protected void onCommonError(ResultTemplate result, int errorResId) {
		if (result.errorCode == Constants.ERROR_CODE_NETWORK) {// 网络错误
			UIUtils.showToast(getActivity(), R.string.failed_network_error);
		} else if (result.errorCode == Constants.ERROR_CODE_INTERNAL) {// 服务器内部错误返回具体错误信息
			UIUtils.showToast(getActivity(), errorResId);
		} else if (result.errorCode == Constants.ERROR_CODE_LOGOUT) {// 认证失败，需要重新登录
			UIUtils.showToast(getActivity(), R.string.failed_auth_logout);
			AccessInfo.getInstance().setUser(null);
			ActivitysManager.getInstance().finishAllActivity();
			startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		} else {// 系统内部错误统一处理
			UIUtils.showToast(getActivity(), R.string.failed_server_internal_error);
		}
	}

	/** 处理返回键事件 */
	@Override
	public void onBack() {
		// Back is handled by closing this fragment through the host callback; subclasses override
		// this to intercept it.
		mUICallback.finishFragment();
	}
	
	/** 处理回首页事件 */
	protected void onBackHome() {
		UIUtils.goBackHome(getActivity());
	}

}
