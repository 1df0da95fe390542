package com.garririx.ticketing.netservice.common;

import android.os.Looper;

import com.garririx.ticketing.common.utils.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.log4j.Logger;

import cz.msebera.android.httpclient.Header;

/**
 * Posts form parameters (application/x-www-form-urlencoded, UTF-8) with loopj android-async-http
 * and reports the outcome through an HttpCallback: onSuccess with the body for a 2xx answer,
 * onFailure for a network error or any other status.
 */
public class BaseService {
	private static final Logger logger = Logger.getLogger(BaseService.class);

	private static AsyncHttpClient asyncHttpClient;
	private static SyncHttpClient syncHttpClient;

	private static synchronized AsyncHttpClient getAsyncHttpClient() {
		if (asyncHttpClient == null) {
			asyncHttpClient = new AsyncHttpClient();
		}
		return asyncHttpClient;
	}

	private static synchronized SyncHttpClient getSyncHttpClient() {
		if (syncHttpClient == null) {
			syncHttpClient = new SyncHttpClient();
		}
		return syncHttpClient;
	}

	/**
	 * Returns at once; the callback runs later on the calling thread's Looper. A thread without a
	 * Looper (e.g. a pool thread) gets the callback on the main thread instead, since loopj
	 * refuses an asynchronous request whose handler has no Looper.
	 */
	protected void postWithASync(HttpCallback callback, String url, RequestParams params) {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		logger.debug("post " + url);
		getAsyncHttpClient().post(url, params, new CallbackResponseHandler(looper, callback));
	}

	/**
	 * Blocks until the request is done; the callback runs on the calling thread before this
	 * method returns. Must not be called from the main thread.
	 */
	protected void postWithSync(HttpCallback callback, String url, RequestParams params) {
		logger.debug("post " + url);
		// SyncHttpClient switches the handler to synchronous mode, so the Looper given here is
		// not used for delivery.
		getSyncHttpClient().post(url, params, new CallbackResponseHandler(Looper.getMainLooper(), callback));
	}

	/**
	 * Hands the body, decoded as UTF-8, or the failure on to the HttpCallback.
	 */
	private static class CallbackResponseHandler extends AsyncHttpResponseHandler {
		private final HttpCallback callback;

		CallbackResponseHandler(Looper looper, HttpCallback callback) {
			super(looper);
			this.callback = callback;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (callback != null) {
				callback.onSuccess(TextHttpResponseHandler.getResponseString(responseBody, Constants.CHARSET));
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			logger.error("request failed: " + getRequestURI() + ", status " + statusCode, error);
			if (callback != null) {
				callback.onFailure();
			}
		}
	}
}
