/*
 * Base list adapter: subclasses supply getView, while this class holds the data list, counts it
 * and maps positions to items and ids. setData keeps the caller's list and triggers a refresh.
 */
package com.garririx.ticketing.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于List数据的Adapter基类。
 */
public abstract class TicketingBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mLayoutInflater;
	protected List<T> mDataList = new ArrayList<T>();

	public TicketingBaseAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置数据并刷新。保存传入的list本身（调用方可能清空、重新填充后再次传入同一个list）。
	 */
	public void setData(List<T> dataList) {
		mDataList = dataList;
		notifyDataSetChanged();
	}

	public List<T> getDataList() {
		return mDataList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so after setData(null) no rows are shown.
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public T getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not follow its item when the data changes.
		return position;
	}
}
