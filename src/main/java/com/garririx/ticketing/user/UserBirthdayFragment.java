package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;

/**
 * 更改生日
 * 
 */
public class UserBirthdayFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// This screen inflates the user info layout and handles only the back button, so save has
		// no effect here.
		View v = inflater.inflate(R.layout.fragment_user_info, null);
		
		initLeftButton(v);
		initTitle(v, R.string.setting);
		initRightButton(v, R.string.save);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		}
	}

}
