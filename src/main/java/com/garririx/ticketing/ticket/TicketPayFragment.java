/*
 * Shows an order awaiting payment, reloading its details by order id on every resume and starting
 * the Alipay payment flow. For an order with status 1 it takes creation time plus 15 minutes as
 * the expiry and counts down the seconds left, measured against the server time, on a Timer
 * thread. Each tick is posted to a Handler that updates the label on the thread that built the
 * fragment. When the count runs out the order is cancelled and the app restarts at MainActivity
 * with every other activity closed. onPause stops the timer, so a countdown only runs while the
 * screen is in front.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garririx.ticketing.MainActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.application.ActivitysManager;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.domain.model.OrderInfo;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 订单结算Fragment
 */
public class TicketPayFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
	private final Logger logger = Logger.getLogger(TicketPayFragment.class);
	public static final String KEY_PAY_FROM_ALIPAY_WEB = "TicketPayFragment_KEY_PAY_FROM_ALIPAY_WEB";
	public static final String KEY_ORDER_TO_PAY = "TicketPayFragment_order_to_pay";
	public static final String KEY_ORDER_FROM_ORDER_LIST = "TicketPayFragment_KEY_ORDER_FROM_ORDER_LIST";
	/**
	 * Message codes sent from the timer task to mHandler: one per tick, one when time is up.
	 */
	public static final int FLAG_COUNTING = 1001;
	public static final int FLAG_COUNT_FINISH = 1002;
	
	private TicketManager mTicketManager;
	
	private CommonDialog mBackDialog;
	
	private TextView mTvOrderNum;
	private TextView mTvSubmitOrderTime;
	private TextView mTvBusRoute;
	private TextView mTvTicketNum;
	private TextView mTvFareTotal;
	private TextView mTvTimeCount;
	private View mLayoutBottom;
	
	/**
	 * Alipay is both the default and the only type that onCheckedChanged and pay() handle.
	 */
	private int mPayType = OrderInfo.PayType.ALIPAY;
	private String mOrderId = "";
	private ResultOrderInfoBean mResultOrderInfo;
	private boolean mIsFromOrderList;
	/**
	 * Seconds until expiry; decremented on the timer thread and read by mHandler to format the
	 * label.
	 */
	private int mDiffSeconds;
	
	private Date mOrderExpireDate;
	
	private Timer mTimer;
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_COUNTING:
				if (mIsPause) {
					break;
				}

				// For example, 125 seconds left shows as 2 minutes and 5 seconds, coloured red
				// through the HTML font tag.
				int minutes = mDiffSeconds / 60;
				int seconds = mDiffSeconds % 60;  
				String timeCountValue = "<font color='red'>" + getString(R.string.time_count_value, minutes, seconds) + "</font>";
				String timeCountStr = getString(R.string.time_count, timeCountValue);
				mTvTimeCount.setText(Html.fromHtml(timeCountStr));
				break;
			case FLAG_COUNT_FINISH:
				if (mIsPause) {
					break;
				}
				
				// Expiry cancels the order on the server; only a successful cancel leaves the
				// screen, otherwise the error is shown and the user stays.
				mTicketManager.cancelTicketOrder(mResultOrderInfo, new HandleDataAbsListener<ResultTemplate>() {

					@Override
					public void onHandleFinish(ResultTemplate template) {
						if (mIsPause) {
							return;
						}
						
						if (template.isSuccess) {
							//关闭所有页面、再回到MainActivity
							ActivitysManager.getInstance().finishAllActivity();
			 				startActivity(new Intent(TicketPayFragment.this.getActivity(), MainActivity.class));
			 				TicketPayFragment.this.getActivity().finish();
						} else {
							onCommonError(template, R.string.failed_cancel_order);
						}
					}
					
				});
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket_pay, null);
		initLeftButton(v);
		initTitle(v, R.string.online_pay);
		initLoading(v);
		
		mTvOrderNum = (TextView) v.findViewById(R.id.tv_order_num);
		mTvSubmitOrderTime = (TextView) v.findViewById(R.id.tv_submit_order_time);
		mTvBusRoute = (TextView) v.findViewById(R.id.tv_bus_route);
		mTvTicketNum = (TextView) v.findViewById(R.id.tv_ticket_num);
		mTvFareTotal = (TextView) v.findViewById(R.id.tv_fare_total);
		mTvTimeCount = (TextView) v.findViewById(R.id.tv_time_count);
		mLayoutBottom = v.findViewById(R.id.layout_bottom);
		
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_pay_type);
		rg.setOnCheckedChangeListener(this);
		
		Button btnPay = (Button) v.findViewById(R.id.btn_pay);
		btnPay.setOnClickListener(this);
		
		mOrderId = (String)mUICallback.getFragmentArg(KEY_ORDER_TO_PAY);
		// Set when opened from the order list; it decides whether back closes directly or asks for
		// confirmation first.
		mIsFromOrderList = mUICallback.getFragmentArg(KEY_ORDER_FROM_ORDER_LIST, false);
		
		mTicketManager = new TicketManager();
		// A missing or empty order id is reported as a load failure.
		if (TextUtils.isEmpty(mOrderId)) {
			loadDataFailed(R.string.failed_load_order_info);
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cancelling here stops ticks while paused, and setting mTimer to null lets count() start
		// a fresh timer after the next load.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		// Dropping the dialog makes showBackDialog build a new one after resume.
		mBackDialog = null;
	}
	
	private void loadData() {
		// The pay bar stays hidden until an order has loaded.
		mLayoutBottom.setVisibility(View.INVISIBLE);
		
		showProgress();
		
		mTicketManager.getOrderInfo(new HandleDataAbsListener<ResultTemplate<ResultOrderInfoBean>>() {

			@Override
			public void onHandleFinish(ResultTemplate<ResultOrderInfoBean> template) {
				super.onHandleFinish(template);
				
				if (mIsPause) {
					return;
				}
				
				hideProgress();
				if (template.isSuccess) {
					mResultOrderInfo = template.result;
					if (mResultOrderInfo != null) {
						mLayoutBottom.setVisibility(View.VISIBLE);
						mTvOrderNum.setText(getString(R.string.order_num_label, mResultOrderInfo.orderNo));
						try {
							// ticketNum arrives as a string; if it does not parse, the error is
							// logged and the ticket count text is left as it was.
							int ticketNum = Integer.parseInt(mResultOrderInfo.ticketNum);
							mTvTicketNum.setText(getString(R.string.ticket_num, ticketNum));
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
						mTvSubmitOrderTime.setText(mResultOrderInfo.orderTime);
						
						if (!TextUtils.isEmpty(mResultOrderInfo.runLine)) {
							String[] arr = mResultOrderInfo.runLine.split(",");
							// runLine is read as origin and destination separated by a comma; any
							// other number of parts leaves the route text unchanged.
							if (arr != null && arr.length == 2) {
								mTvBusRoute.setText(getString(R.string.bus_route_origin_dest, arr[0], arr[1]));
							}
						}
						
						mTvFareTotal.setText(getString(R.string.price, mResultOrderInfo.totalPrice));
						
						//待支付订单在下单15分钟后过期
						if (mResultOrderInfo.orderStatus == 1) {
							Date orderTime = DateUtils.strToDate(mResultOrderInfo.createTime, "yyyy-MM-dd HH:mm:ss");
							mOrderExpireDate = DateUtils.getAfterMinutes(orderTime, 15);
							
							mDiffSeconds = DateUtils.getDiffSeccond(mOrderExpireDate, mResultOrderInfo.serverTime);
							
							// Only a non-negative difference starts the countdown; with 0 the
							// first tick already reaches the finish branch and cancels the order.
							if (mDiffSeconds >= 0) {
								count(mResultOrderInfo);
							}
						}
					} else {
						loadDataFailed(R.string.failed_load_order_info);	
					}
				} else {
					onCommonError(template);
					mUICallback.finishFragment();
				}
			}
			
		}, mOrderId);
	}
	
	private void count(ResultOrderInfoBean info) {
		// A running timer is kept, so repeated loads do not start a second countdown.
		if (mTimer == null) {
			mTimer = new Timer();
			// The task cancels through this local copy because onPause may already have set mTimer
			// to null.
			final Timer timer = mTimer;
			mTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Decrementing before the check means the first tick, which fires at once,
					// shows one second less than mDiffSeconds held.
					mDiffSeconds --;
					if (mIsPause || mDiffSeconds <= 0) {
						timer.cancel();
						
						// When paused the timer just stops without cancelling the order; the next
						// resume reloads the order and restarts the count.
						if (!mIsPause) {
							mHandler.sendEmptyMessage(FLAG_COUNT_FINISH);
							mTimer = null;
						}
					} else {
						mHandler.sendEmptyMessage(FLAG_COUNTING);
						
					}
					
				}
				
			}, 0, 1000);
		}
		
	}
	
	private void pay() {
		switch (mPayType) {
		case OrderInfo.PayType.ALIPAY:
			Intent intent = new Intent(getActivity(), PayWebViewActivity.class);
			// The order bean goes under the same extra name that TicketPayResultActivity reads,
			// and this activity finishes so the user does not come back to it.
			intent.putExtra("PayWebViewActivity_order", mResultOrderInfo);
			mUICallback.addFragmentArg(KEY_PAY_FROM_ALIPAY_WEB, true);
			getActivity().startActivity(intent);
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_alipay:
			mPayType = OrderInfo.PayType.ALIPAY;
			break;
		}
	}
	
	private void showBackDialog() {
		// The dialog is built once and reused until onPause discards it.
		if (mBackDialog == null) {
			mBackDialog = new CommonDialog(getActivity());
			final CommonDialog dialog = mBackDialog;
			mBackDialog.setContent(R.string.content_confirm_order_back);
			mBackDialog.setBtnOkLabel(R.string.is);
			mBackDialog.setBtnCancelLabel(R.string.isnot);
			mBackDialog.setOnDialogClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btn_ok:
						dialog.hide();
						
						// Confirming closes this fragment; cancelling only hides the dialog.
						mUICallback.finishFragment();
						break;

					case R.id.btn_cancel:
						dialog.hide();
						break;
					}
				}
				
			});
		}
		
		mBackDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//点击返回
		case R.id.layout_left:
			// When opened from the order list, back closes at once; otherwise the user must
			// confirm leaving the order.
			if (mIsFromOrderList) {
				mUICallback.finishFragment();
			} else {
				showBackDialog();
			}
			break;
		//确认支付
		case R.id.btn_pay:
			pay();
			break;
		}
	}

	@Override
	public void onBack() {
		// Hardware back follows the same rule as the left button.
		if (mIsFromOrderList) {
			mUICallback.finishFragment();
		} else {
			showBackDialog();
		}
	}
}
