package com.garririx.ticketing.manager.common;

/**
 * One page of results: result holds the page's list and count the total number of rows.
 */
public class PageListResultTemplate<T> extends ResultTemplate<T> {
	/** 总条数 **/
	public int count;

	public PageListResultTemplate() {
	}
}
