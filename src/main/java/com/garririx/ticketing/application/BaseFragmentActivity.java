/*
 * Hosts a stack of fragments in layout_container and acts as their UICallback. onContentChange
 * replaces the shown fragment and can push it on the back stack, counting pushes in
 * mBackStackCount. finishFragment pops one level, or finishes the activity when the count is zero.
 * Fragments share values through a key/value map that lives as long as the activity. The back key
 * goes to whichever fragment was last set as current.
 */
package com.garririx.ticketing.application;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.UICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 承载 fragment 的基类Activity。子类的布局为 activity_fragment_container，fragment 放在 layout_container 中。
 * fragment 之间通过 UICallback 切换界面、返回上一级，并通过本activity的参数表传递参数。
 */
public class BaseFragmentActivity extends FragmentActivity implements UICallback {

	/** fragment 之间传递的参数 */
	private final Map<String, Object> mFragmentArgs = new HashMap<String, Object>();
	/** 当前显示的fragment，返回键交给它处理 */
	private BaseFragment mCurrentFragment;
	/** 根fragment之上压入的界面层数 */
	private int mBackStackCount;
	/** 是否正在执行fragment切换（切换过程中fragment再次切换时只排队，由正在执行的切换一并完成） */
	private boolean mIsExecuting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivitysManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivitysManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 切换界面。
	 * 
	 * @param fragment
	 *            新界面
	 * @param isAddToBack
	 *            true 压入返回栈（可返回到当前界面），false 作为根界面
	 */
	public void onContentChange(BaseFragment fragment, boolean isAddToBack) {
		// fragment 在 onCreateView 中就会用到回调，必须在加入之前设置
		fragment.setUICallback(this);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layout_container, fragment);
		if (isAddToBack) {
			ft.addToBackStack(null);
			mBackStackCount++;
		}
		ft.commit();
		// Committing and then executing at once means a later call sees this switch already done.
		// A call made while a switch is executing only commits, and the running execution picks it
		// up.
		executePendingTransactions();
	}

	/** 立即执行排队中的切换，使连续多次切换/返回按顺序生效 */
	private void executePendingTransactions() {
		// Guards against reentry: a fragment callback that switches content during
		// executePendingTransactions would otherwise run it again from inside itself.
		if (mIsExecuting) {
			return;
		}
		mIsExecuting = true;
		try {
			getSupportFragmentManager().executePendingTransactions();
		} finally {
			mIsExecuting = false;
		}
	}

	@Override
	public void contentChange(BaseFragment base, boolean addToBackStack) {
		onContentChange(base, addToBackStack);
	}

	@Override
	public void contentChange(BaseFragment base, boolean addToBackStack, boolean isTransparent) {
		// The transparency flag is ignored; both overloads do the same replace.
		onContentChange(base, addToBackStack);
	}

	@Override
	public void addFragmentArg(String key, Object object) {
		mFragmentArgs.put(key, object);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getFragmentArg(String key) {
		// The cast is unchecked: a value of another type fails with ClassCastException where the
		// caller assigns it, not here.
		return (T) mFragmentArgs.get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getFragmentArg(String key, T defvalue) {
		Object value = mFragmentArgs.get(key);
		// A key mapped to null is treated like a missing key and yields defvalue.
		return value == null ? defvalue : (T) value;
	}

	@Override
	public void clearFragmentArg(String tag) {
		mFragmentArgs.remove(tag);
	}

	/** 返回上一级界面，已是根界面时关闭activity */
	@Override
	public void finishFragment() {
		// The count only tracks pushes made through onContentChange. For example, after two pushes
		// the first two calls pop, and the third finishes the activity.
		if (mBackStackCount > 0) {
			mBackStackCount--;
			// 与返回栈的出栈相同，在下一次消息循环中执行：调用者之后仍可使用getActivity()
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void setCurrentFragment(BaseFragment fragment) {
		mCurrentFragment = fragment;
	}

	/** 返回键交给当前fragment处理 */
	@Override
	public void onBackPressed() {
		if (mCurrentFragment != null) {
			mCurrentFragment.onBack();
		} else {
			super.onBackPressed();
		}
	}
}
