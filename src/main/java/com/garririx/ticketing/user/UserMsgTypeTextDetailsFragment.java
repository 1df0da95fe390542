/*
 * Shows a text message: its title, its update time and its content put into an HTML template shown
 * in a WebView. The message comes from the fragment arguments under KEY_USER_MESSAGE, read in each
 * onResume, and a missing message sends the user back.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.UserMessage;

/**
 * 站内信详细信息
 */
public class UserMsgTypeTextDetailsFragment extends BaseFragment{
    public static final String KEY_USER_MESSAGE = "UserMsgTypeTextDetailsFragment_user_message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_msg_type_text_details, null);
        initLeftButton(view);
        initTitle(view, R.string.user_msg_details);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_left:
                onBack();
                break;
        }
    }

    private void loadData() {
        UserMessage msg = (UserMessage) mUICallback.getFragmentArg(KEY_USER_MESSAGE);
        if (msg == null) {
            onBack();
        } else {
            TextView tvTitle = (TextView)getView().findViewById(R.id.tv_msg_title);
            TextView tvTime = (TextView)getView().findViewById(R.id.tv_msg_time);
            WebView webView = (WebView) getView().findViewById(R.id.webView);

            tvTitle.setText(msg.title);
            if (!TextUtils.isEmpty(msg.updateTime)) {
                // The last three characters of the time are dropped: a 19-character value keeps
                // its first 16.
                tvTime.setText(msg.updateTime.substring(0, msg.updateTime.length() - 3));
            }
            // The content is formatted into the user_msg_detail_html string resource, so the
            // template decides how it is wrapped.
            String html = getString(R.string.user_msg_detail_html, msg.content);
            // A null base URL and an explicit text/html, utf-8 type make the WebView treat the
            // string as page data.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
}
