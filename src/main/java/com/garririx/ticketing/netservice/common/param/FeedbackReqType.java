package com.garririx.ticketing.netservice.common.param;

/**
 * 意见反馈请求参数 (url_submit_feedback). Field names are the JSON keys.
 */
public class FeedbackReqType {
	/** 设备IMEI **/
	public String imei;
	/** 反馈内容 **/
	public String note;
	/** 用户手机 **/
	public String phone;
	/** 用户邮箱 **/
	public String email;
	/** 联系方式 **/
	public String contactInformation;
}
