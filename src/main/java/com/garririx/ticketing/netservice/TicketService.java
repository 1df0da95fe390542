package com.garririx.ticketing.netservice;

import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.netservice.common.HttpCallback;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import java.util.Date;

/**
 * Ticket-server calls. Every result arrives through the HttpCallback; the WithSync variants block
 * and call back before they return.
 */
public interface TicketService {

	/** 起点城市及车站（异步） **/
	void getOriginRegionStationListWithAsync(HttpCallback callback, Date timestamp);

	/** 起点城市及车站（同步） **/
	void getOriginRegionStationListWithSync(HttpCallback callback, Date timestamp);

	/** 终点站（异步） **/
	void getDestRegionStationListWithAsync(HttpCallback callback, Date timestamp);

	/** 终点站（同步） **/
	void getDestRegionStationListWithSync(HttpCallback callback, Date timestamp);

	/** 查询车次 **/
	void getRunInfoList(HttpCallback callback, RegionStation originRS, RegionStation destRS,
			String startTime, String endTime);

	/** 车次详情及余票 **/
	void getRunInfoDetails(HttpCallback callback, BusRunInfo busRunInfo);

	/** 提交订单 **/
	void submitTicketOrder(HttpCallback callback, BusRunInfo runInfo, Passenger passenger,
			double totalPrice, int ticketNum, String token);

	/** 订单列表 **/
	void getOrderList(HttpCallback callback, int userId, String token);

	/** 取消订单 **/
	void cancelTicketOrder(HttpCallback callback, ResultOrderInfoBean orderItem, String token);

	/** 订单详情 **/
	void getOrderInfo(HttpCallback callback, String orderId, String token);

	/** 退票 **/
	void returnTicket(HttpCallback callback, ResultOrderInfoBean orderItem, String token);

	/** 出票 **/
	void sellTicket(HttpCallback callback, ResultOrderInfoBean orderItem, String token);

	/** 更新订单状态 **/
	void updateOrderStatus(HttpCallback callback, String orderNum, int orderStatus, String token);
}
