/*
 * Plain data holder for one discover-page entry, filled through its setters and read by
 * DiscoverAdapter and callers.
 */
package com.garririx.ticketing.discover;

/**
 * 发现首页的一个图标，由 assets 下的 config/DiscoverHomeConfig.xml 中的 icon-bean 节点读出。
 */
public class DiscoverBean {

	/** 显示名称 */
	private String name;
	/** 点击后打开的Activity完整类名 */
	private String className;
	/** 图标drawable资源id，找不到时为0 */
	private int iconResId;
	/** -1：暂未开放，0：打开className对应的Activity */
	private String tag;
	/** 排列位置 */
	private int position;

	public DiscoverBean() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	/**
	 * Kept as a String, so callers compare it with "-1" or "0" as text.
	 */
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Only stored here; nothing in this class orders items by it.
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
