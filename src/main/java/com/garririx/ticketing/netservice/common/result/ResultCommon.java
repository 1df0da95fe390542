package com.garririx.ticketing.netservice.common.result;

/**
 * Common response of the user and ticket services. status is "true" on success.
 */
public class ResultCommon<T> {
	/** "true" 表示成功 **/
	public String status;
	/** 结果数据 **/
	public T result;
	/** 登录令牌 **/
	public String token;
	/** 错误代码 **/
	public int errorCode;
	/** 验证码 **/
	public String code;
	/** 服务器时间 yyyy-MM-dd HH:mm:ss **/
	public String serverTime;
}
