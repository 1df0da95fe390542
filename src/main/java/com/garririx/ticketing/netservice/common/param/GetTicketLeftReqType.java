package com.garririx.ticketing.netservice.common.param;

/**
 * 车次详情及余票请求参数 (url_getTicketLeft). Field names are the JSON keys.
 */
public class GetTicketLeftReqType {
	/** 车次编码 **/
	public String runCode;
	/** 到达站编码 **/
	public String targetStationCode;
	/** 车站ID **/
	public int stationId;
	/** 发车日期 yyyy-MM-dd **/
	public String startDate;
}
