/*
 * Base for fragments that show a static HTML document under a title bar. A subclass passes a title
 * resource and a URL to the constructor. onCreateView inflates the shared layout, sets the title
 * and loads the URL into its WebView, and the title-bar back button calls onBack.
 */
package com.garririx.ticketing.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garririx.ticketing.R;

/**
 * 说明文档页（各类协议、须知、公司简介）的公共基类：标题栏加一个WebView，
 * 显示assets下的html文档。子类只需在无参构造中给出标题和文档地址。
 */
public abstract class WebDocumentFragment extends BaseFragment {

	/** 标题资源id */
	private final int mTitleResId;
	/** 文档地址，如 file:///android_asset/html/xxx.html */
	private final String mUrl;

	protected WebDocumentFragment(int titleResId, String url) {
		mTitleResId = titleResId;
		mUrl = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_regist_agreement, null);
		initLeftButton(v);
		initTitle(v, mTitleResId);

		WebView webView = (WebView) v.findViewById(R.id.webView);
		// The encoding is set before loadUrl, so the document text is decoded as UTF-8.
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadUrl(mUrl);
		return v;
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
}
