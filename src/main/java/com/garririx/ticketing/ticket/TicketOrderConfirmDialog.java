/*
 * Wraps a styled Dialog that shows an order summary: route, departure time and its label, run
 * type, ticket count, total fare, and the passenger's name, phone and card. The constructor
 * inflates the layout and caches its text views. setData can then be called before or between show
 * and hide, and each call overwrites the shown fields. One caller-supplied listener serves both
 * buttons.
 */
package com.garririx.ticketing.ticket;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.Passenger;

/**
 * 订单确认对话框
 *
 */
public class TicketOrderConfirmDialog {
    protected Activity mActivity;
    private Dialog mDialog;

    private TextView mTvBusRoute;// 班车路线
    private TextView mTvDepartTime;// 班车时间
    private TextView mTvDepartTimeLabel;// 时间标签
    private TextView mTvRunType; // 班车类型
    private TextView mTvTicketNum;// 购票数量
    private TextView mTvFareTotal;// 订单总票价
    private TextView mTvTicketUserName;// 联系人
    private TextView mTvTicketUserTel;// 联系人电话
    private TextView mTvUserCard;// 乘客证件

    /**
     * When listener is null, the modify and OK buttons get no click handler. When it is given, the
     * same listener serves both buttons, so it must tell them apart by view id.
     */
    public TicketOrderConfirmDialog(Activity activity, View.OnClickListener listener) {
        super();
        mActivity = activity;
        mDialog = new Dialog(mActivity, R.style.dialog);

        View contentView = mActivity.getLayoutInflater().inflate(
                R.layout.dialog_order_confirm, null);

        mTvBusRoute = (TextView) contentView.findViewById(R.id.tv_bus_route);
        mTvDepartTime = (TextView) contentView.findViewById(R.id.tv_depart_time);
        mTvDepartTimeLabel = (TextView) contentView.findViewById(R.id.tv_depart_time_label);
        mTvRunType = (TextView) contentView.findViewById(R.id.tv_run_type);
        mTvTicketNum = (TextView) contentView.findViewById(R.id.tv_ticket_num);
        mTvFareTotal = (TextView) contentView.findViewById(R.id.tv_fare_total);
        mTvTicketUserName = (TextView) contentView.findViewById(R.id.tv_ticket_user_name);
        mTvTicketUserTel = (TextView) contentView.findViewById(R.id.tv_ticket_user_tel);
        mTvUserCard = (TextView) contentView.findViewById(R.id.tv_ticket_user_card);

        mDialog.setContentView(contentView);

        if (listener != null) {
            Button btnModify = (Button) contentView.findViewById(R.id.btn_modify);
            Button btnOK = (Button) contentView.findViewById(R.id.btn_ok);
            btnModify.setOnClickListener(listener);
            btnOK.setOnClickListener(listener);
        }
    }

    /**
     * info and user are dereferenced directly, so both must be non-null.
     */
    public void setData(BusRunInfo info, int ticketNum, double fare, Passenger user) {
        mTvBusRoute.setText(mActivity.getString(R.string.bus_route_origin_dest,
                info.startStationName, info.endStationName));
        mTvDepartTime.setText(info.startDate);
        // The time label changes only for the two run-type constants. Any other value leaves the
        // label set earlier, either from the layout or from a previous call.
        if ("\u6d41\u6c34\u73ed".equals(info.runType)) {
            mTvDepartTimeLabel.setText(R.string.bus_depart_time_label2);
        } else if ("\u56fa\u5b9a\u73ed".equals(info.runType)) {
            mTvDepartTimeLabel.setText(R.string.bus_depart_time_label1);
        }
        mTvRunType.setText(info.runType);
        mTvTicketNum.setText(mActivity.getString(R.string.ticket_num, ticketNum));
        // fare goes straight into the price format resource; it is not computed from ticketNum
        // here.
        mTvFareTotal.setText(mActivity.getString(R.string.price, fare));

        mTvTicketUserName.setText(user.name);
        mTvTicketUserTel.setText(user.linkePhone);
        mTvUserCard.setText(user.card);
    }

    /**
     * The isShowing guards make repeated show or hide calls no-ops.
     */
    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hide() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
