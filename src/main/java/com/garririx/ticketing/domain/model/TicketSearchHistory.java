/*
 * Persistent ORMLite record of one ticket search by a user. It holds the origin and destination
 * codes, region-code prefixes, place names and the time of the search.
 */
package com.garririx.ticketing.domain.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * 车票搜索历史
 * 
 * 
 */
public class TicketSearchHistory extends BaseModel {

	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_USER_ID = "userId";
	public static String COLUMN_SEARCH_TIME = "searchTime";
	public static final String COLUMN_ORIGIN_CODE = "originCode";
	public static final String COLUMN_DEST_CODE = "destCode";

	@DatabaseField(generatedId = true)
	public int uid;

	/**
	 * 查询出发站区域编码前5位
	 */
	@DatabaseField
	public String originRegionCode;
	/**
	 * 查询终点站区域编码前5位
	 */
	@DatabaseField
	public String destRegionCode;

	@DatabaseField
	public String originCode = "";

	@DatabaseField
	public String destCode = "";

	/**
	 * 查询起始城市
	 */
	@DatabaseField
	public String originPlace;
	/**
	 * 查询终点城市
	 */
	@DatabaseField
	public String destPlace;

	/**
	 * 查询时间
	 */
	@DatabaseField
	public Date searchTime;

	/**
	 * Ties a row to its user. COLUMN_USER_ID names this column for queries by user.
	 */
	@DatabaseField
	public int userId;

	/**
	 * Only originCode and destCode are compared. Two searches of the same route count as equal
	 * even if userId or searchTime differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TicketSearchHistory) {
			TicketSearchHistory tsh = (TicketSearchHistory) o;
			return this.originCode.equals(tsh.originCode)
					&& this.destCode.equals(tsh.destCode);
		}
		return false;
	}
}
