/*
 * Hosts one user-area fragment, chosen by the int extra FRAGMENT_INDEX in the launching intent,
 * and places it with onContentChange in onCreate. When the extra is missing the login screen
 * opens. While the activity is in the foreground, the fragment argument KEY_FROM_USER_ORDER is set
 * to true: onResume adds it and onPause clears it.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.BaseFragmentActivity;
import com.garririx.ticketing.ticket.TicketOrderListFragment;

/**
 * 用户activity
 */
public class UserActivity extends BaseFragmentActivity {

    public static final String KEY_FROM_USER_ORDER = "UserActivity_user";//用户
    /**
     * Intent extra key; its value is expected to be one of the FRAGMENT_INDEX_* constants below.
     */
    public static final String FRAGMENT_INDEX = "UserActivity_fragment_index";//fragment的下标
    public static final int FRAGMENT_INDEX_LOGIN = 1;//登录
    public static final int FRAGMENT_INDEX_USER_INFO = 2;//用户信息
    public static final int FRAGMENT_INDEX_ORDER_LIST = 3;//订单列表
    public static final int FRAGMENT_INDEX_MY_MSG = 4;//我的消息
    public static final int FRAGMENT_INDEX_PASSENGER_LIST = 5;//乘机人列表
    public static final int FRAGMENT_INDEX_MODIFY_PASSWD = 6;//修改密码
    public static final int FRAGMENT_INDEX_HELP_CENTER = 7;//帮助中心
    public static final int FRAGMENT_INDEX_SETTING = 8;//设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // A missing extra falls back to login; a value outside 1 to 8 matches no case, and no
        // fragment is placed.
        int index = getIntent().getIntExtra(FRAGMENT_INDEX, FRAGMENT_INDEX_LOGIN);
        switch (index) {
            case FRAGMENT_INDEX_LOGIN://登录
                super.onContentChange(new LoginFragment(),false);
                break;
            case FRAGMENT_INDEX_USER_INFO://用户信息
                super.onContentChange(new UserInfoFragment(),false);
                break;
            case FRAGMENT_INDEX_ORDER_LIST://订单列表
                super.onContentChange(new TicketOrderListFragment(),false);
                break;
            case FRAGMENT_INDEX_MY_MSG://我的消息
                super.onContentChange(new UserMsgFragment(),false);
                break;
            case FRAGMENT_INDEX_PASSENGER_LIST://乘机人列表
                super.onContentChange(new PassengerListFragment(),false);
                break;
            case FRAGMENT_INDEX_MODIFY_PASSWD://修改密码
                super.onContentChange(new UserPasswdFragment(),false);
                break;
            case FRAGMENT_INDEX_HELP_CENTER://帮助中心
                super.onContentChange(new HelpCenterFragment(),false);
                break;
            case FRAGMENT_INDEX_SETTING://设置
                super.onContentChange(new UserSettingFragment(),false);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added on each resume and cleared on each pause, so fragments see the flag only while
        // this activity is in front.
        addFragmentArg(KEY_FROM_USER_ORDER, true);// 标记从用户页面进入
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearFragmentArg(KEY_FROM_USER_ORDER);
    }
}
