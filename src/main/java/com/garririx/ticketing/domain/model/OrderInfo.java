package com.garririx.ticketing.domain.model;

/**
 * Order data as exchanged with the service. Prices, ticket counts and times stay as strings, while
 * status, orderid, payType, orderSource, passengerId and stationId are ints.
 */
public class OrderInfo {

	/**
	 * 支付类型
	 */
	public static class PayType {
		/**
		 * Only defined pay type; payType holds this value.
		 */
		public static final int ALIPAY = 1;
	}
	
	public String result;
	public int status;
	public String orderNum;// 订单编码
	public int orderid;// 订单ID
	public int payType;// 支付类型 1.支付宝
	public String totalPrice;// 订单总价
	public String runCode;// 班次编码
	public String runLine;// 班次类型
	public int orderSource;// 订票来源 1.官网（微信，网站）
	public String buyType;// 购票类型
	public String startDate;// 乘车日期
	public String startTime;// 乘车时间
	public String lkName;// 乘客姓名
	public String lkIDNum;// 乘客证件号
	public String lkPhone;// 乘客手机号
	public String lkAddress;// 乘客地址
	public int passengerId;// 订票人ID
	public String lkSex;// 乘客性别 1.男 2.女
	public String startStationUrl;// 起点站
	public int stationId;// 起点站ID
	public String startStationCode;// 起点站
	public String startStationName; // 起点站
	public String endStationCode;// 终点站编码
	public String runType;// 车次类型，如"固定班",待定
	public String startStationClass;
	public String seatNo;// 票号(字符串形式)
	public String opState;//车次状态
	
	public String cancelTime;//退票时间
	public String cancelUsr;
	public String ticketFetchTime;//取票时间
	public String ticketFetchUsr;
	public String ticketFetchPass;
	public String orderTime;
	public String orderNoForAli;
	public String fullTickNum;
	public String halfTickNum;
	public String babyNum;
	public String sellTime;
	public String sellType;
	public String sellNum;
	public String fareAll;
	public String fareHalf;

}
