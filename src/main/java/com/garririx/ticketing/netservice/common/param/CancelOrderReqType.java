package com.garririx.ticketing.netservice.common.param;

/**
 * 取消订单请求参数 (url_cancelOrder). Field names are the JSON keys.
 */
public class CancelOrderReqType {
	/** 订单号 **/
	public String orderNo;
	/** 车站ID **/
	public int stationId;
	/** 发车日期 yyyy-MM-dd **/
	public String startDate;
}
