/*
 * Stand-in for the real ticketing backend, which can't be had here.
 * The user service (/user/*): accounts with MD5 passwords and tokens, verification codes, profile,
 * passengers, messages and feedback. Form fields and error codes are those the app's UserServiceImpl
 * sends and its screens map; all answers go out quoted (encoding A).
 */
package stubserver;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.State.Message;
import stubserver.State.Passenger;
import stubserver.State.User;

final class UserApi {

	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private UserApi() {
	}

	/** username (phone or mail), password (MD5) → the user and a new token. */
	static JsonObject login(Req r) {
		User u = state.userByAccount(r.str("username"));
		if (u == null) {
			throw new ApiError(-102, "用户不存在");
		}
		if (!u.password.equalsIgnoreCase(nonNull(r.str("password")))) {
			throw new ApiError(-106, "用户名或密码错误");
		}
		return signedIn(u);
	}

	/** username (phone or mail) that has been sent a code, password (MD5), source → a new user and a token. */
	static JsonObject register(Req r) {
		String account = nonNull(r.str("username"));
		String password = nonNull(r.str("password"));
		boolean phone = PHONE.matcher(account).matches();
		if (!phone && !MAIL.matcher(account).matches() || password.isEmpty()) {
			throw new ApiError(-1, "手机号或密码有误");
		}
		if (state.userByAccount(account) != null) {
			throw new ApiError(-101, "该账号已注册");
		}
		if (!state.useCode(account)) {
			throw new ApiError(-303, "请先获取验证码");
		}
		User u = new User();
		u.id = ++state.nextUserId;
		u.userId = String.format("U%06d", u.id);
		if (phone) {
			u.phone = account;
		} else {
			u.email = account;
		}
		u.password = password.toLowerCase();
		u.nickname = account;
		u.createTime = now();
		u.userSource = r.num("source", 2);
		state.seed.users.add(u);
		return signedIn(u);
	}

	private static JsonObject signedIn(User u) {
		JsonObject o = ok();
		o.add("result", user(u));
		o.addProperty("token", state.newToken(u));
		return o;
	}

	/** passengerId (the user's id), timestamp (last sync), token → the user's passengers changed since then. */
	static JsonObject passengerList(Req r) {
		User u = r.auth();
		if (r.num("passengerId", u.id) != u.id) {
			throw new ApiError(-10003, "请重新登录");
		}
		LocalDateTime since = time(r.str("timestamp"));
		JsonArray list = new JsonArray();
		for (Passenger p : u.passengers) {
			if (since == null || LocalDateTime.parse(p.updateTime, State.DATE_TIME).isAfter(since)) {
				list.add(passenger(p));
			}
		}
		JsonObject o = ok();
		o.add("result", list);
		return o;
	}

	/** token, json = Passenger: without id a new passenger of the user, with id an update of that one. */
	static JsonObject addPassenger(Req r) {
		User u = r.auth();
		String name = r.jstr("name");
		String card = r.jstr("card");
		if (name == null || name.isEmpty() || card == null || card.isEmpty()) {
			throw new ApiError(-1, "请填写乘客姓名和证件号");
		}
		Integer id = r.jint("id");
		Passenger p;
		if (id == null) {
			p = new Passenger();
			p.id = ++state.nextPassengerId;
			p.passengerId = u.id;
			p.isDefault = 0;
			p.cardType = 0;
			p.createTime = now();
			u.passengers.add(p);
		} else {
			p = passenger(u, id);
		}
		p.name = name;
		p.card = card;
		p.linkePhone = r.jstr("linkePhone");
		if (r.has("cardType")) {
			p.cardType = r.jint("cardType");
		}
		if (r.has("isDefault")) {
			p.isDefault = r.jint("isDefault");
		}
		p.updateTime = now();
		JsonObject o = ok();
		o.add("result", passenger(p));
		return o;
	}

	/** id (passenger id), token → the passenger is removed from the user's list. */
	static JsonObject delPassenger(Req r) {
		User u = r.auth();
		u.passengers.remove(passenger(u, r.num("id", -1)));
		return ok();
	}

