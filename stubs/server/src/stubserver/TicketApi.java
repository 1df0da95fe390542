/*
 * Stand-in for the real ticketing backend, which can't be had here.
 * The ticket service: origin cities and their stations, destinations, runs with seats left, and orders
 * (submit, list, detail, cancel, sell, return, status update). Form fields are those the app's
 * TicketServiceImpl sends; getOrderList and getOrderInfo are reached under /user, as the app calls them.
 */
package stubserver;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.State.City;
import stubserver.State.Dest;
import stubserver.State.Line;
import stubserver.State.Order;
import stubserver.State.Station;
import stubserver.State.Stop;
import stubserver.State.User;

final class TicketApi {

	private TicketApi() {
	}

	/**
	 * timestamp (last sync) → the origin cities (level 2) and their stations (level 3) changed since
	 * then. The seed counts as changed when it was loaded, and the app always sends the epoch, so it
	 * gets them all.
	 */
	static JsonObject regionStations(Req r) {
		JsonArray list = new JsonArray();
		if (changedSince(r)) {
			for (City c : state.seed.cities) {
				list.add(obj("id", c.id, "name", c.name, "code", keys(c.name, c.pinyin, c.initials),
						"regionCode", c.regionCode, "parentId", 0, "level", 2,
						"pinyinFirstChar", c.pinyin.substring(0, 1), "is_del", 0));
			}
			for (Station s : state.seed.stations) {
				list.add(obj("id", s.id, "name", s.name, "code", keys(s.name, s.pinyin, s.initials),
						"regionCode", state.city(s.cityId).regionCode, "parentId", s.cityId, "level", 3,
						"pinyinFirstChar", s.pinyin.substring(0, 1), "station_tel", s.phone,
						"station_address", s.address, "station_latitude_longitude", s.lngLat,
						"working_time", s.hours, "station_bus_way", s.lines, "stationClass", s.stationClass,
						"is_del", 0));
			}
		}
		return regionList(list);
	}

	/**
	 * timestamp → the destinations of every origin station (level 4, parentId = the station), as for
	 * the region stations. A place reached from two stations is listed under each.
	 */
	static JsonObject destinations(Req r) {
		JsonArray list = new JsonArray();
		if (changedSince(r)) {
			for (Dest d : state.dests) {
				list.add(obj("id", d.id, "name", d.place.name,
						"code", keys(d.place.name, d.place.pinyin, d.place.initials) + "," + d.place.regionCode,
						"regionCode", d.place.regionCode, "parentId", d.station.id, "level", 4,
						"pinyinFirstChar", d.place.pinyin.substring(0, 1), "is_del", 0));
			}
		}
		return regionList(list);
	}

	private static boolean changedSince(Req r) {
		LocalDateTime since = UserApi.time(r.str("timestamp"));
		return since == null || state.loadedAt.isAfter(since);
	}

	private static String keys(String name, String pinyin, String initials) {
		return name + "," + pinyin + "," + initials;
	}

	private static JsonObject regionList(JsonArray list) {
		JsonObject o = ok();
		o.add("regionList", list);
		return o;
	}

	/**
	 * json = {cityName (destination regionCode), startDate, endDate (optional), parentId (origin city id)}
	 * → the runs from the city's stations that stop in that region, day by day from startDate to
	 * endDate (or that one day) while on sale, with the seats left, and the server time.
	 */
	static JsonObject runList(Req r) {
		String region = r.jstr("cityName");
		Integer cityId = r.jint("parentId");
		LocalDate from = day(r.jstr("startDate"));
		LocalDate to = r.has("endDate") ? day(r.jstr("endDate")) : from;
		if (region == null || cityId == null) {
			throw new ApiError(-1, "缺少出发地或目的地");
		}
		JsonArray list = new JsonArray();
		LocalDate last = LocalDate.now().plusDays(state.seed.days);
		for (LocalDate d = from; !d.isAfter(to) && d.isBefore(last); d = d.plusDays(1)) {
			if (!state.onSale(d)) {
				continue;
			}
			for (Line line : state.seed.runs) {
				if (state.station(line.stationId).cityId != cityId) {
					continue;
				}
				for (Stop stop : line.stops) {
					if (state.places.get(stop.place).regionCode.equals(region)) {
						list.add(run(line, stop, d));
						break;
					}
				}
			}
		}
		JsonObject o = ok();
		o.addProperty("serverTime", LocalDateTime.now().format(State.DATE_TIME));
		o.add("busRunList", list);
		return o;
	}

