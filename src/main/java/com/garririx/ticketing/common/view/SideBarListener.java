package com.garririx.ticketing.common.view;

/**
 * 侧边索引栏监听类接口
 */
public interface SideBarListener {

	/**
	 * 根据传入的 section 的值获取该 section在ListView 中对应  item的位置
	 * @param section  item对应的索引字符
	 * @return item的索引值
	 */
	public int getSectionPosition(String section);

}
