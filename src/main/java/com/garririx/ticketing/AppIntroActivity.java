/*
 * Shows a swipeable series of full-screen intro images and closes itself when the close button is
 * tapped. The ViewPager gets one page for each entry of INTRO_IMAGES through the inner adapter.
 * The adapter builds each page's ImageView when the pager asks for it and removes the view when
 * the pager discards it.
 */
package com.garririx.ticketing;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garririx.ticketing.application.BaseActivity;

/**
 * 功能介绍：左右滑动浏览介绍图片，点击关闭回到打开它的页面。
 * 首次使用时由MainActivity打开，也可从"关于我们"的功能介绍打开。
 */
public class AppIntroActivity extends BaseActivity {

	/** 介绍图片 */
	private static final int[] INTRO_IMAGES = { R.drawable.intro1,
			R.drawable.intro2, R.drawable.intro3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intro);

		ViewPager viewPager = (ViewPager) findViewById(R.id.spv);
		viewPager.setAdapter(new IntroPagerAdapter());

		// The activity itself is the click listener, and its onClick override does not call the
		// base handler, so the base fast-double-click check is not applied here.
		findViewById(R.id.iv_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			finish();
			break;
		}
	}

	/**
	 * 每页一张介绍图片
	 */
	private class IntroPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return INTRO_IMAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh ImageView is built each time the pager needs the page, so nothing is cached,
			// and the view itself is returned as the page key.
			ImageView iv = new ImageView(AppIntroActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(INTRO_IMAGES[position]);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			return view == object;
		}
	}
}
