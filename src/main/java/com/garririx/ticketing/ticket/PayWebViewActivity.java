/*
 * Shows the payment page for an order in a WebView and starts ticket sale once payment is seen to
 * succeed. The order comes in under KEY_PAY_ORDER, and its status is fetched again before the pay
 * URL is loaded. MyWebViewClient watches the pages the WebView navigates to. The first URL
 * containing result=success calls sellTicket, which opens TicketPayResultActivity with the order
 * and the sale outcome and then finishes. mIsSellTicket makes sure the sale is requested at most
 * once per activity instance.
 */
package com.garririx.ticketing.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.BaseActivity;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.manager.TicketManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;

import org.apache.log4j.Logger;

public class PayWebViewActivity extends BaseActivity {
    /**
     * The same two keys carry the order and the boolean sale outcome to TicketPayResultActivity.
     */
    public static final String KEY_PAY_ORDER = "PayWebViewActivity_order";
    public static final String KEY_PAY_RESULT = "PayWebViewActivity_result";
    private ResultOrderInfoBean mOrderInfo;

    private TicketManager mTicketManager;
    private WebView mWebView;
    private final Logger logger = Logger.getLogger(PayWebViewActivity.class);
    /**
     * Set to true just before the first sellTicket call and never reset.
     */
    private boolean mIsSellTicket = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_web_view);
        initLeftButton();
        initTitle(R.string.order_pay);
        initLeftHome();
        initLoading(this);

        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setSavePassword(false);
        webSetting.setAppCacheMaxSize(1024 * 1024 * 5);
        webSetting.setPluginsEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setBuiltInZoomControls(false);
        // LOAD_NO_CACHE makes every page load go to the network instead of the cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new MyWebViewClient(mWebView));
        mTicketManager = new TicketManager();
        mOrderInfo = (ResultOrderInfoBean) getIntent().getSerializableExtra(KEY_PAY_ORDER);
        // Without an order extra nothing is fetched and the WebView stays blank.
        if (mOrderInfo != null) {
            loadData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any progress still showing before the WebView is stopped and destroyed.
        hideProgress();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearFormData();
            mWebView.destroy();
        }
    }

    private void loadData() {
        showProgress();
        mTicketManager.getOrderInfo(new HandleDataAbsListener<ResultTemplate<ResultOrderInfoBean>>() {
            @Override
            public void onHandleFinish(ResultTemplate<ResultOrderInfoBean> resultTemplate) {
                try {
                    if (resultTemplate.isSuccess && resultTemplate.result != null) {
                        // Only orderStatus 1 loads the payment page; any other status shows the
                        // order_unable_pay toast. In that branch the progress stays up until the
                        // WebView client hides it on an intercepted navigation.
                        if (resultTemplate.result.orderStatus == 1) {
                            // The URL is the base pay URL from AccessInfo with the order id and a
                            // fixed u parameter appended.
                            String url = AccessInfo.getInstance().getPayUrl() + mOrderInfo.id + "&u=PAY_USER_ID";
                            mWebView.loadUrl(url);
                        } else {
                            hideProgress();
                            UIUtils.showToast(PayWebViewActivity.this, R.string.order_unable_pay);
                        }
                    } else {
                        hideProgress();
                        UIUtils.showToast(PayWebViewActivity.this, R.string.failed_load_order_info);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    hideProgress();
                    UIUtils.showToast(PayWebViewActivity.this, R.string.failed_load_order_info);
                }
            }
        }, mOrderInfo.id);
    }

    private void sellTicket() {
        showProgress();
        // The result screen opens whatever the sale outcome, with isSuccess passed along. finish
        // removes the pay page, so Back does not return to it.
        mTicketManager.sellTicket(mOrderInfo, new HandleDataAbsListener<ResultTemplate>() {
            @Override
            public void onHandleFinish(ResultTemplate resultTemplate) {
                hideProgress();
                Intent intent = new Intent(PayWebViewActivity.this, TicketPayResultActivity.class);
                intent.putExtra(KEY_PAY_ORDER, mOrderInfo);
                intent.putExtra(KEY_PAY_RESULT, resultTemplate.isSuccess);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The left button goes home through onBackHome instead of just closing this screen.
            case R.id.layout_left:
                onBackHome();
                break;
        }
    }

    class MyWebViewClient extends WebViewClient {
        WebView webView;

        public MyWebViewClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.debug(url);
            hideProgress();
            // The check is a plain substring match anywhere in the URL. Returning false leaves the
            // navigation itself to the WebView.
            if (!TextUtils.isEmpty(url) && url.contains("result=success")) {
                if (!mIsSellTicket) {
                    mIsSellTicket = true;
                    sellTicket();
                    if (mWebView != null) {
                        mWebView.stopLoading();
                    }
                }
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
