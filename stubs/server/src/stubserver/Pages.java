/*
 * Stand-in for the real ticketing backend, which can't be had here.
 * The payment page (a billing stand-in) and the APK update service.
 * The payment page answers "unpaid": no request to it can pay. Only a test's own call of
 * StubServer.markPaid marks an order paid; from then on the page leads (a GET redirect, as the app's
 * PayWebViewActivity watches for) to /pay/result?orderId=<id>&result=success.
 */
package stubserver;

import static stubserver.StubServer.send;
import static stubserver.StubServer.state;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Pages {

	private static final String APK_NAME = "Ticketing.apk";

	private Pages() {
	}

	/** GET /pay?orderId=<id>&u=<user> and the page it leads to, /pay/result?orderId=<id>&result=success. */
	static void pay(HttpExchange ex, String path, Map<String, String> params) throws IOException {
		String id = params.get("orderId");
		String orderNo = null, total = null, deadline = null;
		int status = 0;
		boolean paid = false;
		synchronized (StubServer.LOCK) {
			state.expireUnpaid();
			State.Order o = state.orderById(id);
			if (o != null) {
				orderNo = o.orderNo;
				total = o.total;
				status = o.status;
				paid = o.paidTime != null;
				deadline = o.createTime.plusMinutes(State.PAY_MINUTES).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
			}
		}
		String body;
		if (orderNo == null) {
			body = "<p>订单不存在</p>";
		} else if (path.equals("/pay/result")) {
			body = "<p>订单号 " + esc(orderNo) + "</p><p>" + (paid ? "支付成功" : "未支付") + "</p>";
		} else if (paid && status == State.UNPAID) {
			String target = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/pay/result?orderId=" + id
					+ "&result=success";
			ex.getResponseHeaders().set("Location", target);
			send(ex, 302, "text/html;charset=UTF-8",
					page("<p>支付成功</p><p><a href=\"" + esc(target) + "\">返回商户</a></p>"));
			return;
		} else if (status == State.UNPAID) {
			body = "<p>订单号 " + esc(orderNo) + "</p><p>应付金额 ¥" + esc(total) + "</p><p>状态：待支付</p>"
					+ "<p>请在 " + deadline + " 前完成支付</p><p><a href=\"/pay?orderId=" + esc(id)
					+ "\">刷新支付状态</a></p>";
		} else {
			body = "<p>订单号 " + esc(orderNo) + "</p><p>订单当前不能支付</p>";
		}
		send(ex, 200, "text/html;charset=UTF-8", page(body));
	}

	private static byte[] page(String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** GET or POST /apkUpdate?apkName=Ticketing.apk → one line "versionCode:versionName". */
	static void apkUpdate(HttpExchange ex, Map<String, String> params) throws IOException {
		State.Apk apk = apk(ex, params);
		if (apk == null) {
			return;
		}
		send(ex, 200, "text/plain;charset=UTF-8",
				(apk.versionCode + ":" + apk.versionName).getBytes(StandardCharsets.UTF_8));
	}

	/** GET /apkDownload?apkName=Ticketing.apk → a small zip standing in for the new version, with its length. */
	static void apkDownload(HttpExchange ex, Map<String, String> params) throws IOException {
		State.Apk apk = apk(ex, params);
		if (apk == null) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(("Stand-in for " + APK_NAME + " " + apk.versionName + " (versionCode " + apk.versionCode
					+ "), served by the stub server.\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		send(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
	}

	/** The version the update service serves; null, after a 404, for another apk name. */
	private static State.Apk apk(HttpExchange ex, Map<String, String> params) throws IOException {
		if (!APK_NAME.equals(params.get("apkName"))) {
			send(ex, 404, "text/plain;charset=UTF-8", new byte[0]);
			return null;
		}
		synchronized (StubServer.LOCK) {
			return state.seed.apk;
		}
	}
}
