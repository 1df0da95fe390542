package com.garririx.ticketing.common.view.auto_complete_textview;

import android.view.View;
import android.view.ViewGroup;

/**
 * 通过该接口与使用AutoTextView的View交互
 * @param <T> 由View中传入的泛型
 */
public interface AutoCompleteTextViewListener<T>{
	/**获取当前选中的item**/
	public T getSelectedItem(int position);
	/**创建当前显示的view**/
	public View createView(int position, View convertView,
                           ViewGroup parent, int resId);
}
