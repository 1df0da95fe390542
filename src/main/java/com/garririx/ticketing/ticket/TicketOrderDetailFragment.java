/*
 * Shows one ticket order's details and offers actions that depend on the order's status.
 * onCreateView binds the views and reads two fragment arguments: the source flag and the order
 * passed in. That order's id is used to fetch the order again from the server on every onResume.
 * The loadData callback picks which buttons and rows to show from orderStatus (1, 3, 4, 8 or any
 * other value) and fills the text fields. onClick sends the cancel, pay, refund and refund-money
 * taps to a dialog, a request or another fragment, and back navigation goes home or finishes the
 * fragment depending on the source flag.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import org.apache.log4j.Logger;

/**
 * 票据订单详情页面
 */
public class TicketOrderDetailFragment extends BaseFragment {

    /**
     * 订单详情页面的来源标记
     * 付款后跳转至订单详情
     */
    public static final int FROM_PAY_RESULT = 1;

    /**
     * 来源标志的key
     */
    public static final String KEY_FROM = "TicketOrderDetailFragment_ticket_from";

    /**
     * 需要展示详情的票据订单参数key
     */
    public static final String KEY_TICKET_ORDER_DETAIL = "TicketOrderDetailFragment_ticket_order_detail";

    /**
     * 需要展示详情的票据订单
     */
    private ResultOrderInfoBean mOrderInfo;

    /**
     * 是否来自支付结果页
     */
    private boolean mIsFromPayResult;

    /**
     * 订单状态列表
     */
    private String[] mOrderStatus;

    /**
     * 票据管理器
     */
    private TicketManager mTicketManager;

    /**
     * 取消订单的按钮
     */
    private Button mBtnCancel;
    /**
     * 付款按钮
     */
    private Button mBtnPay;
    /**
     * 申请退款按钮
     */
    private Button mBtnRefund;

    /**
     * 退款按钮
     */
    private Button mBtnRefundMoney;

    /**
     * 取消订单的确认对话框
     */
    private CommonDialog mCancelDialog;

    /**
     * 显示订单号
     */
    private TextView mTvOrderNum;

    /**
     * 显示提交订单时间
     */
    private TextView mTvSubmitOrderTime;

    /**
     * 显示总价
     */
    private TextView mTvFareTotal;

    /**
     * 显示路线信息
     */
    private TextView mTvBusRoute;

    /**
     * 显示班次类型
     */
    private TextView mTvBusRunType;

    /**
     * 显示发车时间
     */
    private TextView mTvDepartTime;

    /**
     * 发车时间提示文案 到达时间、发车时间
     */
    private TextView mTvDepartTimeLabel;

    /**
     * 显示全价票数
     */
    private TextView mTvFullTicket;

    /**
     * 显示半价票数
     */
    private TextView mTvHalfTicket;

    /**
     * 显示免票数
     */
    private TextView mTvFreeTicket;

    /**
     * 显示取票人姓名
     */
    private TextView mTvFetchUserName;

    /**
     * 显示取票人电话
     */
    private TextView mTvFetchUserTel;

    /**
     * 显示取票人身份证号
     */
    private TextView mTvFetchUserCard;

    /**
     * 显示订单状态
     */
    private TextView mTvOrderStatus;

    /**
     * 显示支付方式
     */
    private TextView mTvPayType;

    /**
     * 显示取票密码
     */
    private TextView mTvFetchCode;

    /**
     * Divider lines above the optional rows. Each one is shown or hidden together with its
     * matching layout row below, so no stray divider is left when a row disappears.
     */
    private View mLinePayType;
    private View mLineFetchTicketCode;
    private View mLineFullTicket;
    private View mLineHalfTicket;
    private View mLineFreeTicket;

    /**
     * Row containers toggled by order status or ticket count. mLayoutTimeout is visible only for
     * status 3 when refunding is not allowed.
     */
    private View mLayoutPayType;
    private View mLayoutFetchTicketCode;
    private View mLayoutFullTicket;
    private View mLayoutHalfTicket;
    private View mLayoutFreeTicket;
    /**
     * mLayoutBottom and mScrollView are hidden while a request runs and are shown again only after
     * a successful load has filled every field.
     */
    private View mLayoutBottom;
    private View mScrollView;
    private View mLayoutTimeout;

