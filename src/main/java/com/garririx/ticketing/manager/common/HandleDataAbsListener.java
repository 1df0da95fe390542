package com.garririx.ticketing.manager.common;

/**
 * Convenience base: both callbacks do nothing, so subclasses override only what they need.
 */
public abstract class HandleDataAbsListener<T> implements HandleDataListener<T> {

	@Override
	public void onHandleFinish(T result) {
	}

	@Override
	public void onHandleFinish() {
	}
}
