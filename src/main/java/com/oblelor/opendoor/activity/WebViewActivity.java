/*
 * Shows a web page whose address comes in the httpUrl intent extra, with JavaScript enabled and
 * cached content preferred over the network. Links tapped in the page open inside the same view,
 * and the title bar shows a fixed label.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

public class WebViewActivity extends BaseActivity {
    String circleHttpUrl;
    private TextView mTitle;
    private WebView mGuangGao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_app_demo);
        initView();
    }

    private void initView() {
        circleHttpUrl = this.getIntent().getStringExtra("httpUrl");  //详情页链接
        mGuangGao = (WebView) this.findViewById(R.id.wv_guanggao);
        mGuangGao.loadUrl(circleHttpUrl);
        mGuangGao.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);      //优先使用缓存
        WebSettings mSettings = mGuangGao.getSettings();
        mSettings.setJavaScriptEnabled(true);     //允许JS
        mGuangGao.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        mTitle = (TextView) this.findViewById(R.id.title);
        mTitle.setText("详情页");
        // The second load runs after the cache mode and JavaScript settings have been applied.
        mGuangGao.loadUrl(circleHttpUrl);
        mGuangGao.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps link navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
    }

    //关闭activity方法
    public void finishAc(View v) {
        // finish() comes first so the reverse slide animation applies to this screen closing.
        this.finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }
}
