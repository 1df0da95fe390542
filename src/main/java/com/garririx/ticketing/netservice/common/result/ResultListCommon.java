package com.garririx.ticketing.netservice.common.result;

import java.util.List;

/**
 * Response holding a list. status is "true" on success.
 */
public class ResultListCommon<T> {
	/** "true" 表示成功 **/
	public String status;
	/** 结果列表 **/
	public List<T> result;
}
