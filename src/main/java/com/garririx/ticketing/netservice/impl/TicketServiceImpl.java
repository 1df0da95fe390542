/*
 * Builds and sends the ticketing client's requests for stations, bus runs, orders and tickets.
 * Each method resolves an endpoint from a string resource through RequestHandler, fills a
 * RequestParams form and passes it with the caller's HttpCallback to a BaseService post helper, so
 * results reach the caller only through that callback. Station and order lookups send plain form
 * fields. Run, order and ticket operations copy fields from domain objects into a request type,
 * serialise it with Gson into one json field, and add the login token where the call needs it. The
 * class holds no fields, so calls share no state here.
 */
package com.garririx.ticketing.netservice.impl;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.netservice.TicketService;
import com.garririx.ticketing.netservice.common.BaseService;
import com.garririx.ticketing.netservice.common.HttpCallback;
import com.garririx.ticketing.netservice.common.RequestHandler;
import com.garririx.ticketing.netservice.common.param.CancelOrderReqType;
import com.garririx.ticketing.netservice.common.param.GetRunInfoReqType;
import com.garririx.ticketing.netservice.common.param.GetTicketLeftReqType;
import com.garririx.ticketing.netservice.common.param.ReturnTicketReqType;
import com.garririx.ticketing.netservice.common.param.SellTicketReqType;
import com.garririx.ticketing.netservice.common.param.SubmitOrderReqType;
import com.garririx.ticketing.netservice.common.param.UpdateOrderStatusReqType;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.util.Date;

public class TicketServiceImpl extends BaseService implements TicketService {

