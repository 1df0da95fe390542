/*
 * Hosts the home screen: three bottom tabs, each tied to one fragment shown in the same container.
 * Checking a RadioGroup button runs onCheckedChanged, which maps the button id to an index and
 * calls showTab to add or show that fragment and hide the others. Results from picker screens
 * arrive in onActivityResult, are chosen by resultCode and are stored as fragment args. A request
 * to switch tabs waits in mPendingTabIndex until the activity is resumed. onCreate also starts the
 * data preloading service and opens the intro on first use.
 */
package com.garririx.ticketing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.garririx.ticketing.application.BaseFragmentActivity;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.discover.DiscoverFragment;
import com.garririx.ticketing.service.LoadDataService;
import com.garririx.ticketing.ticket.TicketBuyFragment;
import com.garririx.ticketing.user.UserFragment;

/**
 * 首页：底部三个标签（购票、发现、我的），上方显示当前标签的fragment。
 * 每个标签只有一个fragment实例，第一次选中时加入，之后切换标签只显示/隐藏。
 * 购票页打开的各选择页的结果经onActivityResult转成fragment参数交给购票页。
 */
public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

	/** 各标签按钮的id，下标即对应fragment的getFragmentIndex() */
	private static final int[] TAB_BUTTON_IDS = { R.id.rb_buy_ticket,
			R.id.rb_discover, R.id.rb_user };

	/** 各标签的fragment，下标即fragment的getFragmentIndex() */
	private BaseFragment[] mTabFragments;
	private RadioGroup mRgTab;
	/** 当前显示的标签，-1表示还没有 */
	private int mCurrentTabIndex = -1;
	/** onActivityResult中要求切换的标签，-1表示没有 */
	private int mPendingTabIndex = -1;
	/** 是否处于onResume与onPause之间，此时才能马上切换fragment */
	private boolean mResumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 预加载出发站等基础数据
		Intent service = new Intent(this, LoadDataService.class);
		service.putExtra(LoadDataService.KEY_ACTION, LoadDataService.LOAD_PRE_DATA);
		startService(service);

		BaseFragment[] fragments = { new TicketBuyFragment(),
				new DiscoverFragment(), new UserFragment() };
		mTabFragments = new BaseFragment[fragments.length];
		for (BaseFragment fragment : fragments) {
			// Each fragment's getFragmentIndex() must be distinct and within 0..2: a duplicate
			// would overwrite a slot and leave another one null, and a larger value would throw.
			mTabFragments[fragment.getFragmentIndex()] = fragment;
		}

		mRgTab = (RadioGroup) findViewById(R.id.rg);
		mRgTab.setOnCheckedChangeListener(this);
		// Checking the first button fires onCheckedChanged, which shows the ticket-buying tab and
		// sets mCurrentTabIndex to 0 before onPostResume reads it.
		mRgTab.check(TAB_BUTTON_IDS[0]);

		// 第一次使用时显示功能介绍
		SharedPreferences sp = getSharedPreferences(
				Constants.SharedPreferenceConstants.FILE_NAME, MODE_PRIVATE);
		if (sp.getBoolean(Constants.SharedPreferenceConstants.KEY_FIRST_USE, true)) {
			// The flag is cleared before the intro is started, so later launches skip the intro
			// however it is left.
			sp.edit().putBoolean(Constants.SharedPreferenceConstants.KEY_FIRST_USE, false).commit();
			startActivity(new Intent(this, AppIntroActivity.class));
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < TAB_BUTTON_IDS.length; i++) {
			// RadioGroup.check()会为同一个按钮回调两次，已显示的标签不再切换
			if (TAB_BUTTON_IDS[i] == checkedId && i != mCurrentTabIndex) {
				showTab(i);
				break;
			}
		}
	}

	/** 显示指定标签的fragment，隐藏其他标签 */
	private void showTab(int index) {
		mCurrentTabIndex = index;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < mTabFragments.length; i++) {
			BaseFragment fragment = mTabFragments[i];
			if (i == index) {
				if (fragment.isAdded()) {
					ft.show(fragment);
				} else {
					// fragment在onCreateView中就会用到回调，必须在加入之前设置
					fragment.setUICallback(this);
					ft.add(R.id.layout_container, fragment);
				}
			} else if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		ft.commit();
		// Running the transaction at once makes isAdded() true for a newly added fragment, so the
		// next switch shows or hides it instead of adding it a second time.
		fm.executePendingTransactions();
		setCurrentFragment(mTabFragments[index]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		checkPendingTab();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// 隐藏的标签fragment也会onResume并设为当前fragment，这里改回显示中的标签
		setCurrentFragment(mTabFragments[mCurrentTabIndex]);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	/** 切换到mPendingTabIndex指定的标签 */
	private void checkPendingTab() {
		// An index outside 0..2 is dropped silently; in either case the request is cleared, so it
		// runs at most once.
		if (mPendingTabIndex >= 0 && mPendingTabIndex < TAB_BUTTON_IDS.length) {
			mRgTab.check(TAB_BUTTON_IDS[mPendingTabIndex]);
		}
		mPendingTabIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		// 与BusRunActivity相同，按resultCode区分
		switch (resultCode) {
		case Constants.RESULT_CODE_SELECT_CALENDAR:// 日期
			addFragmentArg("SELECT_DATE", data.getSerializableExtra("SELECT_DATE"));
			break;
		case Constants.RESULT_CODE_SELECT_ORIGIN_PLACE:// 出发地
			addFragmentArg("select_origin_place",
					data.getSerializableExtra("select_origin_place"));
			break;
		case Constants.RESULT_CODE_SELECT_DEST_PLACE:// 目的地
			addFragmentArg("DestPlaceActivity_select_dest_place",
					data.getSerializableExtra("DestPlaceActivity_select_dest_place"));
			break;
		case Activity.RESULT_OK:// 用户中心返回，切换到指定标签
			if (data.hasExtra("MainActivity_TAB_INDEX")) {
				// 从其他页面返回时本页还未onResume，fragment状态可能已保存，
				// 这时不能马上切换fragment，留到onResume再切换
				mPendingTabIndex = data.getIntExtra("MainActivity_TAB_INDEX", 0);
				if (mResumed) {
					checkPendingTab();
				}
			}
			break;
		}
	}
}
