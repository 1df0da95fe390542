package com.garririx.ticketing.netservice.common.param;

/**
 * 车次查询请求参数 (url_getRunList). Field names are the JSON keys.
 */
public class GetRunInfoReqType {
	/** 目的地区域编码 **/
	public String cityName;
	/** 出发时间 yyyy-MM-dd HH:mm:ss **/
	public String startDate;
	/** 截止时间 **/
	public String endDate;
	/** 出发城市ID **/
	public int parentId;
}
