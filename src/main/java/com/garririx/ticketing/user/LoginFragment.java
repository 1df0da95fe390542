/*
 * Handles the login screen. It checks the entered name and password locally, then calls
 * UserManager.login and waits for a listener callback. On success it either returns to the
 * fragment that asked for login, flagged through the TAG_FROM_BUSRUN_DETAIL_FRAGMENT fragment arg,
 * or starts LoadDataService to load the logged-in user's data and finishes the activity with tab
 * index 2. Failures are mapped from errorCode to specific toasts. The title's right button opens
 * registration, the refind row opens password recovery, and each action runs only when ableOperate
 * allows it.
 */
package com.garririx.ticketing.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.service.LoadDataService;

public class LoginFragment extends BaseFragment {

	/**
	 * Read from the fragment args with a default of false, and cleared after a successful login so
	 * a later login does not inherit it.
	 */
	public static final String TAG_FROM_BUSRUN_DETAIL_FRAGMENT = "from_busrun_detail_fragment"; 

	private EditText mEtUserName;
	private EditText mEtPassword;
	
	private View mLayoutRefindPasswd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, null);

		initLeftButton(v);
		initTitle(v, R.string.login_title);
		initRightButton(v, R.string.register);
		initLoading(v);

		mEtUserName = (EditText) v.findViewById(R.id.et_username);
		mEtPassword = (EditText) v.findViewById(R.id.et_passswd);

		Button btnLogin = (Button) v.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		
		mLayoutRefindPasswd = v.findViewById(R.id.layout_refind_passwd);
		mLayoutRefindPasswd.setOnClickListener(this);
		
		return v;
	}

	/**
	 * The checks run in order (non-empty, phone-or-mail format, length), and the first failure
	 * shows its toast and returns before any network call.
	 */
	private void login() {
		
		//隐藏软键盘。
		hideInputMethod();

		String userName = mEtUserName.getText().toString();
		String password = mEtPassword.getText().toString();
		
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {

			UIUtils.showToast(getActivity(), R.string.input_tip_name_passwd);
			return;
		}

		// The name passes if either validator accepts it; a rejection reuses the same toast as a
		// wrong password.
		if (!StringUtils.isValidPhone(userName) && !StringUtils.isValidMail(userName)) 
		{
			UIUtils.showToast(getActivity(),
					R.string.failed_login_user_or_passswd);
			return;
		}

		// For example, a 5-character password is rejected here and a 6-character one goes on to
		// the server.
		if (password.length() < 6) {

			UIUtils.showToast(getActivity(),
					R.string.failed_login_user_or_passswd);
			return;
		}

		showProgress();
		UserManager manager = new UserManager();
		manager.login(userName, password,
				new HandleDataAbsListener<ResultTemplate<User>>() {
					@Override
					public void onHandleFinish(ResultTemplate<User> template) {
						super.onHandleFinish(template);

						// While the fragment is paused, the whole result is dropped, including
						// hiding the progress.
						if (mIsPause)
							return;
						hideProgress();
						if (template.isSuccess) {
							
							// The default of false covers the case where no caller set the flag.
							boolean isFromBusRunDetail = mUICallback.getFragmentArg(
									TAG_FROM_BUSRUN_DETAIL_FRAGMENT, false);
							if (isFromBusRunDetail)
							{
								mUICallback.clearFragmentArg(TAG_FROM_BUSRUN_DETAIL_FRAGMENT);
								
								mUICallback.finishFragment();
							}
							else
							{
								// LOAD_LOGINED_USER_DATA is passed as the service's KEY_ACTION
								// extra, so the service loads the new user's data after the
								// activity closes.
								Intent i = new Intent(getActivity(), LoadDataService.class);
								i.putExtra(LoadDataService.KEY_ACTION, LoadDataService.LOAD_LOGINED_USER_DATA);
								getActivity().startService(i);
								
								Intent intent = getActivity().getIntent();
						    	intent.putExtra("MainActivity_TAB_INDEX", 2);
						    	getActivity().setResult(Activity.RESULT_OK, intent);
						    	getActivity().finish();
							}
						} else {
							
							// user does not exist
							if (template.errorCode == -102)
							{
								UIUtils.showToast(getActivity(),
										R.string.failed_login_user_not_exist);
							}
							// wrong user name or password
							else if (template.errorCode == -106)
							{
								UIUtils.showToast(getActivity(),
										R.string.failed_login_user_or_passswd);
							}
							// network error
							else if (template.errorCode == Constants.ERROR_CODE_NETWORK)
							{
								UIUtils.showToast(getActivity(),
										R.string.failed_network_error);
							}
							else
							{
								// Any errorCode not matched above ends up with the generic
								// server-error toast.
								UIUtils.showToast(getActivity(),
										R.string.failed_server_internal_error);
							}
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		
		// The base class handles the click first, before this switch.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.layout_left:
			// The left button finishes the activity without setting a result, unlike the success
			// path.
			getActivity().finish();
			break;

		case R.id.layout_right:
			if (ableOperate())
				mUICallback.contentChange(new UserRegisterFragment(), true);
			break;

		case R.id.btn_login:
			if (ableOperate())
				login();
			break;

		case R.id.layout_refind_passwd:
			if (ableOperate())
				mUICallback.contentChange(new UserRefindPasswdFragment1(), true);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBack() {
		getActivity().finish();
	}
}
