/*
 * Shows a bus run's details, lets the user set a ticket count and enter the passenger's name,
 * phone and ID card, then confirms and submits the order and opens the payment screen.
 * onCreateView binds the views and reads the run and any chosen passenger from fragment arguments.
 * onResume calls loadData, which re-fetches the run from the server and fills the screen, or
 * closes it on failure. onClick changes the count, runs checkOrder to validate input and show the
 * confirmation dialog, and calls submitOrder when the dialog is accepted. mTicketNum, mFare and
 * mTotalFare are shared state that setTotalFare keeps consistent.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.IDCardUtils;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.OrderInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.user.PassengerSelectFragment;

import java.math.BigDecimal;

/**
 * 订单提交界面
 */
public class TicketOrderFragment extends BaseFragment {
    /**
     * 从TicketOrderFragment页面返回的标识
     */
    public static final String KEY_FROM_TICKET_ORDER_FRAGMENT = "from_TicketOrderFragment";
    /**
     * 确定车票订单时传递的BusRunInfo对象
     */
    public static final String KEY_BUS_RUN_INFO = "TicketOrderFragment_bus_run_info";
   
    /** 出发时间*/
    private TextView mTvDepartDate;
    /**  班次类型*/
    private TextView mTvBusType;
    /**票价类型*/
    private TextView mTvFareType;
    /**票价*/
    private TextView mTvFare;
    /** 剩余票数*/
    private TextView mTvLeftSeats;
	/**发车时间*/
	private TextView mTvEndTime;
    /**起始站*/
    private TextView mTvOrigin;
    /** 目的站*/
	private TextView mTvDest;
    /** 购买数量*/
    private TextView mTvTicketNum;
    /**车票总价*/
    private TextView mTvFareTotal;
    /**服务费*/
    private TextView mTvServiceFare;
    /**输入的乘客名字*/
    private EditText mEtUserName;
    /** 输入的乘客手机号*/
    private EditText mEtUserTel;
    /** 输入的乘客身份证号*/
    private EditText mEtUserCard;
    /**底部显示总价的布局*/
    private View mLayoutBottom;
    /** 滚动的ScrollView布局*/
    private View mScrollView;
    
    /**
     * Created once in onCreateView and used both for the detail refresh in loadData and for
     * submitOrder.
     */
    private TicketManager mTicketManager;
    /**页面传入的班次信息*/
    private BusRunInfo mRunInfo;
    /** 车票数量*/
    private int mTicketNum = 1;
    /** 车票价格*/
    private double mFare = 0;
    /** 总价*/
    private double mTotalFare = 0;
    
    /**
     * 订单确认框
     */
    private TicketOrderConfirmDialog mDialog;
    
