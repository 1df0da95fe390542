/*
 * Lets a fragment handle the back-key event itself when notified.
 */
package com.garririx.ticketing.common;

/**
 * 处理返回键监听事件
 * 
 */
public interface FragmentListener {
	void onBack();
}
