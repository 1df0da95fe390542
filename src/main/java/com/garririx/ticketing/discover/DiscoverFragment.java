/*
 * Shows a grid of discover entries read through ResourceUtils with the DISCOVER_HOME_CONFIG
 * constant, sorted by position, and reacts to taps on them. onCreateView wires the grid to a
 * DiscoverAdapter and then calls loadData, which reads and sorts the list on a background thread
 * and hands it to the adapter on the UI thread. onItemClick reads the tapped entry's tag: -1 shows
 * a not-open toast, 0 starts the activity named by the entry's class name, and any other value
 * does nothing.
 */
package com.garririx.ticketing.discover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.ResourceUtils;
import com.garririx.ticketing.common.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 发现模块主界面
 */
public class DiscoverFragment extends BaseFragment 
implements AdapterView.OnItemClickListener {
    
    private final Logger logger = Logger.getLogger(getClass());

    private final int FRAGMENT_INDEX = 1;

    /**
     * Created in onCreateView before loadData runs; the UI-thread callback in loadData reads this
     * field when it runs, so it fills whichever adapter onCreateView created last.
     */
    private DiscoverAdapter mAdapter;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover, container, false);
        initTitle(v, R.string.discover);
        disableLeftButton(v);
        
        mAdapter = new DiscoverAdapter(getActivity());
        GridView gv = (GridView) v.findViewById(R.id.gv);
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(this);
        
        // Must come after mAdapter is assigned, because the worker's callback calls
        // mAdapter.setData.
        loadData();
        
        return v;
    }
    
    private void loadData() {
        // Kept here, as the fragment may be detached before the worker thread ends.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // The read runs off the main thread; a null result skips both the sort and the
                // adapter update, leaving the grid as it was.
                final List<DiscoverBean> list = ResourceUtils.getDiscoverIconBeanList(activity,
                        Constants.DISCOVER_HOME_CONFIG);
                if (list != null) {
                	Collections.sort(list, new Comparator<DiscoverBean>() {
						@Override
						public int compare(DiscoverBean db1, DiscoverBean db2) {
							// Ascending by position, so positions 3, 1, 2 come out 1, 2, 3; equal
							// positions return 0 and Collections.sort is stable, so they keep
							// their order from the configuration.
							return db1.getPosition() > db2.getPosition() ? 1 : db1.getPosition() < db2.getPosition() ? -1 : 0;
						}
					});
                    // Views may only be changed on the UI thread, so the sorted list is posted
                    // back through the captured activity.
                    activity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mAdapter.setData(list);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        try {
            DiscoverBean iconBean = mAdapter.getItem(position);
            // The tag is a numeric string; a non-numeric tag throws NumberFormatException, which
            // the catch below logs, and the tap does nothing.
            int tag = Integer.parseInt(iconBean.getTag());
            Intent intent = new Intent();
            switch (tag) {
            case -1:
            	// 暂未开放
            	UIUtils.showToast(getActivity(), R.string.no_open);
                break;
            // Class.forName throws for an unknown class name; the catch logs it and no screen
            // opens.
            case 0:
            	// 跳转activity
                intent.setClass(getActivity(),
                        Class.forName(iconBean.getClassName()));
                startActivity(intent);
                break;

            default:
                break;
            }
        } catch (Exception e) {
            // Any failure in handling the tap is logged here and not rethrown.
            logger.error(e.getMessage(), e);
        }
    }

	@Override
	public int getFragmentIndex() {
		return FRAGMENT_INDEX;
	}
}
