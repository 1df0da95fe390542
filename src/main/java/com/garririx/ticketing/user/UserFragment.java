/*
 * Builds the user-center screen: a header with either the logged-in user's summary or a
 * login/register prompt, plus entries for orders, messages, passengers, password, help and
 * customer service. initUI reads the current user from AccessInfo when the view is created and
 * again on every resume, so a login or a profile change made elsewhere shows when the user comes
 * back. Each entry opens UserActivity with a FRAGMENT_INDEX extra. Entries that need an account
 * send the login index instead when no user is stored. The customer-service entry asks for
 * confirmation in a CommonDialog whose buttons are routed back into onClick.
 */
package com.garririx.ticketing.user;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.domain.model.User;

/**
 * 用户中心
 * 
 */
public class UserFragment extends BaseFragment {
	
	/**
	 * Returned by getFragmentIndex; it is not the intent key UserActivity.FRAGMENT_INDEX.
	 */
	private final int FRAGMENT_INDEX = 2;
	
	private View mLayoutAuth; //登录
	private View mLayoutUnAuth;//未登录
	
	private TextView mTvNickName;//用户姓名
	private ImageView mIvHead;//头像
	private ImageView mIvGender;//性别
	private TextView mTvRegistDate;//注册时间
	
	/**
	 * Refreshed by each initUI; onClick uses it to choose between the target screen and login.
	 */
	private User mAuthedUser;// 已登陆用户

