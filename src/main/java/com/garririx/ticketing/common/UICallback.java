package com.garririx.ticketing.common;

/**************************************************************************
 * fragment切换回调
 * 
 **************************************************************************/
public interface UICallback {

	/**
	 * 修改界面
	 */
	void contentChange(BaseFragment base, boolean addToBackStack);


	/**
	 * 修改界面
	 */
	void contentChange(BaseFragment base, boolean addToBackStack,
			boolean isTransparent);


	/**
	 * 添加参数
	 */
	void addFragmentArg(String key, Object object);

	/**
	 * 获取参数值
	 */
	<T> T getFragmentArg(String key);
	<T> T getFragmentArg(String key, T defvalue);
	
	/**
	 * 删除参数值
	 */
	void clearFragmentArg(String tag);

	
	/**
	 * 关闭activity
	 */
	void finishFragment();

	/**
	 * 设置当前的fragment
	 */
	void setCurrentFragment(BaseFragment fragment);
}
