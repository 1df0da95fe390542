/*
 * Shows a message whose content is a URL by loading it into a WebView. The message is read in
 * every onResume from the fragment arguments stored under KEY_USER_MESSAGE, and the screen goes
 * back when none is present.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.domain.model.UserMessage;

public class UserMsgTypeHtmlDetailsFragment extends BaseFragment{
    public static final String KEY_USER_MESSAGE = "UserMsgTypeHtmlDetailsFragment_user_message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_msg_type_html_details, null);
        initLeftButton(view);
        initTitle(view, R.string.user_msg_details);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData(){
        // Read in onResume rather than onCreateView, so the page reloads each time the fragment
        // resumes; getView is only valid once the view exists.
        UserMessage item = (UserMessage)mUICallback.getFragmentArg(KEY_USER_MESSAGE);
        if(item == null){
            onBack();
        }else{
            WebView webView = (WebView)getView().findViewById(R.id.webView);
            // The message content is passed to loadUrl as a URL, not rendered as HTML.
            webView.loadUrl(item.content);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.layout_left:
                onBack();
                break;
        }
    }
}