	/**
	 * Created the first time the service entry is tapped and reused afterwards.
	 */
	private CommonDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_auth, null);

		//bar
		disableLeftButton(v);
		initTitle(v,  R.string.self);
		initRightButton(v,R.string.setting);
		
		//登录
		mLayoutAuth = v.findViewById(R.id.layout_auth);
		//未登录
		mLayoutUnAuth = v.findViewById(R.id.layout_unauth);
		
		//用户姓名
		mTvNickName = (TextView) v.findViewById(R.id.tv_nick_name);
		//注册时间
		mTvRegistDate = (TextView) v.findViewById(R.id.tv_regist_date);
		 //性别
		mIvGender = (ImageView) v.findViewById(R.id.iv_gender);
		//用户头像
		mIvHead = (ImageView) v.findViewById(R.id.iv_head);
		
		mLayoutAuth.setOnClickListener(this);
		
		Button btnLoginRegister = (Button) v.findViewById(R.id.btn_login_register);
		btnLoginRegister.setOnClickListener(this);
		
		View layoutOrder = v.findViewById(R.id.layout_ticket_order);//订单
		layoutOrder.setOnClickListener(this);
		
		View layoutMyMsg = v.findViewById(R.id.layout_my_msg);//我的消息
		layoutMyMsg.setOnClickListener(this); 
		
		View layoutPassenger = v.findViewById(R.id.layout_passenger);//乘机人
		layoutPassenger.setOnClickListener(this);
		
		View layoutModifyPasswd = v.findViewById(R.id.layout_modify_passwd);//修改密码
		layoutModifyPasswd.setOnClickListener(this);
		
		View layoutHelpCenter = v.findViewById(R.id.layout_help_center);//帮助中心
		layoutHelpCenter.setOnClickListener(this);
		
		View layoutCustomService = v.findViewById(R.id.layout_custom_service);//客服电话
		layoutCustomService.setOnClickListener(this);
		
		initUI();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again after returning from UserActivity, for example after logging in, so the
		// header can switch between the two layouts.
		initUI();
	}

	/**
	 * 初始化ui视图
	 */
	private void initUI() {
		mAuthedUser =  AccessInfo.getInstance().getUser();
		if(mAuthedUser != null) {
			mLayoutAuth.setVisibility(View.VISIBLE);//登录
			mLayoutUnAuth.setVisibility(View.GONE);//未登录
			
			// The name falls back from nickname to phone to email; if all three are empty, the
			// text view keeps whatever it showed before.
			if(!TextUtils.isEmpty(mAuthedUser.nickname)) {
				mTvNickName.setText(mAuthedUser.nickname);
			} else if (!TextUtils.isEmpty(mAuthedUser.phone)) {
				mTvNickName.setText(mAuthedUser.phone);
			} else if (!TextUtils.isEmpty(mAuthedUser.email)) {
				mTvNickName.setText(mAuthedUser.email);
			}
			
			if(!TextUtils.isEmpty(mAuthedUser.createTime)) {
				mTvRegistDate.setVisibility(View.VISIBLE);
				// Keeps characters 0 to 9, which is the yyyy-MM-dd part when the stored time
				// starts with it.
				mTvRegistDate.setText(mAuthedUser.createTime.substring(0, 10)); // 注册日期
			} else {
				mTvRegistDate.setVisibility(View.GONE);
			}
			
			int genderResId;//性别：0 男，其他 女
			if (mAuthedUser.sex == 0) {
				genderResId = R.drawable.gender_m;
			} else {
				genderResId = R.drawable.gender_w;
			}
			mIvGender.setImageResource(genderResId);
			
			// The same sex test picks the default avatar, which is cropped to a round bitmap; no
			// user photo is loaded here.
			if(mAuthedUser.sex == 0) {//默认头像
				mIvHead.setImageBitmap(UIUtils.toRoundBitmap(BitmapFactory
						.decodeResource(getResources(), R.drawable.avatar_default_male)));//男
			} else {
				mIvHead.setImageBitmap(UIUtils.toRoundBitmap(BitmapFactory
						.decodeResource(getResources(), R.drawable.avatar_default_femal)));//女
			}
		} else {
			mLayoutAuth.setVisibility(View.GONE);
			mLayoutUnAuth.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_right:
			// Settings needs no login, so it always opens directly.
			Intent intent = new Intent(getActivity(), UserActivity.class);
			intent.putExtra(UserActivity.FRAGMENT_INDEX,
					UserActivity.FRAGMENT_INDEX_SETTING);
			// Every launch from this screen uses the same request code, 1001.
			startActivityForResult(intent, 1001);
			break;
		case R.id.layout_auth:
			Intent userInfoIntent = new Intent(getActivity(), UserActivity.class);
			// With no user this tap does nothing, although the header is hidden in that state
			// anyway.
			if(mAuthedUser != null) {
				userInfoIntent.putExtra(UserActivity.FRAGMENT_INDEX,
						UserActivity.FRAGMENT_INDEX_USER_INFO);
				startActivityForResult(userInfoIntent, 1001);
			}
			break;
		case R.id.layout_ticket_order: {
			Intent orderIntent = new Intent(getActivity(), UserActivity.class);
			if (mAuthedUser != null) {
				orderIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_ORDER_LIST);
			} else {
				// No stored user, so login opens instead of the order list; messages, password and
				// passengers below follow the same rule.
				orderIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_LOGIN);
			}
			startActivityForResult(orderIntent, 1001);
			break;
		}
		case R.id.layout_my_msg: {
			Intent msgIntent = new Intent(getActivity(), UserActivity.class);
			if (mAuthedUser != null) {
				msgIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_MY_MSG);
            } else {
                msgIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_LOGIN);
            }
			startActivityForResult(msgIntent, 1001);
			break;
		}
		case R.id.layout_modify_passwd: {
			Intent passwdIntent = new Intent(getActivity(), UserActivity.class);
			if (mAuthedUser != null) {
				passwdIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_MODIFY_PASSWD);
            } else {
                passwdIntent.putExtra(UserActivity.FRAGMENT_INDEX, UserActivity.FRAGMENT_INDEX_LOGIN);
            }
			startActivityForResult(passwdIntent, 1001);
			break;
		}
		case R.id.layout_passenger: {// 乘机人
			Intent passengerIntent = new Intent(getActivity(), UserActivity.class);
			if (mAuthedUser != null) {
				passengerIntent.putExtra(UserActivity.FRAGMENT_INDEX,
						UserActivity.FRAGMENT_INDEX_PASSENGER_LIST);
			} else {
				passengerIntent.putExtra(UserActivity.FRAGMENT_INDEX,
						UserActivity.FRAGMENT_INDEX_LOGIN);
			}
			startActivityForResult(passengerIntent, 1001);
			break;
		}
		case R.id.layout_help_center: {// 帮助中心
			Intent helpIntent = new Intent(getActivity(), UserActivity.class);
			// Help center needs no login.
			helpIntent.putExtra(UserActivity.FRAGMENT_INDEX,
					UserActivity.FRAGMENT_INDEX_HELP_CENTER);
			startActivityForResult(helpIntent, 1001);
			break;
		}
		case R.id.layout_custom_service: {// 客服
			if (mDialog == null) {
				mDialog = new CommonDialog(getActivity());
				mDialog.setContent(R.string.content_confirm_call_service);
				mDialog.setBtnOkLabel(R.string.is);
				mDialog.setBtnCancelLabel(R.string.isnot);
				// This fragment is the dialog's click listener, so the dialog's buttons arrive in
				// this method as btn_ok and btn_cancel.
				mDialog.setOnDialogClickListener(this);
			}
			mDialog.show();
			break;
		}
		case R.id.btn_ok: {// 确定拨打客服电话
			mDialog.hide();
			// Dials a fixed service number through UIUtils.callTel once the user confirms.
			UIUtils.callTel(getActivity(), "01000000000");
			break;
		}
		case R.id.btn_cancel: {// 取消
			mDialog.hide();
			break;
		}
		case R.id.btn_login_register: {// 登录或注册
			Intent loginIntent = new Intent(getActivity(), UserActivity.class);
			loginIntent.putExtra(UserActivity.FRAGMENT_INDEX,
					UserActivity.FRAGMENT_INDEX_LOGIN);
			startActivityForResult(loginIntent, 1001);
			break;
		}
		}
	}

	@Override
	public int getFragmentIndex() {
		return FRAGMENT_INDEX;
	}
	
}
