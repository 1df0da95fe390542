/*
 * Final recovery screen, which marks step three in the progress header. Back and OK each call
 * finishFragment three times, and OK then opens LoginFragment.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;

public class UserRefindPasswdFragment3 extends BaseFragment implements
		View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_refind_pwd3, null);

		initLeftButton(v);
		initTitle(v, R.string.refind_pawwd);

		ImageView ivStep3 = (ImageView) v.findViewById(R.id.iv_step3);
		ivStep3.setImageResource(R.drawable.findpass_icon3);
		TextView tvStep3 = (TextView) v.findViewById(R.id.tv_step3);
		tvStep3.setTextColor(getResources()
				.getColor(R.color.find_passwd_abled));
		
		Button btnOk = (Button) v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			mUICallback.finishFragment();
			mUICallback.finishFragment();
			break;
			
		case R.id.btn_ok:
			mUICallback.finishFragment();
			mUICallback.finishFragment();
			mUICallback.finishFragment();
			// Runs after the three finishFragment calls, so the login screen is opened last.
			mUICallback.contentChange(new LoginFragment(), true);
			break;

		default:
			break;
		}
	}

}
