package com.garririx.ticketing.netservice.common.result;

import java.io.Serializable;
import java.util.Date;

/**
 * An order as returned by url_getOrderList and url_getOrderInfo. Field names are the JSON keys.
 */
public class ResultOrderInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 订单ID **/
	public String id;
	/** 订单号 **/
	public String orderNo;
	/** 车站ID **/
	public int stationId;
	/** 发车时间 yyyy-MM-dd HH:mm **/
	public String startDateTime;
	/** 线路 "出发地,目的地" **/
	public String runLine;
	/** 下单时间 **/
	public String orderTime;
	/** 创建时间 yyyy-MM-dd HH:mm:ss **/
	public String createTime;
	/** 订单状态，从1开始，对应 R.array.order_status **/
	public int orderStatus;
	/** 总价 **/
	public String totalPrice;
	/** 票数 **/
	public String ticketNum;
	/** 支付方式，R.array.pay_type 的下标 **/
	public String payType;
	/** 班次类型 流水班/固定班 **/
	public String runType;
	/** 全票张数 **/
	public String fullTicket;
	/** 半票张数 **/
	public String halfTicket;
	/** 免票人数 **/
	public String freeTicket;
	/** 取票人姓名 **/
	public String fetchTicketUserName;
	/** 取票人电话 **/
	public String fetchTicketUserPhone;
	/** 取票人证件号 **/
	public String fetchTicketUserIdcard;
	/** 取票密码 **/
	public String fetchTicketPassword;
	/**
	 * 服务器时间. Set by TicketManager.getOrderInfo from the response's top-level serverTime;
	 * transient, so Gson neither reads nor writes it.
	 */
	public transient Date serverTime;
	/** 是否可以退票 **/
	public boolean ableRefound;
}
