package com.garririx.ticketing.netservice.common.param;

/**
 * 提交订单请求参数 (url_submitOrder). Field names are the JSON keys.
 */
public class SubmitOrderReqType {
	/** 全票价 **/
	public double fareAll;
	/** 半票价 **/
	public String fareHalf;
	/** 总价 **/
	public double totalPrice;
	/** 全票张数 **/
	public int fullTickNum;
	/** 售票类型 **/
	public String sellType;
	/** 出发站编码 **/
	public String stationCode;
	/** 出发站名称 **/
	public String stationName;
	/** 车次编码 **/
	public String runCode;
	/** 到达站编码 **/
	public String targetStationCode;
	/** 到达站名称 **/
	public String targetStationName;
	/** 用户ID **/
	public Integer passengerId;
	/** 联系人电话 **/
	public String lkPhone;
	/** 联系人姓名 **/
	public String lkName;
	/** 联系人证件号 **/
	public String lkIDNum;
	/** 车站ID **/
	public int stationId;
	/** 车型 **/
	public String buyType;
	/** 班次类型 **/
	public String runType;
	/** 订单来源 **/
	public String orderSource;
	/** 发车日期 yyyy-MM-dd **/
	public String GoDate;
	/** 发车日期 yyyy-MM-dd **/
	public String startDate;
	/** 发车时间 **/
	public String startTime;
}
