package com.garririx.ticketing.manager.common;

/**
 * Result of a manager operation as handed to the UI. errorCode is a server error code, or one of
 * Constants.ERROR_CODE_NETWORK / ERROR_CODE_INTERNAL / ERROR_CODE_LOGOUT; 0 when none is set.
 */
public class ResultTemplate<T> {
	/** 是否成功 **/
	public boolean isSuccess = false;
	/** 结果数据 **/
	public T result = null;
	/** 错误代码 **/
	public int errorCode = 0;

	public ResultTemplate() {
	}
}
