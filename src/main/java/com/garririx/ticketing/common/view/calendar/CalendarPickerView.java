/*
 * Subclasses the times-square calendar picker without adding behavior, and exposes only the
 * constructor taking layout attributes.
 */
package com.garririx.ticketing.common.view.calendar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 日期选择控件，使用 android-times-square 的 CalendarPickerView。
 */
public class CalendarPickerView extends com.squareup.timessquare.CalendarPickerView {

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