	private static Passenger passenger(User u, int id) {
		for (Passenger p : u.passengers) {
			if (p.id == id) {
				return p;
			}
		}
		throw new ApiError(-103, "乘客不存在");
	}

	/** userId (User.userId), oldPwd, pwd, againPwd (MD5), token. */
	static JsonObject modifyPasswd(Req r) {
		User u = r.auth();
		if (!u.userId.equals(r.str("userId"))) {
			throw new ApiError(-10003, "请重新登录");
		}
		if (!u.password.equalsIgnoreCase(nonNull(r.str("oldPwd")))) {
			throw new ApiError(-104, "原密码错误");
		}
		String pwd = nonNull(r.str("pwd"));
		if (pwd.isEmpty() || !pwd.equalsIgnoreCase(nonNull(r.str("againPwd")))) {
			throw new ApiError(-105, "两次输入的密码不一致");
		}
		u.password = pwd.toLowerCase();
		JsonObject o = ok();
		o.add("result", user(u));
		return o;
	}

	/** token, id → the user. */
	static JsonObject userInfo(Req r) {
		User u = r.auth();
		if (r.num("id", u.id) != u.id) {
			throw new ApiError(-10003, "请重新登录");
		}
		JsonObject o = ok();
		o.add("result", user(u));
		return o;
	}