    /**
     * 选中的乘客信息
     */
    private Passenger mSelectedPassenger;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_order , null);
        initLeftButton(v);
        initTitle(v , R.string.ticket_order);
        
        mTvDepartDate = (TextView) v.findViewById(R.id.tv_bus_depart_date);
        mTvBusType = (TextView) v.findViewById(R.id.tv_bus_type);
        mTvFareType = (TextView) v.findViewById(R.id.tv_fare_type);
        mTvFare = (TextView) v.findViewById(R.id.tv_fare);
        mTvLeftSeats = (TextView) v.findViewById(R.id.tv_left_seats);
        mTvEndTime = (TextView) v.findViewById(R.id.tv_end_time);
        mTvOrigin = (TextView) v.findViewById(R.id.tv_origin);
        mTvDest = (TextView) v.findViewById(R.id.tv_dest);
        mTvTicketNum = (TextView) v.findViewById(R.id.tv_ticket_num);
        mTvFareTotal = (TextView) v.findViewById(R.id.tv_fare_total);
        mTvServiceFare = (TextView) v.findViewById(R.id.tv_fare_service);

        mEtUserName = (EditText) v.findViewById(R.id.et_user_name);
        mEtUserTel = (EditText) v.findViewById(R.id.et_user_tel);
        mEtUserCard = (EditText) v.findViewById(R.id.et_user_card);
        
        mLayoutBottom = v.findViewById(R.id.layout_bottom);
        mScrollView = v.findViewById(R.id.scrollview);
        
        ImageButton ibtAdd = (ImageButton) v.findViewById(R.id.ibt_add);
        ImageButton ibtSub = (ImageButton) v.findViewById(R.id.ibt_sub);
        ibtAdd.setOnClickListener(this);
        ibtSub.setOnClickListener(this);
        
        Button btnSubmit = (Button) v.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        
        ImageView ivAddPassenger = (ImageView) v.findViewById(R.id.iv_add_passenger);
        ivAddPassenger.setOnClickListener(this);
        
        // The btn_ok and btn_modify cases in onClick handle this dialog's hide-and-submit and
        // hide-only actions.
        mDialog = new TicketOrderConfirmDialog(getActivity() ,this);
        
        // If no run was passed in, mRunInfo stays null and loadData shows the failure toast and
        // closes the screen.
        mRunInfo = (BusRunInfo) mUICallback.getFragmentArg(KEY_BUS_RUN_INFO);
        
        // 如果已经选择了乘客，则通过界面传递参数获取到到乘客信息
        mSelectedPassenger = (Passenger) mUICallback.getFragmentArg("PassengerListFragment_selected_passenger");
        // Clears the flag that onClick sets before opening PassengerSelectFragment, so it does not
        // carry over to later screens.
        mUICallback.clearFragmentArg("PassengerListFragment_from_order");
        
        mTicketManager = new TicketManager();
        
        initLoading(v);
        return v;
    }
    
    @Override
    public void onResume() {
        // The dialog is hidden each time the screen comes back, for example after returning from
        // the passenger screen. Because loadData runs on every resume, seat counts and fares are
        // re-fetched each time.
        super.onResume();
        if (mDialog != null) {
            mDialog.hide();
        }
        loadData();
    }
    
    /**
     * 从服务端加载班次的详细信息
     */
    private void loadData(){
        // The content stays hidden until a successful load sets it visible, so partly filled
        // fields are never shown.
        setContentVisible(View.GONE);
        if (mRunInfo != null) {
            showProgress();
            //尝试刷新班次的信息
            mTicketManager.getRunInfoDetail(mRunInfo , new HandleDataAbsListener<ResultTemplate<BusRunInfo>>(){
                @Override
                public void onHandleFinish(ResultTemplate<BusRunInfo> template) {
                    super.onHandleFinish(template);
                    // Replies that arrive while paused are dropped, including the progress hide.
                    // The next onResume reloads anyway.
                    if (!mIsPause) {
                        hideProgress();
                        if (template.isSuccess) {
                            try {
                                // The server's copy replaces the passed-in run, so the later
                                // clamp, the fare and submitOrder all use the refreshed object.
                                mRunInfo = template.result;
                                if (mRunInfo != null ) {
                                    mLayoutBottom.setVisibility(View.VISIBLE);
                                    if (mRunInfo.seatsLeft <= 0) { // 没有余票了
                                        UIUtils.showToast(getActivity(), R.string.ticket_none_left);
                                        mUICallback.finishFragment(); // 没有余票时显示提示语并且退出界面
                                        mUICallback.finishFragment();
                                    } else {
                                        //设置界面元素
                                        String departDateStr = DateUtils.dateToStr(DateUtils.strToDate(mRunInfo.startDate, "yyyy-MM-dd"), "yyyy-MM-dd EEEE");
                                        mTvDepartDate.setText(getString(R.string.bus_depart_date, departDateStr));
                                        mTvOrigin.setText(mRunInfo.startStationName);
                                        mTvDest.setText(mRunInfo.targetStationName);
                                        mTvBusType.setText(mRunInfo.runType);
                                        mTvLeftSeats.setText(getActivity().getString(R.string.ticket_num, mRunInfo.seatsLeft));
                                        mTvFare.setText(getActivity().getString(R.string.price, mRunInfo.fullFare));
                                        mTvFareType.setText(mRunInfo.fareType);
                                        // The service fare is only displayed here; setTotalFare
                                        // does not add it to mTotalFare.
                                        mTvServiceFare.setText(getString(R.string.fare_service, Constants.SERVICE_FARE));
                                        
                                        
                                        
                                        //设置出发时间和到站时间标签
                                        if ("流水班".equals(mRunInfo.runType)) {
                                        	// A 流水班 run shows actualStarTime under the end-time
                                        	// label and a 固定班 run under the depart-time label. Any
                                        	// other run type leaves the label's text untouched.
                                        	mTvEndTime.setText(getActivity().getString(R.string.bus_end_time_label, mRunInfo.actualStarTime));
                                        } else if("固定班".equals(mRunInfo.runType)) {
                                        	mTvEndTime.setText(getActivity().getString(R.string.bus_depart_time_label, mRunInfo.actualStarTime));
                                        }
                                        // mTicketNum survives reloads, so it is clamped to the new
                                        // seat count. For example, 4 chosen tickets with 2 seats
                                        // left becomes 2. Since seatsLeft is positive here, the
                                        // result stays at least 1.
                                        if (mTicketNum != 0) {
                                            mTicketNum = mTicketNum > mRunInfo.seatsLeft ? mRunInfo.seatsLeft : mTicketNum;
                                        }
                                        mTvTicketNum.setText(String.valueOf(mTicketNum));
                                        
                                        // Only the first load fills the passenger from the
                                        // logged-in user; after that mSelectedPassenger is
                                        // non-null. Each field is written only when non-empty, so
                                        // empty values do not clear what the user typed.
                                        if (mSelectedPassenger == null) {
                                            // 未选中乘客信息，则使用当前用户的信息展示在界面上
                                            mSelectedPassenger = new Passenger();
                                            User user = AccessInfo.getInstance().getUser();
                                            mSelectedPassenger.passengerId = user.id;
                                            mSelectedPassenger.name = user.name;
                                            mSelectedPassenger.linkePhone = user.phone;
                                            mSelectedPassenger.card = user.card;
                                        }
                                        if (!TextUtils.isEmpty(mSelectedPassenger.name)) {
                                            mEtUserName.setText(mSelectedPassenger.name);
                                        }
                                        if (!TextUtils.isEmpty(mSelectedPassenger.linkePhone)) {
                                            mEtUserTel.setText(mSelectedPassenger.linkePhone);
                                        }
                                        if (!TextUtils.isEmpty(mSelectedPassenger.card)) {
                                            mEtUserCard.setText(mSelectedPassenger.card);
                                        }
                                        // A fullFare that is null or not numeric throws here. That
                                        // exception, like one from the date parsing above, lands
                                        // in the catch and closes the screen through
                                        // loadDataFailed.
                                        mFare = Double.parseDouble(mRunInfo.fullFare);
                                        setTotalFare();
                                        setContentVisible(View.VISIBLE);
                                    }
                                } else {
                                    loadDataFailed();
                                }
                            } catch (Exception e) {
                                loadDataFailed();
                            }
                        } else {
                            // A server error is reported and the screen closes, since there is no
                            // run data to show.
                            onCommonError(template);
                            mUICallback.finishFragment();
                        }
                    }
                }
            });
        } else {
            // Reached when no run info was passed in.
            loadDataFailed();
        }
    }
    
    /**
     * 加载拉取数据失败。
     */
    private void loadDataFailed() {
        UIUtils.showToast(getActivity(), R.string.load_data_failed);
        mUICallback.finishFragment();
    }
    
    /**
     * 设置scrollView和底部的总价布局是否可见
     * @param visibility 可见性
     */
    private void setContentVisible(int visibility){
        mLayoutBottom.setVisibility(visibility);
        mScrollView.setVisibility(visibility);
    }
    
    /**
     * 设置总价
     */
    private void setTotalFare() {
        // The product is rounded half-up to two decimals to strip double error. For example, a
        // fare of 0.1 times 3 gives 0.30000000000000004, which becomes 0.3 before it is shown and
        // later submitted.
        mTotalFare = mFare * mTicketNum;
        mTotalFare = new BigDecimal(mTotalFare).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        mTvFareTotal.setText(getString(R.string.price, mTotalFare));
    }
    
    /**
     * 完善了界面的数据后，检查界面数据然后弹出订单确认Dialog 
     */
    private void checkOrder() {
        // The checks run in order, and only the first failing one shows its toast. No dialog
        // appears until every field passes.
        String userName = mEtUserName.getText().toString().trim();
        String phone = mEtUserTel.getText().toString().trim();
        String card = mEtUserCard.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            UIUtils.showToast(getActivity(), R.string.input_tip_fetch_tikcet_realname);
        } else if (userName.getBytes().length < 2 || userName.getBytes().length > 20) {
            UIUtils.showToast(getActivity(), R.string.input_tip_realname_error);;
        } else if (TextUtils.isEmpty(phone)) {
            UIUtils.showToast(getActivity(), R.string.input_tip_fetch_tikcet_phone);
        } else if (!StringUtils.isValidPhone(phone)){
            UIUtils.showToast(getActivity(), R.string.input_tip_fetch_tikcet_phone_error);;
        } else if (TextUtils.isEmpty(card)) {
            UIUtils.showToast(getActivity(), R.string.input_tip_fetch_tikcet_card);
        } else if (!IDCardUtils.isValid(card)) {
            UIUtils.showToast(getActivity(), R.string.input_tip_fetch_tikcet_card_error);;
        } else {
            // 使用输入的数据作为订单的乘客信息
            User user = AccessInfo.getInstance().getUser();
            // passengerId is always set to the logged-in user's id, even when a passenger came
            // from the selection screen. The typed fields overwrite name, phone and card.
            mSelectedPassenger.passengerId = user.id;
            mSelectedPassenger.name = userName;
            mSelectedPassenger.linkePhone = phone;
            mSelectedPassenger.card = card;
            
            // The dialog gets the current count and the already rounded total, which are the same
            // values submitOrder sends.
            mDialog.setData(mRunInfo, mTicketNum, mTotalFare, mSelectedPassenger);
            mDialog.show();
        }
    }
    
    /**
     * 提交车票订单
     */
    private void submitOrder(){
        showProgress();
        // The order is sent with mTotalFare, which excludes the service fare, and with the
        // passenger filled in by checkOrder.
        mTicketManager.submitTicketOrder(mRunInfo, mSelectedPassenger, mTotalFare, mTicketNum, new HandleDataAbsListener<ResultTemplate<OrderInfo>>(){
            @Override
            public void onHandleFinish(ResultTemplate<OrderInfo> template) {
                super.onHandleFinish(template);
                if (!mIsPause) {
                    hideProgress();
                    if (template.isSuccess) {
                        if (template.result != null) {
                            // 提交订单成功，进入支付界面
                            mUICallback.addFragmentArg("TicketPayFragment_order_to_pay", String.valueOf(template.result.orderid));
                            mUICallback.contentChange(new TicketPayFragment() , true);
                        } else {
                            // A success reply with no order leaves the user on this screen with a
                            // failure toast, so they can retry.
                            UIUtils.showToast(getActivity(), R.string.failed_submit_order);
                        }
                    } else {
                        // Unlike a load error, a submit error keeps the screen open.
                        onCommonError(template);
                    }
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibt_add :
                if (ableOperate()) {
                    // 设定最大数量不能超过5
                    // 并且不能大于当前班次的剩余票数
                    int maxNum = mRunInfo.seatsLeft <= Constants.MAX_TICKET_BUY ? mRunInfo.seatsLeft : Constants.MAX_TICKET_BUY;
                    if (mTicketNum < maxNum) {
                        ++mTicketNum;
                        mTvTicketNum.setText(String.valueOf(mTicketNum));
                        setTotalFare();
                    }
                }
                break;
            case R.id.ibt_sub :
                // The count never drops below 1, so setTotalFare never yields a zero total.
                if (ableOperate() && mTicketNum > 1) {
                    --mTicketNum;
                    mTvTicketNum.setText(String.valueOf(mTicketNum));
                    setTotalFare();
                }
                break;
            case R.id.layout_left :
                mUICallback.finishFragment();
                break;
            case R.id.btn_submit :
                // 提交订单，首先弹出对话框
                if (ableOperate()) {
                    checkOrder();
                }
                break;
            case R.id.btn_ok :
                // 确定提交订单
                if (ableOperate()) {
                    // The dialog is hidden first so the progress indicator from submitOrder is
                    // visible.
                    mDialog.hide();
                    submitOrder();
                }
                break;
            // Only hides the dialog, leaving the entered fields in place for editing before the
            // next submit.
            case R.id.btn_modify :
                // 修改订单信息
                mDialog.hide();
                break;
            case R.id.iv_add_passenger :
                if (ableOperate()) {
                    // 添加乘客信息
                    mUICallback.addFragmentArg("PassengerListFragment_from_order", true);
                    mUICallback.contentChange(new PassengerSelectFragment() , true);
                }
                break;
            default:
                break;
        }
    }
}
