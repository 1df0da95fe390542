package com.garririx.ticketing.netservice.common.param;

/**
 * 出票请求参数 (url_sellTicket). Field names are the JSON keys.
 */
public class SellTicketReqType {
	/** 车站ID **/
	public int stationId;
	/** 发车日期 yyyy-MM-dd **/
	public String startDate;
	/** 订单ID **/
	public String orderId;
	/** 订单号 **/
	public String orderNum;
	/** 取票人电话 **/
	public String lkPhone;
	/** 取票人姓名 **/
	public String lkName;
	/** 取票人证件号 **/
	public String lkIDNum;
}
