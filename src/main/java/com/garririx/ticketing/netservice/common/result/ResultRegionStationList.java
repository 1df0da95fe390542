package com.garririx.ticketing.netservice.common.result;

import com.garririx.ticketing.domain.model.RegionStation;

import java.util.List;

/**
 * Response of url_getIncrementalRegionStation and url_getIncrementalDestinationStation. status is
 * "true" on success.
 */
public class ResultRegionStationList {
	/** "true" 表示成功 **/
	public String status;
	/** 城市及车站列表 **/
	public List<RegionStation> regionList;
}
