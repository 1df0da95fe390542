/*
 * Sends account, passenger, password, feedback and message requests to the user endpoints. Every
 * method resolves its URL with RequestHandler.getRequestUserUrl, fills RequestParams with plain
 * form fields or one Gson-serialised json field, and posts it through BaseService. Responses
 * therefore reach the caller only via the given HttpCallback. Login, register, both
 * verification-code calls, password recovery and feedback send no token, while the remaining calls
 * carry one. The class holds no fields.
 */
package com.garririx.ticketing.netservice.impl;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.netservice.UserService;
import com.garririx.ticketing.netservice.common.BaseService;
import com.garririx.ticketing.netservice.common.HttpCallback;
import com.garririx.ticketing.netservice.common.RequestHandler;
import com.garririx.ticketing.netservice.common.param.FeedbackReqType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.util.Date;

public class UserServiceImpl extends BaseService implements UserService {

	@Override
	public void login(HttpCallback callback, String userName, String password) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_login);
		RequestParams params = new RequestParams();
		// Credentials are passed through exactly as given, with no trimming or local checks.
		params.put("username", userName);
		params.put("password", password);
		postWithASync(callback, url, params);
	}

	@Override
	public void register(HttpCallback callback, String username,
			String password, String source) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_register);
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		// source is forwarded unchanged as its own form field.
		params.put("source", source);
		postWithASync(callback, url, params);
	}

	@Override
	public void getPassengerListWithAsync(HttpCallback callback, int userId,
			Date timeStamp,String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_getPassengerList);
		RequestParams params = new RequestParams();
		// The int userId is sent under the passengerId key. The timestamp uses the yyyy-MM-dd
		// HH:mm:ss pattern.
		params.put("passengerId", userId);
		params.put("timestamp", DateUtils.dateToStr(timeStamp,"yyyy-MM-dd HH:mm:ss"));
		params.put("token", token);
		postWithASync(callback, url, params);
	}

	@Override
	public void getPassengerListWithSync(HttpCallback callback, int userId,
			Date timeStamp,String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_getPassengerList);
		RequestParams params = new RequestParams();
		params.put("passengerId", userId);
		params.put("timestamp", DateUtils.dateToStr(timeStamp,"yyyy-MM-dd HH:mm:ss"));
		params.put("token", token);
		// Identical to the asynchronous variant except that it goes through postWithSync.
		postWithSync(callback, url, params);
	}

	@Override
	public void addOrUpdatePassenger(HttpCallback callback, String token,
			Passenger passenger) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_addPassenger);
		Gson gson = new GsonBuilder().create();
		RequestParams params = new RequestParams();
		params.put("token", token);
		// The whole Passenger object is serialised, so adding and updating use the same call and
		// differ only in the passenger's contents.
		params.put("json", gson.toJson(passenger));
		postWithASync(callback, url, params);
	}

	@Override
	public void delPassenger(HttpCallback callback, String token, int passengerId) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_delPassenger);
		RequestParams params = new RequestParams();
		// The passenger's id is sent under the plain key id.
		params.put("id", passengerId);
		params.put("token", token);
		postWithASync(callback, url, params);	
	}

	@Override
	public void modifyPasswd(HttpCallback callback, String userId,
			String oldPwd, String newPwd, String againPwd, String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_modify_passwd);
		RequestParams params = new RequestParams();
		// userId is a String here, unlike the int ids in the other calls. newPwd and againPwd are
		// both sent and are not compared locally.
		params.put("userId", userId);
		params.put("oldPwd", oldPwd);
		params.put("pwd", newPwd);
		params.put("againPwd", againPwd);
		params.put("token", token);
		postWithASync(callback, url, params);
	}

	@Override
	public void getUserInfo(HttpCallback callback, int id, String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_get_user_info);
		RequestParams params = new RequestParams();
		params.put("token", token);
		// The user id is sent under the key id, together with the token.
		params.put("id", id);
		postWithASync(callback, url, params);
	}

	@Override
	public void updateUserInfo(HttpCallback callback, User user, String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_modify_user_info);
		Gson gson = new GsonBuilder().create();
		RequestParams params = new RequestParams();
		params.put("token", token);
		// The whole User object is serialised into the json field.
		params.put("json", gson.toJson(user));
		postWithASync(callback, url, params);
	}

	@Override
	public void getVerificationCodeByUsername(HttpCallback callback,
			String account) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_getVerificationCodeByUsername);
		RequestParams params = new RequestParams();
		// Only the account name is sent, unlike getVerificationCode, which adds the userId.
		params.put("username", account);
		postWithASync(callback, url, params);
	}

	@Override
	public void getVerificationCode(HttpCallback callback, int userId,
			String account) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_getVerificationCode);
		RequestParams params = new RequestParams();
		params.put("username", account);
		params.put("userId", userId);
		postWithASync(callback, url, params);
	}

	@Override
	public void refindPasswd(HttpCallback callback, String userId,
			String passwd) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_refind_passwd);
		RequestParams params = new RequestParams();
		// No token or old password is sent, only the user id and the new password under pwd.
		params.put("userId", userId);
		params.put("pwd", passwd);
		postWithASync(callback, url, params);
		
	}
	@Override
	public void submitFeedback(HttpCallback callback, String contact,
			String note, String imei, String userPhone, String userMail) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_submit_feedback);
		FeedbackReqType param= new FeedbackReqType();
		// The request type uses its own field names: userPhone becomes phone, userMail becomes
		// email and contact becomes contactInformation.
		param.imei =imei;
		param.note =note;
		param.phone =userPhone;
		param.email =userMail;
		param.contactInformation =contact;
		Gson gson = new GsonBuilder().create();
		RequestParams params = new RequestParams();
		params.put("json", gson.toJson(param));
		postWithASync(callback, url, params);
		
	}

	@Override
	public void getMyMessageByPage(HttpCallback callback, int currPage,
			int pageSize, String token) {
		String url = RequestHandler.getRequestUserUrl(R.string.url_getMyMessageByPage);
		RequestParams params = new RequestParams();
		// Page number and page size are passed through unchecked, so their valid range is whatever
		// the endpoint accepts.
		params.put("currPage", currPage);
		params.put("pageSize", pageSize);
		params.put("token", token);
		postWithASync(callback, url, params);		
	}


}