	/** json = {runCode, targetStationCode, stationId, startDate} → that run on that day, with its seats left. */
	static JsonObject ticketLeft(Req r) {
		Line line = state.line(intOf(r.jint("stationId")), r.jstr("runCode"));
		Stop stop = state.stop(line, r.jstr("targetStationCode"));
		LocalDate date = day(r.jstr("startDate"));
		if (stop == null || !state.onSale(date)) {
			throw new ApiError(-401, "班次不存在");
		}
		JsonObject o = ok();
		o.add("busRunInfo", run(line, stop, date));
		return o;
	}

	private static JsonObject run(Line line, Stop stop, LocalDate date) {
		Station s = state.station(line.stationId);
		State.Place target = state.places.get(stop.place);
		State.Place end = state.places.get(line.stops.get(line.stops.size() - 1).place);
		String half = new BigDecimal(stop.fare).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP).toPlainString();
		return obj("runCode", line.runCode, "runType", line.runType, "carType", line.carType,
				"startStationClass", s.stationClass, "startDate", date.format(State.DATE) + " " + line.time,
				"planTime", line.time, "actualStarTime", line.time, "startStationName", s.name,
				"startStationCode", s.code, "targetStationName", target.name, "targetStationCode", target.stationCode,
				"endStationName", end.name, "endStationCode", end.stationCode, "fullFare", stop.fare,
				"halfFare", half, "fareType", "全票", "carSeats", String.valueOf(line.seats), "runWay", line.runWay,
				"seatsLeft", state.seatsLeft(line, date), "stationId", line.stationId);
	}

	/**
	 * token, json = SubmitOrderReqType → a new unpaid order holding fullTickNum seats of the run; the
	 * price is the run's fare times the count.
	 */
	static JsonObject submitOrder(Req r) {
		User u = r.auth();
		Line line = state.line(intOf(r.jint("stationId")), r.jstr("runCode"));
		Stop stop = state.stop(line, r.jstr("targetStationCode"));
		String goDate = r.has("GoDate") ? r.jstr("GoDate") : r.jstr("startDate");
		LocalDate date = day(goDate);
		if (stop == null || !state.onSale(date)) {
			throw new ApiError(-401, "班次不存在");
		}
		if (!date.atTime(LocalTime.parse(line.time)).isAfter(LocalDateTime.now())) {
			throw new ApiError(-403, "班次已发车");
		}
		int count = intOf(r.jint("fullTickNum"));
		if (count < 1) {
			throw new ApiError(-1, "购票数量有误");
		}
		if (count > state.seatsLeft(line, date)) {
			throw new ApiError(-402, "余票不足");
		}
		String lkName = r.jstr("lkName");
		String lkPhone = r.jstr("lkPhone");
		String lkIDNum = r.jstr("lkIDNum");
		if (empty(lkName) || empty(lkPhone) || empty(lkIDNum)) {
			throw new ApiError(-1, "请填写取票人信息");
		}
		Order o = state.newOrder(u, line, stop, date, count, lkName, lkPhone, lkIDNum,
				LocalDateTime.now().withNano(0));
		JsonObject info = obj("orderid", o.id, "orderNum", o.orderNo, "status", o.status, "payType", 0,
				"totalPrice", o.total, "runCode", o.runCode, "runLine", o.originName + "," + o.targetName,
				"orderSource", 2, "buyType", o.carType, "startDate", o.date.format(State.DATE), "startTime", o.time,
				"lkName", o.lkName, "lkIDNum", o.lkIDNum, "lkPhone", o.lkPhone, "passengerId", u.id,
				"stationId", o.stationId, "startStationCode", state.station(o.stationId).code,
				"startStationName", o.originName, "endStationCode", o.targetCode, "runType", o.runType,
				"orderTime", o.createTime.format(State.DATE_TIME), "fullTickNum", String.valueOf(o.tickets),
				"halfTickNum", "0", "babyNum", "0", "sellType", "全票", "fareAll", o.fare);
		JsonObject answer = ok();
		answer.add("orderInfo", info);
		return answer;
	}

	/** passengerId (the user's id), token → the user's orders, newest first (quoted). */
	static JsonObject orderList(Req r) {
		User u = r.auth();
		if (r.num("passengerId", u.id) != u.id) {
			throw new ApiError(-10003, "请重新登录");
		}
		List<Order> mine = new ArrayList<>();
		for (Order o : state.orders) {
			if (o.userId == u.id) {
				mine.add(0, o);
			}
		}
		JsonArray list = new JsonArray();
		for (Order o : mine) {
			list.add(bean(o));
		}
		JsonObject answer = ok();
		answer.add("result", list);
		return answer;
	}

	/** id (order id), token → the order and the server time (quoted). */
	static JsonObject orderInfo(Req r) {
		Order o = order(r.auth(), r.str("id"), null);
		JsonObject answer = ok();
		answer.addProperty("serverTime", LocalDateTime.now().format(State.DATE_TIME));
		answer.add("result", bean(o));
		return answer;
	}

	/** token, json = {orderNo, stationId, startDate} → an unpaid order is cancelled and its seats freed. */
	static JsonObject cancelOrder(Req r) {
		Order o = order(r.auth(), null, r.jstr("orderNo"));
		if (o.status == State.UNPAID && o.paidTime == null) {
			state.setStatus(o, State.CLOSED);
		} else if (o.status != State.CLOSED && o.status != State.EXPIRED) {
			throw new ApiError(-202, "订单状态不允许此操作");
		}
		return ok();
	}

	/**
	 * token, json = {orderId, orderNum, ...} → a paid order gets its ticket and pick-up password. If the
	 * run has left already, no ticket can be issued and the order waits for its refund (status 4).
	 */
	static JsonObject sellTicket(Req r) {
		Order o = order(r.auth(), r.jstr("orderId"), r.jstr("orderNum"));
		if (o.status == State.ISSUED) {
			return ok();
		}
		if (o.status != State.UNPAID || o.paidTime == null) {
			throw new ApiError(-202, "订单未支付");
		}
		if (!o.departure().isAfter(LocalDateTime.now())) {
			state.setStatus(o, State.AWAIT_REFUND);
			throw new ApiError(-203, "班次已发车，出票失败");
		}
		o.password = state.digits(6);
		state.setStatus(o, State.ISSUED);
		return ok();
	}

	/**
	 * token, json = {orderId, orderNum, ...} → an issued ticket is returned (status 7) and its
	 * seats freed, up to two hours before departure; a collected ticket can't be (-205).
	 */
	static JsonObject returnTicket(Req r) {
		Order o = order(r.auth(), r.jstr("orderId"), r.jstr("orderNum"));
		if (o.status == State.COLLECTED) {
			throw new ApiError(-205, "车票已取，不能退票");
		}
		if (o.status != State.ISSUED) {
			throw new ApiError(-202, "订单状态不允许此操作");
		}
		if (!refundable(o)) {
			throw new ApiError(-204, "发车前2小时内不能退票");
		}
		state.setStatus(o, State.RETURNING);
		return ok();
	}

	/**
	 * json = {orderNo, orderStatus}, token (quoted) → the only change a user may ask: 5, the money back
	 * for a paid order without a ticket (status 4, or 1 once paid).
	 */
	static JsonObject updateOrderStatus(Req r) {
		Order o = order(r.auth(), null, r.jstr("orderNo"));
		Integer status = r.jint("orderStatus");
		if (status == null || status != State.REFUNDING || !(o.status == State.AWAIT_REFUND || (o.status == State.UNPAID && o.paidTime != null))) {
			throw new ApiError(-202, "订单状态不允许此操作");
		}
		state.setStatus(o, State.REFUNDING);
		return ok();
	}

	private static Order order(User u, String id, String orderNo) {
		Order o = state.order(u.id, id, orderNo);
		if (o == null) {
			throw new ApiError(-201, "订单不存在");
		}
		return o;
	}

	private static boolean refundable(Order o) {
		return o.departure().isAfter(LocalDateTime.now().plusHours(2));
	}

	/** An order as the client's ResultOrderInfoBean reads it (no serverTime inside: that one is a Date there). */
	private static JsonObject bean(Order o) {
		return obj("id", String.valueOf(o.id), "orderNo", o.orderNo, "orderStatus", o.status,
				"createTime", o.createTime.format(State.DATE_TIME), "orderTime", o.createTime.format(State.DATE_TIME),
				"startDateTime", o.date.format(State.DATE) + " " + o.time, "ticketNum", String.valueOf(o.tickets),
				"runLine", o.originName + "," + o.targetName, "runCode", o.runCode, "runType", o.runType,
				"totalPrice", o.total, "payType", o.payType, "fullTicket", String.valueOf(o.tickets),
				"halfTicket", "0", "freeTicket", "0", "fetchTicketUserName", o.lkName,
				"fetchTicketUserPhone", o.lkPhone, "fetchTicketUserIdcard", o.lkIDNum,
				"fetchTicketPassword", o.password, "stationId", o.stationId,
				"ableRefound", o.status == State.ISSUED && refundable(o));
	}

	/** The day of a "yyyy-MM-dd…" text. */
	private static LocalDate day(String text) {
		try {
			return LocalDate.parse(text.substring(0, 10), State.DATE);
		} catch (RuntimeException e) {
			throw new ApiError(-1, "日期有误");
		}
	}

	private static int intOf(Integer i) {
		return i == null ? -1 : i;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
