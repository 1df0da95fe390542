/*
 * Filters the key list by converting the typed text with StringUtils.getPinyinUpper and keeping
 * each key whose upper-cased form contains the result. Matching keys are mapped to their values
 * through the map, and the resulting list is handed to the adapter to show.
 */
package com.garririx.ticketing.common.view.auto_complete_textview;

import android.text.TextUtils;
import android.widget.Filter;

import com.garririx.ticketing.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于匹配KeySource中包含传入字符串的key
 * 传入 KeySource的列表、结果集、以及与之绑定的Adapter
 * @param <T> 结果项的泛型，由外部传入
 */
public class AutoCompleteTextViewFilter<T> extends Filter {

    private List<String> mKeySource ;
    private HashMap<String, T> mSource;
    private AutoCompleteTextViewAdapter<T> mAdapter;

    public AutoCompleteTextViewFilter(List<String> keySource, HashMap<String, T> source, AutoCompleteTextViewAdapter<T> adapter){
        this.mKeySource = keySource;
        this.mSource = source;
        this.mAdapter = adapter;

    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults result = new FilterResults();
        // Empty input gives an empty result rather than every key.
        if (TextUtils.isEmpty(prefix)){
            result.values = new ArrayList<T>();
            result.count = 0;
        }else{
            String prefixString = StringUtils.getPinyinUpper(prefix.toString());
            List<T> values = new ArrayList<T>(mKeySource.size());
            for(String key : mKeySource){
                // The match is by substring, not by prefix. If the converted input is "BJ", both
                // "bj" and "abjz" match.
                if (key.toUpperCase().contains(prefixString)){
                    // A key with no entry in the map adds null to the results.
                    values.add(mSource.get(key));
                }
            }
            result.values = values;
            result.count = values.size();
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Filter calls publishResults on the UI thread, so the adapter can safely refresh its
        // views here.
        mAdapter.notifyDataUpdate((List<T>) results.values);
    }
}
