package com.garririx.ticketing.manager.common;

/**
 * Completion callback of a manager operation. Depending on the method it is called on the main
 * thread or on the thread the network service reports on.
 */
public interface HandleDataListener<T> {
	/**
	 * Called when the operation finishes with a result.
	 */
	void onHandleFinish(T result);

	/**
	 * Called when the operation finishes without a result.
	 */
	void onHandleFinish();
}
