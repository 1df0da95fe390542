package com.garririx.ticketing.domain.model;

// 站点班次信息
public class BusRunInfo {

	/**
	 * Every field here is a String copy of the service value, so fares and seat counts must be
	 * parsed before any arithmetic; seatsLeft and stationId are the only int fields.
	 */
	public String runCode;// 班次编码
	public String runType;// 班次类型
	public String carType;// 车型，如"全市小区间"、“大间”
	public String startStationClass;// 起点站级别,如”三级客运站“
	public String startDate;// 发车日期，xml中为dataBegin
	public String planTime;// 计划发车时间,如"15:20"
	public String startStationUrl;// 起点站url,目前全空
	public String startStationName;// 起点站名,如"大新客运站"
	public String startStationCode;// 起点站编码,如"13006318"
	public String targetStationName;// 当前站名如"和义检票口",待察证
	public String targetStationCode;// 当前站编码,如"53202315",待察证
	public String endStationName;// 终点站名,如"广南"
	public String endStationCode;// 终点站编码如"5320231501"
	public String fullFare;// 全价票
	public String halfFare;// 半价票
	public String fareType;// 价格类别，
	public String carCode; // 车的编号，如"3015"
	public String carSeats;// 车座数
	public String babySeats; // 婴儿座数
	public String actualStarTime; // 实际发车时间，如"00:00:00"
	public String opState;// 检票状态
	public String sellBabySeats;// 可售婴儿座数
	public String runWay;// 线路编码
	public String result;// 调用结果, 1/0 是(否)成功
	public int seatsLeft;

	/**
	 * Possible values of runType, held as the exact Chinese text, so comparisons must use these
	 * strings.
	 */
	public static final String RUN_TYPE_LIUSHUI = "流水班";
	public static final String RUN_TYPE_GUDING = "固定班";

	public int stationId;

}
