/*
 * Stand-in for the real ticketing backend, which can't be had here.
 * The in-memory state of the stub server: stations and their cities, destinations, the bus timetable
 * with the seats taken per run and day, users with their tokens and passengers, messages, orders and
 * feedback. It is loaded from the one seed file stubs/server/seed.json; times in it are relative to today.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class State {

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/** An unpaid order may be paid within this many minutes of its creation; then it expires. */
	static final int PAY_MINUTES = 15;

	/**
	 * Order statuses, numbered like the client's R.array.order_status (label = array[status - 1]).
	 * The client hides 2 (closed) and 10 (expired) in its order list, offers pay/cancel for 1, refund
	 * for 3, "refund money" (status 5) for 4, and shows the pick-up code for 3 and 8. A paid order
	 * keeps status 1 (with its paidTime set) until its ticket is sold.
	 */
	static final int UNPAID = 1;       // 待付款
	static final int CLOSED = 2;       // 已关闭: cancelled before payment
	static final int ISSUED = 3;       // 已出票, pick-up password given
	static final int AWAIT_REFUND = 4; // 待退款: paid, but the ticket could not be issued
	static final int REFUNDING = 5;    // 退款中: the user asked for the money back
	static final int RETURNING = 7;    // 退票中: the user returned the ticket
	static final int COLLECTED = 8;    // 已取票
	static final int EXPIRED = 10;     // 已过期: not paid within PAY_MINUTES

	// ---- seed types; their field names are the keys of seed.json ----

	static class City {
		int id;
		String name, pinyin, initials, regionCode;
	}

	static class Station {
		int id, cityId;
		String name, pinyin, initials, code, stationClass, address, phone, hours, lines, lngLat;
	}

	/** A destination place; runs stop at its station (stationCode). */
	static class Place {
		String name, pinyin, initials, regionCode, stationCode;
	}

	static class Stop {
		String place; // Place.pinyin
		String fare;  // full fare
	}

	/** One line of the timetable: a run that leaves its station every day at time (the last bus for 流水班). */
	static class Line {
		String runCode, time, runType, carType, runWay;
		int stationId, seats;
		List<Stop> stops;
	}

	static class User {
		int id;
		String userId, password, name, nickname, card, birthday, province, city, headPic, createTime;
		String phone = "", email = "";
		int sex;
		Integer userSource;
		List<Passenger> passengers = new ArrayList<>();
	}

	static class Passenger {
		Integer id, passengerId, isDefault, cardType;
		String name, card, linkePhone, createTime, updateTime;
	}

	static class Message {
		String id, title, description, content, time, createTime;
		int userId, type, dayOffset; // userId 0: for every user
	}

	static class SeedOrder {
		int userId, passenger, stationId, dayOffset, tickets, status;
		String runCode, target;
	}

	static class Apk {
		int versionCode;
		String versionName;
	}

	static class Seed {
		int days;
		Apk apk;
		List<City> cities;
		List<Station> stations;
		List<Place> places;
		List<Line> runs;
		List<User> users;
		List<Message> messages;
		List<SeedOrder> orders;
	}

	// ---- derived and runtime types ----

	/** A destination as the client stores it: a place reachable from one origin station. */
	static class Dest {
		int id;
		Station station;
		Place place;
	}

	static class Order {
		int id, userId, stationId, status, tickets;
		String orderNo, runCode, targetCode, originName, targetName, runType, carType, time, fare, total;
		String lkName, lkPhone, lkIDNum;
		String payType = "0", password = "";
		LocalDate date;
		LocalDateTime createTime, paidTime;

		LocalDateTime departure() {
			return date.atTime(LocalTime.parse(time));
		}
	}

	final Seed seed;
	final LocalDateTime loadedAt = LocalDateTime.now().withNano(0);
	final Map<String, Place> places = new LinkedHashMap<>();
	final List<Dest> dests = new ArrayList<>();
	final Map<String, Integer> tokens = new HashMap<>();     // token -> user id
	final Map<String, String> codes = new HashMap<>();       // account (phone/mail) -> last code sent
	final Map<String, Integer> seatsTaken = new HashMap<>(); // seatKey -> seats sold or held
	final List<Order> orders = new ArrayList<>();
	final List<Map<String, String>> feedback = new ArrayList<>();
	final Random random = new Random();
	int nextUserId, nextPassengerId, nextOrderId = 1001;

	private State(Seed seed) {
		this.seed = seed;
		for (Place p : seed.places) {
			places.put(p.pinyin, p);
		}
		// destinations: per station, each place its runs stop at, in timetable order; ids from 1001 on
		int destId = 1000;
		for (Station s : seed.stations) {
			List<String> seen = new ArrayList<>();
			for (Line l : seed.runs) {
				if (l.stationId != s.id) {
					continue;
				}
				for (Stop stop : l.stops) {
					if (!seen.contains(stop.place)) {
						seen.add(stop.place);
						Dest d = new Dest();
						d.id = ++destId;
						d.station = s;
						d.place = places.get(stop.place);
						dests.add(d);
					}
				}
			}
		}
		String now = loadedAt.format(DATE_TIME);
		for (User u : seed.users) {
			nextUserId = Math.max(nextUserId, u.id);
			for (Passenger p : u.passengers) {
				nextPassengerId = Math.max(nextPassengerId, p.id);
				p.passengerId = u.id;
				if (p.cardType == null) {
					p.cardType = 0;
				}
				p.createTime = now;
				p.updateTime = now;
			}
		}
		LocalDate today = LocalDate.now();
		for (Message m : seed.messages) {
			m.createTime = today.plusDays(m.dayOffset).format(DATE) + " " + m.time;
		}
		for (SeedOrder so : seed.orders) {
			User u = user(so.userId);
			Passenger p = null;
			for (Passenger q : u.passengers) {
				if (q.id == so.passenger) {
					p = q;
				}
			}
			Line line = line(so.stationId, so.runCode);
			Stop stop = stop(line, places.get(so.target).stationCode);
			LocalDate date = today.plusDays(so.dayOffset);
			Order o = newOrder(u, line, stop, date, so.tickets, p.name, p.linkePhone, p.card,
					date.minusDays(1).atTime(10, 15));
			o.status = so.status;
			if (so.status != UNPAID) {
				o.payType = "1";
				o.paidTime = o.createTime.plusMinutes(3);
			}
			if (so.status == ISSUED || so.status == COLLECTED) {
				o.password = digits(6);
			}
		}
	}

	/** Loads the seed: system property stubserver.seed, else stubs/server/seed.json under the working folder. */
	static State load() {
		Path path = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
		try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			return new State(new Gson().fromJson(r, Seed.class));
		} catch (IOException e) {
			throw new UncheckedIOException("stub server seed not readable: " + path.toAbsolutePath(), e);
		}
	}

	// ---- look-ups ----

	City city(int id) {
		for (City c : seed.cities) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	Station station(int id) {
		for (Station s : seed.stations) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	Line line(int stationId, String runCode) {
		for (Line l : seed.runs) {
			if (l.stationId == stationId && l.runCode.equals(runCode)) {
				return l;
			}
		}
		return null;
	}

	/** The stop of a run at the place whose station code is given, or null. */
	Stop stop(Line line, String targetStationCode) {
		if (line != null) {
			for (Stop s : line.stops) {
				if (places.get(s.place).stationCode.equals(targetStationCode)) {
					return s;
				}
			}
		}
		return null;
	}

	/** Runs are sold from today on, for seed.days days. */
	boolean onSale(LocalDate date) {
		LocalDate today = LocalDate.now();
		return !date.isBefore(today) && date.isBefore(today.plusDays(seed.days));
	}

	int seatsLeft(Line line, LocalDate date) {
		return line.seats - seatsTaken.getOrDefault(seatKey(line.stationId, line.runCode, date), 0);
	}

	private static String seatKey(int stationId, String runCode, LocalDate date) {
		return stationId + "|" + runCode + "|" + date;
	}

	User user(int id) {
		for (User u : seed.users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	/** The user whose phone or mail is the account, or null. */
	User userByAccount(String account) {
		if (account == null || account.isEmpty()) {
			return null;
		}
		for (User u : seed.users) {
			if (account.equals(u.phone) || account.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	User userByToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : user(id);
	}

	/** A new token for every login or registration; earlier tokens stay valid. */
	String newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return token;
	}

	/** A fresh six-digit code for the account; it replaces any earlier one. */
	String sendCode(String account) {
		String code = digits(6);
		codes.put(account.toLowerCase(), code);
		return code;
	}

	/** Whether a code was sent to the account; a true answer uses it up. */
	boolean useCode(String account) {
		return account != null && codes.remove(account.toLowerCase()) != null;
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	// ---- orders ----

	/** A new unpaid order; its seats are taken at once. */
	Order newOrder(User u, Line line, Stop stop, LocalDate date, int tickets, String lkName, String lkPhone,
			String lkIDNum, LocalDateTime createTime) {
		Order o = new Order();
		o.id = nextOrderId++;
		o.userId = u.id;
		o.status = UNPAID;
		o.createTime = createTime;
		o.orderNo = createTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + String.format("%06d", o.id);
		o.stationId = line.stationId;
		o.runCode = line.runCode;
		o.date = date;
		o.time = line.time;
		o.runType = line.runType;
		o.carType = line.carType;
		o.originName = station(line.stationId).name;
		Place target = places.get(stop.place);
		o.targetCode = target.stationCode;
		o.targetName = target.name;
		o.tickets = tickets;
		o.fare = stop.fare;
		o.total = new java.math.BigDecimal(stop.fare).multiply(java.math.BigDecimal.valueOf(tickets)).toPlainString();
		o.lkName = lkName;
		o.lkPhone = lkPhone;
		o.lkIDNum = lkIDNum;
		orders.add(o);
		seatsTaken.merge(seatKey(o.stationId, o.runCode, o.date), tickets, Integer::sum);
		return o;
	}

	/** An order of the user, by id (text) or else by order number; null if there is none. */
	Order order(int userId, String id, String orderNo) {
		for (Order o : orders) {
			boolean match = id != null && !id.isEmpty() ? String.valueOf(o.id).equals(id) : o.orderNo.equals(orderNo);
			if (o.userId == userId && match) {
				return o;
			}
		}
		return null;
	}

	Order orderById(String id) {
		for (Order o : orders) {
			if (String.valueOf(o.id).equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** Orders in statuses 1, 3 and 8 hold their seats; any other status gives them back. */
	void setStatus(Order o, int status) {
		if (holdsSeats(o.status) && !holdsSeats(status)) {
			seatsTaken.merge(seatKey(o.stationId, o.runCode, o.date), -o.tickets, Integer::sum);
		}
		o.status = status;
	}

	private static boolean holdsSeats(int status) {
		return status == UNPAID || status == ISSUED || status == COLLECTED;
	}

	/** Unpaid orders older than PAY_MINUTES expire (and give their seats back). */
	void expireUnpaid() {
		LocalDateTime now = LocalDateTime.now();
		for (Order o : orders) {
			if (o.status == UNPAID && o.paidTime == null && !o.createTime.plusMinutes(PAY_MINUTES).isAfter(now)) {
				setStatus(o, EXPIRED);
			}
		}
	}

	/** The billing stand-in's only way to mark an order paid; used by tests through StubServer.markPaid. */
	boolean markPaid(String orderId) {
		Order o = orderById(orderId);
		if (o == null || o.status != UNPAID || o.paidTime != null) {
			return false;
		}
		o.payType = "1";
		o.paidTime = LocalDateTime.now().withNano(0);
		return true;
	}
}
