/*
 * Stand-in for the real ticketing backend, which can't be had here.
 * A small working replacement of the user service (/user/*), the ticket service (/ticket/*), the payment
 * page (/pay) and the APK update service (/apkUpdate, /apkDownload), on 127.0.0.1 (port 18080 unless told).
 * Requests are form POSTs as the app's UserServiceImpl and TicketServiceImpl send them; every answer is
 * HTTP 200 with the outcome in the body ("status" "true" or "false" with "errorCode"), in one of the two
 * encodings the app's managers parse: quoted (a JSON object inside quotes, inner quotes escaped) or plain JSON.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

	public static final int DEFAULT_PORT = 18080;

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Guards the state: one request at a time works on it. */
	static final Object LOCK = new Object();
	static State state;

	private static HttpServer server;
	private static ExecutorService executor;
	private static int port;

	/** A service call: computes the answer from the request and the state, or throws ApiError. */
	interface Api {
		JsonObject call(Req req);
	}

	/** A refused request; the answer carries errorCode = code. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** quoted: encoding A (every user-service call and updateOrderStatus); otherwise plain JSON. */
	private record Route(Api api, boolean quoted) {
	}

	private static final Map<String, Route> ROUTES = new HashMap<>();

	static {
		user("login", UserApi::login);
		user("register", UserApi::register);
		user("getPassengerList", UserApi::passengerList);
		user("addPassenger", UserApi::addPassenger);
		user("delPassenger", UserApi::delPassenger);
		user("modify_passwd", UserApi::modifyPasswd);
		user("get_user_info", UserApi::userInfo);
		user("modify_user_info", UserApi::modifyUserInfo);
		user("getVerificationCodeByUsername", UserApi::codeByUsername);
		user("getVerificationCode", UserApi::code);
		user("refind_passwd", UserApi::refindPasswd);
		user("submit_feedback", UserApi::feedback);
		user("getMyMessageByPage", UserApi::messages);
		user("getOrderList", TicketApi::orderList);
		user("getOrderInfo", TicketApi::orderInfo);
		ticket("getIncrementalRegionStation", TicketApi::regionStations, false);
		ticket("getIncrementalDestinationStation", TicketApi::destinations, false);
		ticket("getRunList", TicketApi::runList, false);
		ticket("getTicketLeft", TicketApi::ticketLeft, false);
		ticket("submitOrder", TicketApi::submitOrder, false);
		ticket("cancelOrder", TicketApi::cancelOrder, false);
		ticket("sellTicket", TicketApi::sellTicket, false);
		ticket("batchReturnTicket", TicketApi::returnTicket, false);
		ticket("updateOrderStatus", TicketApi::updateOrderStatus, true);
	}

	private static void user(String name, Api api) {
		ROUTES.put("/user/" + name, new Route(api, true));
	}

	private static void ticket(String name, Api api, boolean quoted) {
		ROUTES.put("/ticket/" + name, new Route(api, quoted));
	}

	private StubServer() {
	}

	/** Runs the server alone: {@code StubServer [port]}. */
	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stub server listening on http://127.0.0.1:" + port);
	}

	/** Starts the server on 127.0.0.1:port with the seed state; does nothing if it already runs there. */
	public static synchronized void start(int port) {
		if (server != null) {
			if (port == StubServer.port) {
				return;
			}
			stop();
		}
		synchronized (LOCK) {
			if (state == null) {
				state = State.load();
			}
		}
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("stub server cannot listen on port " + port, e);
		}
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", StubServer::handle);
		server.start();
		StubServer.port = port;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	/** For tests: puts the state back to the seed (users, passengers, orders, seats, tokens and codes). */
	public static void reset() {
		synchronized (LOCK) {
			state = State.load();
		}
	}

	/**
	 * For tests only, standing in for a completed payment: marks the unpaid order with this id paid.
	 * Afterwards the payment page leads to a URL holding result=success. Returns false if there is no
	 * such unpaid order.
	 */
	public static boolean markPaid(String orderId) {
		synchronized (LOCK) {
			if (state == null) {
				state = State.load();
			}
			state.expireUnpaid();
			return state.markPaid(orderId);
		}
	}

	/** For tests only: the version the update service answers (seed: stubs/server/seed.json "apk"), until reset. */
	public static void setApkVersion(int versionCode, String versionName) {
		synchronized (LOCK) {
			state.seed.apk = new State.Apk();
			state.seed.apk.versionCode = versionCode;
			state.seed.apk.versionName = versionName;
		}
	}

	/** For tests only: the feedback stored so far, each as its fields (imei, note, phone, email, contactInformation, time). */
	public static List<Map<String, String>> feedback() {
		synchronized (LOCK) {
			return new ArrayList<>(state.feedback);
		}
	}

	/**
	 * For tests only, standing in for the time that passes while an order waits for payment: sets the
	 * creation time of the order with this id so that its time to pay ends in the given seconds.
	 * Returns false if there is no such order.
	 */
	public static boolean setPayTimeLeft(String orderId, int seconds) {
		synchronized (LOCK) {
			State.Order o = state == null ? null : state.orderById(orderId);
			if (o == null) {
				return false;
			}
			o.createTime = LocalDateTime.now().withNano(0).minusMinutes(State.PAY_MINUTES).plusSeconds(seconds);
			return true;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = params(ex);
			if (path.equals("/pay") || path.startsWith("/pay/")) {
				Pages.pay(ex, path, params);
				return;
			}
			if (path.equals("/apkUpdate")) {
				Pages.apkUpdate(ex, params);
				return;
			}
			if (path.equals("/apkDownload")) {
				Pages.apkDownload(ex, params);
				return;
			}
			Route route = ROUTES.get(path);
			if (route == null) {
				send(ex, 404, "text/plain;charset=UTF-8", "no such service".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject answer;
			synchronized (LOCK) {
				state.expireUnpaid();
				try {
					answer = route.api.call(new Req(params));
				} catch (ApiError e) {
					answer = fail(e.code, e.getMessage());
				} catch (RuntimeException e) { // e.g. a json field that does not parse
					e.printStackTrace();
					answer = fail(-1, "请求格式有误");
				}
			}
			String body = route.quoted ? quoted(answer) : GSON.toJson(answer);
			send(ex, 200, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Query parameters and, for a POST, the url-encoded form fields (UTF-8). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), map);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
		}
		return map;
	}

	private static void decode(String raw, Map<String, String> map) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Encoding A: the client drops every backslash and then the first and last character, so the JSON
	 * goes inside quotes with its quotes escaped, in raw UTF-8 with nothing after the closing quote.
	 * String values lose any quote, backslash or control character, which could not survive that.
	 */
	static String quoted(JsonObject answer) {
		return "\"" + GSON.toJson(clean(answer)).replace("\"", "\\\"") + "\"";
	}

	private static JsonElement clean(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject copy = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				copy.add(entry.getKey(), clean(entry.getValue()));
			}
			return copy;
		}
		if (e.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement item : e.getAsJsonArray()) {
				copy.add(clean(item));
			}
			return copy;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			return new JsonPrimitive(e.getAsString().replaceAll("[\"\\\\\\p{Cntrl}\u2028\u2029]", ""));
		}
		return e;
	}

	static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("status", "true");
		return o;
	}

	static JsonObject fail(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "false");
		o.addProperty("errorCode", code);
		o.addProperty("message", message);
		return o;
	}

	/** Builds a JSON object from key/value pairs; null values are left out. */
	static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object v = keyValues[i + 1];
			if (v instanceof JsonElement) {
				o.add(key, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(key, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(key, (Boolean) v);
			} else if (v != null) {
				o.addProperty(key, v.toString());
			}
		}
		return o;
	}

	/** One request: its form fields, and the JSON object of its "json" field if it has one. */
	static final class Req {
		final Map<String, String> form;
		private JsonObject json;

		Req(Map<String, String> form) {
			this.form = form;
		}

		String str(String key) {
			String v = form.get(key);
			return v == null ? null : v.trim();
		}

		int num(String key, int def) {
			String v = str(key);
			try {
				return v == null || v.isEmpty() ? def : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new ApiError(-1, "参数有误: " + key);
			}
		}

		JsonObject json() {
			if (json == null) {
				String v = form.get("json");
				if (v == null || v.isEmpty()) {
					throw new ApiError(-1, "缺少参数: json");
				}
				json = JsonParser.parseString(v).getAsJsonObject();
			}
			return json;
		}

		/** A field of the json object as text (numbers too), or null if absent. */
		String jstr(String key) {
			JsonElement e = json().get(key);
			return e == null || e.isJsonNull() ? null : e.getAsString().trim();
		}

		Integer jint(String key) {
			String v = jstr(key);
			try {
				return v == null || v.isEmpty() ? null : (int) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				throw new ApiError(-1, "参数有误: " + key);
			}
		}

		boolean has(String key) {
			return json().has(key) && !json().get(key).isJsonNull();
		}

		/** The user the token belongs to; a missing or unknown token is refused with -10003. */
		State.User auth() {
			State.User u = state.userByToken(str("token"));
			if (u == null) {
				throw new ApiError(-10003, "请重新登录");
			}
			return u;
		}
	}
}
