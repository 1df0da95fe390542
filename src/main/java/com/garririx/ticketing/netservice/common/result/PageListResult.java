package com.garririx.ticketing.netservice.common.result;

import java.util.List;

/**
 * One page of a paged list. status is "true" on success.
 */
public class PageListResult<T> {
	/** "true" 表示成功 **/
	public String status;
	/** 总条数 **/
	public int count;
	/** 当前页数据 **/
	public List<T> result;
}
