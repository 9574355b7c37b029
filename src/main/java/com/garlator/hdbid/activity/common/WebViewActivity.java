/*
 * Loads the intent's url into a WebView under the base title bar, with JavaScript on and a client
 * set for page loads.
 */
package com.garlator.hdbid.activity.common;

import android.content.Intent;

import com.garlator.hdbid.R;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 网页显示页面，extras：title（可为空）、url
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initializeViews() {
        // The title extra may be absent; showTitle turns null into an empty title.
        Intent intent = getIntent();
        showTitle(intent.getStringExtra("title"));
        mWebView = findViewById(R.id.web_view_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initializeData() {
        // The url is read in initializeData, after initializeViews has found mWebView.
        String url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
    }
}
