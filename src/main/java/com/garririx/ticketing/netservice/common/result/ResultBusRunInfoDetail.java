package com.garririx.ticketing.netservice.common.result;

import com.garririx.ticketing.domain.model.BusRunInfo;

/**
 * Response of url_getTicketLeft. status is "true" on success.
 */
public class ResultBusRunInfoDetail {
	/** "true" 表示成功 **/
	public String status;
	/** 车次详情 **/
	public BusRunInfo busRunInfo;
}
