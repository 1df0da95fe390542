/*
 * Plain holder for a message shown to a user. The type field says whether content is text or HTML.
 */
package com.garririx.ticketing.domain.model;

/**
 * 用户消息
 * 
 * 
 */
public class UserMessage {

	public String id;

	public String title;
	public String description;
	public String createTime;
	public String updateTime;

	/**
	 * 消息
	 */
	public String content;

	/**
	 * 消息类型,0：text，1:html
	 */
	public int type;

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_HTML = 1;
}
