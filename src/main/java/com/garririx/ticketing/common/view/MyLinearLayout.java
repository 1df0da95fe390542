/*
 * LinearLayout that intercepts every touch, so its children never receive touch events and a tap
 * anywhere inside goes to the layout's own handling.
 */
package com.garririx.ticketing.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 拦截子控件触摸事件的LinearLayout：点击内部任何位置都由本布局响应。
 */
public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}
