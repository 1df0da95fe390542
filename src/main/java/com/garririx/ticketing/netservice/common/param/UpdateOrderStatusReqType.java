package com.garririx.ticketing.netservice.common.param;

/**
 * 更新订单状态请求参数 (url_updateOrderStatus). Field names are the JSON keys.
 */
public class UpdateOrderStatusReqType {
	/** 订单号 **/
	public String orderNo;
	/** 订单状态 **/
	public int orderStatus;
}