	/**
	 * token, json = the whole User with one field changed. A new phone or mail must be free and must
	 * have been sent a code; the password is never changed here.
	 */
	static JsonObject modifyUserInfo(Req r) {
		User u = r.auth();
		String phone = r.jstr("phone");
		if (phone != null && !phone.isEmpty() && !phone.equals(u.phone)) {
			checkNewAccount(u, phone, PHONE, -108, "该手机号已被使用");
		}
		String email = r.jstr("email");
		if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
			checkNewAccount(u, email, MAIL, -107, "该邮箱已被使用");
		}
		if (phone != null && !phone.isEmpty() && !phone.equals(u.phone)) {
			state.useCode(phone);
			u.phone = phone;
		}
		if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
			state.useCode(email);
			u.email = email;
		}
		if (r.has("name")) {
			u.name = r.jstr("name");
		}
		if (r.has("nickname")) {
			u.nickname = r.jstr("nickname");
		}
		if (r.has("sex")) {
			u.sex = r.jint("sex");
		}
		if (r.has("card")) {
			u.card = r.jstr("card");
		}
		if (r.has("birthday")) {
			u.birthday = r.jstr("birthday");
		}
		if (r.has("province")) {
			u.province = r.jstr("province");
		}
		if (r.has("city")) {
			u.city = r.jstr("city");
		}
		if (r.has("headPic")) {
			u.headPic = r.jstr("headPic");
		}
		JsonObject o = ok();
		o.add("result", user(u));
		return o;
	}

	private static void checkNewAccount(User u, String account, Pattern format, int takenCode, String takenText) {
		if (!format.matcher(account).matches()) {
			throw new ApiError(-1, "格式有误");
		}
		User other = state.userByAccount(account);
		if (other != null && other.id != u.id) {
			throw new ApiError(takenCode, takenText);
		}
		if (!state.codes.containsKey(account.toLowerCase())) {
			throw new ApiError(-303, "请先获取验证码");
		}
	}

	/** username (phone or mail of an account) → its user and a code (forgotten password, step 1). */
	static JsonObject codeByUsername(Req r) {
		String account = nonNull(r.str("username"));
		if (!PHONE.matcher(account).matches() && !MAIL.matcher(account).matches()) {
			throw new ApiError(-301, "验证码发送失败");
		}
		User u = state.userByAccount(account);
		if (u == null) {
			throw new ApiError(-102, "用户不存在");
		}
		JsonObject o = ok();
		o.add("result", user(u));
		o.addProperty("code", state.sendCode(account));
		return o;
	}

	/**
	 * username (phone or mail), userId (0 when nobody is logged in: registration) → a code. A logged-in
	 * user may not take a phone or mail that another account uses.
	 */
	static JsonObject code(Req r) {
		String account = nonNull(r.str("username"));
		boolean phone = PHONE.matcher(account).matches();
		if (!phone && !MAIL.matcher(account).matches()) {
			throw new ApiError(-301, "验证码发送失败");
		}
		int userId = r.num("userId", 0);
		if (userId != 0) {
			if (state.user(userId) == null) {
				throw new ApiError(-102, "用户不存在");
			}
			User other = state.userByAccount(account);
			if (other != null && other.id != userId) {
				throw phone ? new ApiError(-108, "该手机号已被使用") : new ApiError(-107, "该邮箱已被使用");
			}
		}
		JsonObject o = ok();
		o.addProperty("code", state.sendCode(account));
		return o;
	}

	/** userId (User.userId), pwd (MD5) → new password, once a code was sent to the account (step 2). */
	static JsonObject refindPasswd(Req r) {
		User u = null;
		for (User x : state.seed.users) {
			if (x.userId.equals(r.str("userId"))) {
				u = x;
			}
		}
		if (u == null) {
			throw new ApiError(-102, "用户不存在");
		}
		String pwd = nonNull(r.str("pwd"));
		if (pwd.isEmpty()) {
			throw new ApiError(-1, "请输入新密码");
		}
		if (!state.useCode(u.phone) && !state.useCode(u.email)) {
			throw new ApiError(-303, "请先获取验证码");
		}
		u.password = pwd.toLowerCase();
		JsonObject o = ok();
		o.add("result", user(u));
		return o;
	}

	/** json = {imei, note, phone, email, contactInformation} → stored. */
	static JsonObject feedback(Req r) {
		String note = r.jstr("note");
		if (note == null || note.isEmpty()) {
			throw new ApiError(-1, "请填写反馈内容");
		}
		Map<String, String> f = new LinkedHashMap<>();
		for (String key : new String[] {"imei", "note", "phone", "email", "contactInformation"}) {
			f.put(key, r.jstr(key));
		}
		f.put("time", now());
		state.feedback.add(f);
		return ok();
	}

	/** currPage (from 1), pageSize, token → count of the user's messages and one page of them, newest first. */
	static JsonObject messages(Req r) {
		User u = r.auth();
		int page = Math.max(1, r.num("currPage", 1));
		int size = Math.max(1, r.num("pageSize", 10));
		List<Message> mine = new ArrayList<>();
		for (Message m : state.seed.messages) {
			if (m.userId == 0 || m.userId == u.id) {
				mine.add(m);
			}
		}
		mine.sort(Comparator.comparing((Message m) -> m.createTime).reversed());
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
			Message m = mine.get(i);
			list.add(obj("id", m.id, "title", m.title, "description", m.description, "content", m.content,
					"type", m.type, "createTime", m.createTime, "updateTime", m.createTime));
		}
		JsonObject o = ok();
		o.addProperty("count", mine.size());
		o.add("result", list);
		return o;
	}

	/** A user as the client reads it (no password; never a local uid). */
	static JsonObject user(User u) {
		return obj("id", u.id, "userId", u.userId, "name", u.name, "nickname", u.nickname, "sex", u.sex,
				"phone", u.phone, "email", u.email, "card", u.card, "birthday", u.birthday, "province", u.province,
				"city", u.city, "headPic", u.headPic, "createTime", u.createTime, "userSource", u.userSource);
	}

	static JsonObject passenger(Passenger p) {
		return obj("id", p.id, "passengerId", p.passengerId, "name", p.name, "card", p.card, "cardType", p.cardType,
				"linkePhone", p.linkePhone, "isDefault", p.isDefault, "createTime", p.createTime,
				"updateTime", p.updateTime);
	}

	private static String now() {
		return LocalDateTime.now().format(State.DATE_TIME);
	}

	/** A "yyyy-MM-dd HH:mm:ss" time, or null if absent or not in that form. */
	static LocalDateTime time(String text) {
		try {
			return text == null ? null : LocalDateTime.parse(text, State.DATE_TIME);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
