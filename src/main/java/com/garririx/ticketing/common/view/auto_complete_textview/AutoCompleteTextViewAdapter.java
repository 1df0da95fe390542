/*
 * Adapter for an AutoCompleteTextView in which every row view and item comes from a
 * caller-supplied listener. A filter, created on first request, matches keys and sends its matches
 * back through notifyDataUpdate. That method refills the result list passed to the constructor in
 * place and then refreshes the views. The count is taken from that list, while item lookup and
 * view creation go to the listener with the dropdown layout id.
 */
package com.garririx.ticketing.common.view.auto_complete_textview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.HashMap;
import java.util.List;

/**
 * AutoCompleteTextView使用的Adapter，使用了Filter过滤结果，结果集通过外部传入
 * 该Adapter需要传入AutoCompleteTextViewListener，用于显示过滤的结果以及点击Item后获取到item
 * @param <T> 结果项的泛型
 */
public class AutoCompleteTextViewAdapter<T> extends BaseAdapter implements Filterable {

    private int mDropdownResId;
    private AutoCompleteTextViewListener<T> mListener;
    private List<T> mResultList;
    private AutoCompleteTextViewFilter<T> mFilter;
    private List<String> mKeySource;
    private HashMap<String, T> mSource;


    public AutoCompleteTextViewAdapter(int dropdownResId, List<String> keySource, HashMap<String, T> source,
                                       List<T> resultSource, AutoCompleteTextViewListener<T> listener){
        // getItem, getView and getDropDownView all call the listener, so a missing one is rejected
        // at construction.
        if (listener == null){
            throw new RuntimeException("The SearchACTListener can't be null when using the SearchACTAdapter");
        }
        this.mDropdownResId = dropdownResId;
        this.mKeySource = keySource;
        this.mSource = source;
        // The caller's result list is stored by reference and then cleared and refilled by
        // notifyDataUpdate. The caller's list, getCount and the listener's position lookups
        // therefore all see the same contents.
        this.mResultList = resultSource;
        this.mListener = listener;
    }

    @Override
    public Filter getFilter() {
        // A single filter is created and reused. It holds the key list and the map passed to this
        // adapter.
        if (mFilter == null){
            mFilter = new AutoCompleteTextViewFilter<T>(mKeySource, mSource , this);
        }
        return mFilter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public T getItem(int position) {
        // The item comes from the listener, not from mResultList, so the listener must index the
        // same list.
        return mListener.getSelectedItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mListener.createView(position, convertView, parent, mDropdownResId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown rows are built exactly like the normal rows, with the same layout id.
        return mListener.createView(position, convertView, parent, mDropdownResId);
    }

    /**
     * 当过滤器过滤出新的结果集，通知Adapter改变数据
     */
    public void notifyDataUpdate(List<T> resultList){
        // The list is cleared first, so a null result leaves it empty and the dropdown is emptied
        // too.
        mResultList.clear();
        if (resultList != null){
            mResultList.addAll(resultList);
        }
        notifyDataSetChanged();
    }
}
