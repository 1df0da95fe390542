package com.garririx.ticketing.netservice.common.result;

/**
 * Response of url_submitOrder. status is "true" on success.
 */
public class ResultOrderInfo<T> {
	/** "true" 表示成功 **/
	public String status;
	/** 订单信息 **/
	public T orderInfo;
}
