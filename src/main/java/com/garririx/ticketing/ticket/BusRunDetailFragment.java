/*
 * Shows the details of one bus run and starts a purchase. The run passed in as a fragment argument
 * is fetched again from the ticket manager on every resume. Content stays hidden behind a progress
 * indicator until the answer arrives; then the fields are filled, or the screen closes on error.
 * The buy button opens the order screen for a signed-in user and the login screen otherwise, in
 * both cases through the shared UI callback.
 */
package com.garririx.ticketing.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.user.LoginFragment;

public class BusRunDetailFragment extends BaseFragment {
    private TextView mTvDepartDate;
    private TextView mTvOrigin;
    private TextView mTvDest;
    private TextView mTvEndTime;
    private TextView mTvRunType;
    private TextView mTvBusType;
    private TextView mTvFareType;
    private TextView mTvFare;
    private TextView mTvLeftSeats;
    private TicketManager mTicketManager;
    private BusRunInfo mRunInfo;
    private View mLayoutBottom;
    private View mLayoutContent;

    /**
     * The caller must store the BusRunInfo under this key before this fragment is created; without
     * it the screen stays blank.
     */
    public static final String KEY_BUS_RUN_INFO = "BusRunDetailFragment_bus_run_info";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bus_run_details,container,false);
        initLeftButton(v);
        initTitle(v, R.string.bus_run_detail);
        initLoading(v);
        mTvDepartDate = (TextView) v.findViewById(R.id.tv_bus_depart_date);
        mTvOrigin = (TextView) v.findViewById(R.id.tv_origin);
        mTvDest = (TextView) v.findViewById(R.id.tv_dest);
        mTvEndTime = (TextView) v.findViewById(R.id.tv_end_time);
        mTvRunType = (TextView) v.findViewById(R.id.tv_run_type);
        mTvBusType = (TextView) v.findViewById(R.id.tv_bus_type);
        mTvFareType = (TextView) v.findViewById(R.id.tv_fare_type);
        mTvFare = (TextView) v.findViewById(R.id.tv_fare);
        mTvLeftSeats = (TextView) v.findViewById(R.id.tv_left_seats);
        Button btnBuy = (Button)v.findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(this);
        mLayoutBottom = v.findViewById(R.id.layout_bottom);
        mLayoutContent = v.findViewById(R.id.layout_content);
        // A bundled HTML page is shown in single-column layout so that it wraps to the width of
        // the view.
        WebView webView = (WebView)v.findViewById(R.id.webView);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl("file:///android_asset/html/ticketremind.html");


        mTicketManager = new TicketManager();
        // This field is read once here. loadData later replaces it with the fetched detail, so
        // each later resume sends the latest copy in its request.
        mRunInfo = (BusRunInfo) mUICallback.getFragmentArg(KEY_BUS_RUN_INFO);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, so coming back from a pushed screen fetches the run again.
        loadData();
    }

    private void loadData() {
        // Content is hidden first. With a null run info nothing is requested and the content stays
        // hidden.
        setContentVisibility(View.INVISIBLE);
        if(mRunInfo != null){
            showProgress();
            mTicketManager.getRunInfoDetail(mRunInfo,new HandleDataAbsListener<ResultTemplate<BusRunInfo>>(){
                @Override
                public void onHandleFinish(ResultTemplate<BusRunInfo> template) {
                    super.onHandleFinish(template);
                    // A result that arrives after the fragment paused is dropped without touching
                    // any views. The progress indicator is left as it is, and the next resume
                    // loads again.
                    if (BusRunDetailFragment.this.mIsPause)
                        return;
                    hideProgress();
                    if (template.isSuccess) {
                        mRunInfo = template.result;
                        if (mRunInfo != null) {
                            // The server date is parsed as yyyy-MM-dd and formatted again with the
                            // weekday name added at the end, so the same date gains a trailing day
                            // such as Monday.
                            String departDateStr = DateUtils.dateToStr(
                                    DateUtils.strToDate(mRunInfo.startDate, "yyyy-MM-dd"),
                                    "yyyy-MM-dd EEEE");
                            mTvDepartDate.setText(getActivity().getString(R.string.bus_depart_date, departDateStr));
                            mTvOrigin.setText(mRunInfo.startStationName);
                            mTvDest.setText(mRunInfo.targetStationName);
                            // runType is compared with two fixed strings. The first shows
                            // actualStarTime with the end-time label, the second with the
                            // departure-time label. Any other value leaves the earlier text in
                            // mTvEndTime.
                            if ("\u6d41\u6c34\u73ed".equals(mRunInfo.runType)) {
                                mTvEndTime.setText(getActivity().getString(R.string.bus_end_time_label, mRunInfo.actualStarTime));
                            } else if ("\u56fa\u5b9a\u73ed".equals(mRunInfo.runType)) {
                                mTvEndTime.setText(getActivity().getString(R.string.bus_depart_time_label, mRunInfo.actualStarTime));
                            }
                            mTvRunType.setText(mRunInfo.runType);
                            mTvBusType.setText(mRunInfo.carType);
                            mTvFareType.setText(mRunInfo.fareType);
                            mTvFare.setText(getActivity().getString(R.string.price, mRunInfo.fullFare));
                            mTvLeftSeats.setText(getActivity().getString(R.string.ticket_num, mRunInfo.seatsLeft));
                            setContentVisibility(View.VISIBLE);
                        } else {
                            UIUtils.showToast(getActivity(), R.string.load_data_failed);
                            mUICallback.finishFragment();
                        }

                    } else {
                        // Server or network errors go to the shared handler and the screen closes,
                        // so the blank form is never shown.
                        onCommonError(template);
                        mUICallback.finishFragment();
                    }
                }
            });
        }
    }

    private void setContentVisibility(int visibility) {
        mLayoutBottom.setVisibility(visibility);
        mLayoutContent.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_buy:
                // Nothing happens unless ableOperate() allows it.
                if(ableOperate()){
                    if(AccessInfo.getInstance().getUser() != null){
                        mUICallback.addFragmentArg("TicketOrderFragment_bus_run_info",mRunInfo);
                        mUICallback.contentChange(new TicketOrderFragment(),true);
                    }else{
                        // With no signed-in user, the login screen opens with a flag that marks
                        // this screen as where it came from. The run info is not passed along on
                        // this path.
                        mUICallback.addFragmentArg("from_busrun_detail_fragment",true);
                        mUICallback.contentChange(new LoginFragment(),true);
                    }

                }
                break;
            case R.id.layout_left:
                mUICallback.finishFragment();
                break;
        }
    }
}
