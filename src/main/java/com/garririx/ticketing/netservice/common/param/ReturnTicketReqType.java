package com.garririx.ticketing.netservice.common.param;

/**
 * 退票请求参数 (url_batchReturnTicket). Field names are the JSON keys.
 */
public class ReturnTicketReqType {
	/** 订单ID **/
	public String orderId;
	/** 订单号 **/
	public String orderNum;
	/** 车站ID **/
	public int stationId;
	/** 发车日期 yyyy-MM-dd **/
	public String startDate;
}
