/*
 * ListView that measures itself tall enough for all its rows, so an enclosing ScrollView does the
 * scrolling.
 */
package com.garririx.ticketing.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView：高度为全部行的高度，由外层ScrollView滚动（SideBar按行的位置滚动ScrollView）。
 */
public class ScrollListView extends ListView {

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A very large AT_MOST height makes ListView measure every row. The shift by 2 keeps the
		// size clear of the two high bits that MeasureSpec uses for the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
