/*
 * Sends user feedback through UserManager.submitFeedback. The feedback text is required. The
 * contact field is passed along as typed, so it may be empty and is not trimmed. On success a
 * toast is shown and the screen closes; on failure only a toast is shown.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

/**
 * 意见反馈
 * 
 */
public class UserFeedbackFragment extends BaseFragment {
	
	private EditText mEtContact;
	private EditText mEtContent;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_feedback, null);
		
		initLeftButton(v);
		initTitle(v, R.string.feedback);
		initRightButton(v, R.string.submit);
		initLoading(v);
		
		mEtContent = (EditText) v.findViewById(R.id.et_content);
		mEtContact = (EditText) v.findViewById(R.id.et_contact);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_right:
			hideInputMethod();
			// Only the content is trimmed and checked; a blank content stops here with a toast
			// before any request.
			String content = mEtContent.getText().toString().trim();
			if(TextUtils.isEmpty(content)) {
				UIUtils.showToast(getActivity(), R.string.feedback_content_empty);
				return;
			}
			
			showProgress();
			UserManager userManager = new UserManager();
			userManager.submitFeedback(mEtContact.getText().toString(), content,
					new HandleDataAbsListener<ResultTemplate>() {

						@Override
						public void onHandleFinish(ResultTemplate template) {
							// Progress is hidden before the pause check, so it goes away even if
							// the reply comes while paused.
							hideProgress();
							// Toasts and closing happen only while the fragment is resumed.
							if(!mIsPause) {
								if(template.isSuccess) {
									UIUtils.showToast(getActivity(), R.string.success_submit_feeback);
									mUICallback.finishFragment();
								} else {
									UIUtils.showToast(getActivity(), R.string.failed_submit_feedback);
								}
							}
						}
			});
			break;
		}
	}

}
