package com.garririx.ticketing.netservice;

import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.netservice.common.HttpCallback;

import java.util.Date;

/**
 * User-server calls. Every result arrives through the HttpCallback; getPassengerListWithSync
 * blocks and calls back before it returns.
 */
public interface UserService {

	/** 登录 **/
	void login(HttpCallback callback, String userName, String password);

	/** 注册 **/
	void register(HttpCallback callback, String username, String password, String source);

	/** 乘客列表（异步） **/
	void getPassengerListWithAsync(HttpCallback callback, int userId, Date timeStamp, String token);

	/** 乘客列表（同步） **/
	void getPassengerListWithSync(HttpCallback callback, int userId, Date timeStamp, String token);

	/** 添加或修改乘客 **/
	void addOrUpdatePassenger(HttpCallback callback, String token, Passenger passenger);

	/** 删除乘客 **/
	void delPassenger(HttpCallback callback, String token, int passengerId);

	/** 修改密码 **/
	void modifyPasswd(HttpCallback callback, String userId, String oldPwd, String newPwd,
			String againPwd, String token);

	/** 获取用户信息 **/
	void getUserInfo(HttpCallback callback, int id, String token);

	/** 修改用户信息 **/
	void updateUserInfo(HttpCallback callback, User user, String token);

	/** 根据用户名获取验证码（找回密码） **/
	void getVerificationCodeByUsername(HttpCallback callback, String account);

	/** 获取验证码 **/
	void getVerificationCode(HttpCallback callback, int userId, String account);

	/** 重置密码 **/
	void refindPasswd(HttpCallback callback, String userId, String passwd);

	/** 意见反馈 **/
	void submitFeedback(HttpCallback callback, String contact, String note, String imei,
			String userPhone, String userMail);

	/** 分页获取消息 **/
	void getMyMessageByPage(HttpCallback callback, int currPage, int pageSize, String token);
}
