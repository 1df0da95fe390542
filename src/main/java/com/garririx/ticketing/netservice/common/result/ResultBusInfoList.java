package com.garririx.ticketing.netservice.common.result;

import com.garririx.ticketing.domain.model.BusRunInfo;

import java.util.List;

/**
 * Response of url_getRunList. status is "true" on success.
 */
public class ResultBusInfoList {
	/** "true" 表示成功 **/
	public String status;
	/** 车次列表 **/
	public List<BusRunInfo> busRunList;
	/** 服务器时间 yyyy-MM-dd HH:mm:ss **/
	public String serverTime;
	/** 错误代码 **/
	public int errorCode;
}