	@Override
	public void getOriginRegionStationListWithAsync(HttpCallback callback,
			Date timestamp) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getIncrementalRegionStation);
		RequestParams params = new RequestParams();
		// The Date is sent as text in the yyyy-MM-dd HH:mm:ss pattern, the same pattern used by
		// the other timestamp-based lists.
		params.put("timestamp", DateUtils.dateToStr(timestamp,"yyyy-MM-dd HH:mm:ss"));
		postWithASync(callback, url, params);
		
	}

	@Override
	public void getOriginRegionStationListWithSync(HttpCallback callback,
			Date timestamp) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getIncrementalRegionStation);
		RequestParams params = new RequestParams();
		params.put("timestamp", DateUtils.dateToStr(timestamp,"yyyy-MM-dd HH:mm:ss"));
		// Builds the same request as the asynchronous variant and differs only in going through
		// postWithSync, so the caller chooses between the two.
		postWithSync(callback, url, params);
	}

	@Override
	public void getDestRegionStationListWithAsync(HttpCallback callback,
			Date timestamp) {
		// Mirrors the origin-station request, but the URL comes from the destination-station
		// resource.
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getIncrementalDestinationStation);
		RequestParams params = new RequestParams();
		params.put("timestamp", DateUtils.dateToStr(timestamp,"yyyy-MM-dd HH:mm:ss"));
		postWithASync(callback, url, params);
	}

	@Override
	public void getDestRegionStationListWithSync(HttpCallback callback,
			Date timestamp) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getIncrementalDestinationStation);
		RequestParams params = new RequestParams();
		params.put("timestamp", DateUtils.dateToStr(timestamp,"yyyy-MM-dd HH:mm:ss"));
		postWithSync(callback, url, params);
	}

	@Override
	public void getRunInfoList(HttpCallback callback, RegionStation originRS,
			RegionStation destRS, String startTime, String endTime) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getRunList);
		RequestParams params = new RequestParams();
		GetRunInfoReqType getRunInfoReqType = new GetRunInfoReqType();
		// The destination's regionCode goes into cityName and the origin's id into parentId, so
		// both stations must be non-null or a NullPointerException is thrown before any request is
		// sent.
		getRunInfoReqType.cityName = destRS.regionCode;
		getRunInfoReqType.startDate = startTime;
		// endTime is optional; when it is null, endDate keeps the request type's own initial
		// value.
		if(endTime != null){
			getRunInfoReqType.endDate = endTime;
		}
		getRunInfoReqType.parentId = originRS.id;
		Gson gson = new GsonBuilder().create();
		params.put("json", gson.toJson(getRunInfoReqType));
		postWithASync(callback, url, params);
	}

	@Override
	public void getRunInfoDetails(HttpCallback callback, BusRunInfo busRunInfo) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_getTicketLeft);
		RequestParams params = new RequestParams();
		GetTicketLeftReqType getTicketLeftReqType = new GetTicketLeftReqType();
		getTicketLeftReqType.runCode = busRunInfo.runCode;
		getTicketLeftReqType.targetStationCode = busRunInfo.targetStationCode;
		getTicketLeftReqType.stationId = busRunInfo.stationId;
		// Only a non-null, non-empty startDate is trimmed. substring(0, 10) keeps the yyyy-MM-dd
		// part of a yyyy-MM-dd HH:mm:ss value. A shorter string throws
		// StringIndexOutOfBoundsException.
		if(!(null==busRunInfo.startDate || "".equals(busRunInfo.startDate))){
			getTicketLeftReqType.startDate = busRunInfo.startDate.substring(0, 10);
		}
		Gson gson = new GsonBuilder().create();
		params.put("json", gson.toJson(getTicketLeftReqType));
		postWithASync(callback, url, params);
	}

	@Override
	public void submitTicketOrder(HttpCallback callback, BusRunInfo runInfo,
			Passenger passenger, double totalPrice, int ticketNum, String token) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_submitOrder);
		RequestParams params = new RequestParams();
		SubmitOrderReqType submitOrderReqType = new SubmitOrderReqType();
		// fullFare is held as text and parsed here, so a non-numeric value throws
		// NumberFormatException and null throws NullPointerException. halfFare is copied as is.
		submitOrderReqType.fareAll = Double.parseDouble(runInfo.fullFare);
		submitOrderReqType.fareHalf = runInfo.halfFare;
		submitOrderReqType.totalPrice = totalPrice;
		// All ticketNum tickets are booked as full-fare tickets, matching the fixed sellType
		// literal below. totalPrice is taken from the caller and is not recomputed from the fares.
		submitOrderReqType.fullTickNum = ticketNum;
		submitOrderReqType.sellType = "全票";
		submitOrderReqType.stationCode = runInfo.startStationCode;
		submitOrderReqType.stationName = runInfo.startStationName;
		submitOrderReqType.runCode = runInfo.runCode;
		submitOrderReqType.targetStationCode = runInfo.targetStationCode;
		submitOrderReqType.targetStationName = runInfo.targetStationName;
		submitOrderReqType.passengerId = passenger.passengerId;
		submitOrderReqType.lkPhone = passenger.linkePhone;
		submitOrderReqType.lkName = passenger.name;
		submitOrderReqType.lkIDNum = passenger.card;
		submitOrderReqType.stationId = runInfo.stationId;
		submitOrderReqType.buyType = runInfo.carType;
		submitOrderReqType.runType = runInfo.runType;
		// orderSource is always the fixed code "2" for orders sent from this method.
		submitOrderReqType.orderSource = "2";
		if(!(null==runInfo.startDate || "".equals(runInfo.startDate))){
			// The passenger's contact fields come from the Passenger argument, while every trip
			// field comes from runInfo.
			submitOrderReqType.GoDate = runInfo.startDate.substring(0, 10);
		}
		// This copy must follow the GoDate assignment above. Moved earlier, it would copy the
		// unset value. When runInfo.startDate is empty, both fields keep their initial value.
		submitOrderReqType.startDate = submitOrderReqType.GoDate;
		submitOrderReqType.startTime = runInfo.actualStarTime;
		Gson gson = new GsonBuilder().create();
		// The token goes as its own form field beside the json field rather than inside the
		// serialised request.
		params.put("token", token);
		params.put("json", gson.toJson(submitOrderReqType));
		postWithASync(callback, url, params);
	}

	@Override
	public void getOrderList(HttpCallback callback, int userId,String token) {
		// Unlike the ticket operations, this lookup uses the user URL base. The int userId is sent
		// under the passengerId key.
		String url = RequestHandler.getRequestUserUrl(R.string.url_getOrderList);
		RequestParams params = new RequestParams();
		params.put("passengerId", userId);
		params.put("token", token);
		postWithASync(callback, url, params);		
	}

	@Override
	public void cancelTicketOrder(HttpCallback callback, ResultOrderInfoBean orderItem,String token) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_cancelOrder);
		RequestParams params = new RequestParams();
		CancelOrderReqType cancelOrderReqType = new CancelOrderReqType();
		// Cancelling identifies the order by orderNo and stationId. The date is trimmed from
		// startDateTime the same way as for bus runs.
		cancelOrderReqType.orderNo = orderItem.orderNo;
		cancelOrderReqType.stationId = orderItem.stationId;		
		if(!(null==orderItem.startDateTime || "".equals(orderItem.startDateTime))){
			cancelOrderReqType.startDate = orderItem.startDateTime.substring(0, 10);
		}
		Gson gson = new GsonBuilder().create();
		params.put("token", token);
		params.put("json", gson.toJson(cancelOrderReqType));
		postWithASync(callback, url, params);
	}

	@Override
	public void getOrderInfo(HttpCallback callback, String orderId,String token) {
		// The order id travels as a plain form field named id, not inside a json payload.
		String url = RequestHandler.getRequestUserUrl(R.string.url_getOrderInfo);
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		params.put("token", token);
		postWithASync(callback, url, params);	
	}

	@Override
	public void returnTicket(HttpCallback callback, ResultOrderInfoBean orderItem,String token) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_batchReturnTicket);
		RequestParams params = new RequestParams();
		ReturnTicketReqType returnTicketReqType = new ReturnTicketReqType();
		// Both the order's id and its orderNo are sent, under orderId and orderNum.
		returnTicketReqType.orderId = orderItem.id;
		returnTicketReqType.orderNum = orderItem.orderNo;
		returnTicketReqType.stationId = orderItem.stationId;
		if(!(null==orderItem.startDateTime || "".equals(orderItem.startDateTime))){
			returnTicketReqType.startDate = orderItem.startDateTime.substring(0, 10);
		}
		Gson gson = new GsonBuilder().create();
		params.put("token", token);
		params.put("json", gson.toJson(returnTicketReqType));
		postWithASync(callback, url, params);
	}

	@Override
	public void sellTicket(HttpCallback callback, ResultOrderInfoBean orderItem,String token) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_sellTicket);
		RequestParams params = new RequestParams();
		SellTicketReqType sellTicketReqType = new SellTicketReqType();
		sellTicketReqType.stationId = orderItem.stationId;
		if(!(null==orderItem.startDateTime || "".equals(orderItem.startDateTime))){
			sellTicketReqType.startDate = orderItem.startDateTime.substring(0, 10);
		}
		sellTicketReqType.orderId = orderItem.id;
		sellTicketReqType.orderNum = orderItem.orderNo;
		// The ticket-holder fields come from the order's fetchTicketUser* values, not from a
		// Passenger object, so whoever was recorded to collect the ticket is the one sent.
		sellTicketReqType.lkPhone = orderItem.fetchTicketUserPhone;
		sellTicketReqType.lkName = orderItem.fetchTicketUserName;
		sellTicketReqType.lkIDNum = orderItem.fetchTicketUserIdcard;
		Gson gson = new GsonBuilder().create();
		params.put("token", token);
		params.put("json", gson.toJson(sellTicketReqType));
		postWithASync(callback, url, params);		
	}

	@Override
	public void updateOrderStatus(HttpCallback callback, String orderNum,int orderStatus,String token) {
		String url = RequestHandler.getRequestTicketUrl(R.string.url_updateOrderStatus);
		// No date is involved here, so orderNo and the numeric orderStatus are the only request
		// fields. The json and token fields may go into params in either order.
		UpdateOrderStatusReqType updateOrderStatusReqType = new UpdateOrderStatusReqType();
		updateOrderStatusReqType.orderNo = orderNum;
		updateOrderStatusReqType.orderStatus = orderStatus;
		Gson gson = new GsonBuilder().create();
		RequestParams params = new RequestParams();
		params.put("json", gson.toJson(updateOrderStatusReqType));
		params.put("token", token);
		postWithASync(callback, url, params);
		
	}

}