    /**
     * Used only to record an exception thrown while mapping payType to a label.
     */
    private final Logger logger = Logger.getLogger(TicketOrderDetailFragment.class);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticket_order_detail, null);
        initLeftButton(v);
        initTitle(v, R.string.order_details);
        mTvOrderNum = (TextView) v.findViewById(R.id.tv_order_no);
        mTvSubmitOrderTime = (TextView) v.findViewById(R.id.tv_submit_order_time);
        mTvFareTotal = (TextView) v.findViewById(R.id.tv_fare_total);
        mTvBusRoute = (TextView) v.findViewById(R.id.tv_bus_route);
        mTvDepartTime = (TextView) v.findViewById(R.id.tv_bus_depart_time);
        mTvDepartTimeLabel = (TextView) v.findViewById(R.id.tv_bus_depart_time_label);
        mTvBusRunType = (TextView) v.findViewById(R.id.tv_bus_run_type);
        mTvFullTicket = (TextView) v.findViewById(R.id.tv_full_ticket_num);
        mTvHalfTicket = (TextView) v.findViewById(R.id.tv_half_ticket_num);
        mTvFreeTicket = (TextView) v.findViewById(R.id.tv_free_ticket_num);
        mTvFetchUserName = (TextView) v.findViewById(R.id.tv_fetch_user_name);
        mTvFetchUserTel = (TextView) v.findViewById(R.id.tv_fetch_user_tel);
        mTvFetchUserCard = (TextView) v.findViewById(R.id.tv_fetch_user_card);
        mTvOrderStatus = (TextView) v.findViewById(R.id.tv_order_status);
        mTvPayType = (TextView) v.findViewById(R.id.tv_pay_type);
        mTvFetchCode = (TextView) v.findViewById(R.id.tv_fetch_ticket_code);
        mBtnCancel = (Button) v.findViewById(R.id.btn_cancel_order);
        mBtnPay = (Button) v.findViewById(R.id.btn_pay);
        mBtnRefund = (Button) v.findViewById(R.id.btn_refund);
        mBtnRefundMoney = (Button) v.findViewById(R.id.btn_refund_money);
        // All four buttons report to this fragment's onClick, which dispatches on the view id.
        mBtnCancel.setOnClickListener(this);
        mBtnPay.setOnClickListener(this);
        mBtnRefund.setOnClickListener(this);
        mBtnRefundMoney.setOnClickListener(this);
        mLinePayType = v.findViewById(R.id.view_line_pay_type);
        mLineFetchTicketCode = v.findViewById(R.id.view_line_fetch_ticket_code);
        mLineFullTicket = v.findViewById(R.id.view_line_full_tikcet_num);
        mLineHalfTicket = v.findViewById(R.id.view_line_half_tikcet_num);
        mLineFreeTicket = v.findViewById(R.id.view_line_free_ticket_num);

        mLayoutPayType = v.findViewById(R.id.layout_pay_type);
        mLayoutFetchTicketCode = v.findViewById(R.id.layout_fetch_ticket_code);
        mLayoutFullTicket = v.findViewById(R.id.layout_full_tikcet_num);
        mLayoutHalfTicket = v.findViewById(R.id.layout_half_tikcet_num);
        mLayoutFreeTicket = v.findViewById(R.id.layout_free_ticket_num);
        mLayoutTimeout = v.findViewById(R.id.layout_timeout);

        mLayoutBottom = v.findViewById(R.id.layout_bottom);
        mScrollView = v.findViewById(R.id.scrollview);


        // Labels are indexed by orderStatus - 1, so status 1 reads element 0. The bounds check in
        // loadData keeps the index in range.
        mOrderStatus = getResources().getStringArray(R.array.order_status);
        // Defaults to 0 when the argument is absent, so only an explicit FROM_PAY_RESULT (1) makes
        // back navigation go home.
        int from = mUICallback.getFragmentArg(KEY_FROM, 0);
        if (from == FROM_PAY_RESULT) {
            // Read by onBack and by the layout_left case in onClick to pick onBackHome over
            // finishFragment.
            mIsFromPayResult = true;
            initLeftHome(v);
        }
        mTicketManager = new TicketManager();
        // The passed order only supplies the id for the first request. loadData then replaces
        // mOrderInfo with the server's result.
        mOrderInfo = (ResultOrderInfoBean) mUICallback.getFragmentArg(KEY_TICKET_ORDER_DETAIL);
        // With no order, onResume never calls loadData, so no request is made and the page stays
        // on the failure set here.
        if (mOrderInfo == null) {
            loadDataFailed(R.string.failed_load_order_info);
        }
        initLoading(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so coming back from a fragment pushed by
        // onClick refetches the order and redraws the status-dependent buttons.
        if (mOrderInfo != null) {
            //加载订单详情数据
            loadData();
        }
    }

    /**
     * 加载订单详情数据
     */
    private void loadData() {
        // Content stays hidden until the response arrives, so half-filled or stale fields are
        // never on screen.
        showProgress();
        mLayoutBottom.setVisibility(View.INVISIBLE);
        mScrollView.setVisibility(View.INVISIBLE);
        // mOrderInfo.id is read when the request is built. The callback then overwrites
        // mOrderInfo, and later clicks use the refreshed object.
        mTicketManager.getOrderInfo(new HandleDataAbsListener<ResultTemplate<ResultOrderInfoBean>>() {
            @Override
            public void onHandleFinish(ResultTemplate<ResultOrderInfoBean> template) {
                super.onHandleFinish(template);
                // While paused, the whole result is dropped, including hideProgress. The next
                // onResume calls loadData again and redraws the page.
                if (!mIsPause) {
                    hideProgress();
                    // Three outcomes are possible here. Success with a result fills the page,
                    // success with a null result goes to loadDataFailed, and failure reports the
                    // error and closes the fragment.
                    if (template.isSuccess) {
                        mOrderInfo = template.result;
                        if (mOrderInfo != null) {
                            // Each branch sets every action button and the pay-type, fetch-code
                            // and timeout rows explicitly. Views keep their old visibility across
                            // reloads. For example, after a cancel from status 1 succeeds, the
                            // branch for the new status must hide the pay and cancel buttons.
                            if (mOrderInfo.orderStatus == 1) {//待付款
                                mBtnPay.setVisibility(View.VISIBLE);
                                mBtnCancel.setVisibility(View.VISIBLE);
                                mBtnRefund.setVisibility(View.GONE);
                                mBtnRefundMoney.setVisibility(View.GONE);

                                mLinePayType.setVisibility(View.GONE);
                                mLineFetchTicketCode.setVisibility(View.GONE);

                                mLayoutPayType.setVisibility(View.GONE);
                                mLayoutFetchTicketCode.setVisibility(View.GONE);
                                mLayoutTimeout.setVisibility(View.GONE);
                            } else if (mOrderInfo.orderStatus == 3) {
                                mBtnPay.setVisibility(View.GONE);
                                mBtnCancel.setVisibility(View.GONE);
                                // For status 3 the timeout layout shows only when refunding is
                                // not allowed, so it is exactly the opposite of the refund button.
                                if (mOrderInfo.ableRefound) {//可以退票
                                    mLayoutTimeout.setVisibility(View.GONE);
                                    mBtnRefund.setVisibility(View.VISIBLE);
                                } else {//不可退票
                                    mLayoutTimeout.setVisibility(View.VISIBLE);
                                    mBtnRefund.setVisibility(View.GONE);
                                }
                                mBtnRefundMoney.setVisibility(View.GONE);

                                mLinePayType.setVisibility(View.VISIBLE);
                                mLineFetchTicketCode.setVisibility(View.VISIBLE);

                                mLayoutPayType.setVisibility(View.VISIBLE);
                                mLayoutFetchTicketCode.setVisibility(View.VISIBLE);

                                try {
                                    // payType is a numeric string used as an index into the
                                    // pay_type array, so "2" selects element 2. A non-numeric or
                                    // out-of-range value is caught and logged, and mTvPayType
                                    // keeps its previous text.
                                    String[] payTypeArr = getResources().getStringArray(R.array.pay_type);
                                    mTvPayType.setText(payTypeArr[Integer.parseInt(mOrderInfo.payType)]);
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            } else if (mOrderInfo.orderStatus == 4) {//待退款
                                mBtnPay.setVisibility(View.GONE);
                                mBtnCancel.setVisibility(View.GONE);
                                mBtnRefund.setVisibility(View.GONE);
                                mBtnRefundMoney.setVisibility(View.VISIBLE);

                                mLinePayType.setVisibility(View.GONE);
                                mLineFetchTicketCode.setVisibility(View.GONE);

                                mLayoutPayType.setVisibility(View.GONE);
                                mLayoutFetchTicketCode.setVisibility(View.GONE);
                                mLayoutTimeout.setVisibility(View.GONE);
                            } else if (mOrderInfo.orderStatus == 8) {
                                mBtnPay.setVisibility(View.GONE);
                                mBtnCancel.setVisibility(View.GONE);
                                mBtnRefund.setVisibility(View.GONE);
                                mBtnRefundMoney.setVisibility(View.GONE);

                                mLinePayType.setVisibility(View.VISIBLE);
                                mLineFetchTicketCode.setVisibility(View.VISIBLE);

                                mLayoutPayType.setVisibility(View.VISIBLE);
                                mLayoutFetchTicketCode.setVisibility(View.VISIBLE);
                                mLayoutTimeout.setVisibility(View.GONE);
                            } else {
                                mBtnPay.setVisibility(View.GONE);
                                mBtnCancel.setVisibility(View.GONE);
                                mBtnRefund.setVisibility(View.GONE);
                                mBtnRefundMoney.setVisibility(View.GONE);

                                mLinePayType.setVisibility(View.GONE);
                                mLineFetchTicketCode.setVisibility(View.GONE);

                                mLayoutPayType.setVisibility(View.GONE);
                                mLayoutFetchTicketCode.setVisibility(View.GONE);
                                mLayoutTimeout.setVisibility(View.GONE);
                            }
                            // These fields are filled after the visibility choice, the same way
                            // for every status.
                            mTvOrderNum.setText(mOrderInfo.orderNo);
                            mTvSubmitOrderTime.setText(mOrderInfo.orderTime);
                            mTvFareTotal.setText(getString(R.string.price, mOrderInfo.totalPrice));
                            if (!TextUtils.isEmpty(mOrderInfo.runLine)) {
                                // runLine is expected as "origin,destination". For example, "A,B"
                                // fills the route from both parts, while a value that splits into
                                // one or three parts leaves the route text unchanged.
                                String[] arr = mOrderInfo.runLine.split(",");
                                if (arr != null && arr.length == 2) {
                                    mTvBusRoute.setText(getActivity().getString(R.string.bus_route_origin_dest, arr[0], arr[1]));
                                }
                            }
                            mTvBusRunType.setText(mOrderInfo.runType);
                            // runType is compared with two fixed labels to choose between two
                            // time-label strings. Any other value keeps whatever label is already
                            // set, while startDateTime is shown either way.
                            if ("流水班".equals(mOrderInfo.runType)) {
                                mTvDepartTimeLabel.setText(R.string.bus_depart_time_label2);
                            } else if ("固定班".equals(mOrderInfo.runType)) {
                                mTvDepartTimeLabel.setText(R.string.bus_depart_time_label1);
                            }
                            mTvDepartTime.setText(mOrderInfo.startDateTime);//发车时间或者到站时间
                            // Each count row is hidden when its count is empty or "0". For
                            // example, halfTicket "0" hides the half-price row and its divider.
                            // The free count is formatted with R.string.people rather than
                            // R.string.ticket_num.
                            if (TextUtils.isEmpty(mOrderInfo.fullTicket) || "0".equals(mOrderInfo.fullTicket)) {
                                mLineFullTicket.setVisibility(View.GONE);
                                mLayoutFullTicket.setVisibility(View.GONE);
                            } else {
                                mTvFullTicket.setText(getString(R.string.ticket_num, mOrderInfo.fullTicket));
                                mLineFullTicket.setVisibility(View.VISIBLE);
                                mLayoutFullTicket.setVisibility(View.VISIBLE);
                            }

                            if (TextUtils.isEmpty(mOrderInfo.halfTicket) || "0".equals(mOrderInfo.halfTicket)) {
                                mLineHalfTicket.setVisibility(View.GONE);
                                mLayoutHalfTicket.setVisibility(View.GONE);
                            } else {
                                mTvHalfTicket.setText(getString(R.string.ticket_num, mOrderInfo.halfTicket));
                                mLineHalfTicket.setVisibility(View.VISIBLE);
                                mLayoutHalfTicket.setVisibility(View.VISIBLE);
                            }

                            if (TextUtils.isEmpty(mOrderInfo.freeTicket) || "0".equals(mOrderInfo.freeTicket)) {
                                mLineFreeTicket.setVisibility(View.GONE);
                                mLayoutFreeTicket.setVisibility(View.GONE);
                            } else {
                                mTvFreeTicket.setText(getString(R.string.people, mOrderInfo.freeTicket));
                                mLineFreeTicket.setVisibility(View.VISIBLE);
                                mLayoutFreeTicket.setVisibility(View.VISIBLE);
                            }
                            mTvFetchUserName.setText(mOrderInfo.fetchTicketUserName);
                            mTvFetchUserTel.setText(mOrderInfo.fetchTicketUserPhone);
                            mTvFetchUserCard.setText(mOrderInfo.fetchTicketUserIdcard);
                            mTvFetchCode.setText(mOrderInfo.fetchTicketPassword);
                            // Guards the orderStatus - 1 index. With n labels, statuses 1 through
                            // n are shown. A status of 0, below 0 or above n leaves the status
                            // text unchanged.
                            if (mOrderInfo.orderStatus > 0 && mOrderInfo.orderStatus <= mOrderStatus.length) {
                                mTvOrderStatus.setText(mOrderStatus[mOrderInfo.orderStatus - 1]);
                            }
                            // Revealed last, so the user sees the page only once it is fully
                            // populated.
                            mLayoutBottom.setVisibility(View.VISIBLE);
                            mScrollView.setVisibility(View.VISIBLE);
                        } else {
                            loadDataFailed(R.string.failed_load_order_info);
                        }
                    } else {
                        // Unlike a null result, a server failure reports the error and then leaves
                        // this screen.
                        onCommonError(template);
                        mUICallback.finishFragment();
                    }
                }
            }
        }, mOrderInfo.id);
    }

    /**
     * 显示取消订单dialog
     */
    private void showCancelDialog() {
        // The dialog is built once and reused. Its clicks go to this fragment's listener, and the
        // btn_ok and btn_cancel cases in onClick handle them.
        if (mCancelDialog == null) {
            mCancelDialog = new CommonDialog(getActivity());
            mCancelDialog.setTitle(R.string.friendly_tip);
            mCancelDialog.setContent(R.string.cancel_order_confirm);
            mCancelDialog.setBtnOkLabel(R.string.is);
            mCancelDialog.setBtnCancelLabel(R.string.isnot);
            mCancelDialog.setOnDialogClickListener(this);
        }
        mCancelDialog.show();
    }

    /**
     * 取消订单接口
     */
    private void cancelOrder() {
        showProgress();
        // Sends the whole order object. On success, loadData refetches it, so the branch logic
        // redraws buttons for the new status. On failure, a cancel-specific error message is used.
        mTicketManager.cancelTicketOrder(mOrderInfo, new HandleDataAbsListener<ResultTemplate>() {
            @Override
            public void onHandleFinish(ResultTemplate template) {
                super.onHandleFinish(template);
                hideProgress();
                if (template.isSuccess) {
                    //更新当前界面
                    loadData();
                } else {
                    onCommonError(template, R.string.failed_cancel_order);
                }
            }
        });
    }

    /**
     * Same source check as the layout_left case in onClick, so the system back key and the title
     * button behave alike.
     */
    @Override
    public void onBack() {
        //判断来源
        if (mIsFromPayResult) {
            onBackHome();
        } else {
            mUICallback.finishFragment();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every case except layout_left runs only when ableOperate returns true.
            case R.id.btn_ok: {
                if (ableOperate()) {
                    //确认取消订单
                    cancelOrder();
                    // The cancel request is already running, so hiding the dialog afterwards does
                    // not affect it.
                    mCancelDialog.hide();
                }
            }
            break;
            case R.id.btn_cancel: {
                if (ableOperate()) {
                    //关闭取消订单对话框
                    mCancelDialog.hide();
                }
            }
            break;
            case R.id.btn_cancel_order: {
                if (ableOperate()) {
                    showCancelDialog();
                }
            }
            break;
            case R.id.btn_pay: {
                if (ableOperate()) {
                    //去付款
                    mUICallback.addFragmentArg("TicketPayFragment_order_to_pay", mOrderInfo.id);
                    mUICallback.addFragmentArg("TicketPayFragment_KEY_ORDER_FROM_ORDER_LIST", true);
                    mUICallback.contentChange(new TicketPayFragment(), true);
                }
            }
            break;
            case R.id.btn_refund: {
                if (ableOperate()) {
                    //跳转退票页面
                    mUICallback.addFragmentArg("TicketRefundFragment_order_to_pay", mOrderInfo);
                    mUICallback.contentChange(new TicketRefundFragment(), true);
                }
            }
            break;
            case R.id.btn_refund_money: {
                if (ableOperate()) {
                    showProgress();//更新订单状态
                    // Asks for status 5 on this order number. Only a successful reply, received
                    // while not paused, opens the refund-handling fragment.
                    mTicketManager.updateOrderStatus(new HandleDataAbsListener<ResultTemplate>() {
                        @Override
                        public void onHandleFinish(ResultTemplate template) {
                            super.onHandleFinish(template);
                            if (!mIsPause) {
                                hideProgress();
                                // A failure stops here; only success opens TicketRefundHandlingFragment.
                                if (!template.isSuccess) {
                                    onCommonError(template);
                                } else {
                                    mUICallback.contentChange(new TicketRefundHandlingFragment(), true);
                                }
                            }
                        }
                    }, mOrderInfo.orderNo, 5);

                }
            }
            break;
            // This handles the title's left button with the same source check as onBack.
            case R.id.layout_left: {
                // Mirrors onBack, so the title's left button also goes home when the page was
                // opened from the pay result.
                if (mIsFromPayResult) {
                    onBackHome();
                } else {
                    mUICallback.finishFragment();
                }
            }
            break;
        }
    }
}
