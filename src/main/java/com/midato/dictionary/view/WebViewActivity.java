package com.midato.dictionary.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.midato.dictionary.R;
import com.midato.dictionary.view.custom.TitleView;

/**
 * Shows the page named by the extra urlId, with the page's title as the screen title.
 */
public class WebViewActivity extends AppCompatActivity {

    ImageView ivBack;
    TitleView tvTitle;
    String urlId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_webview);
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        urlId = getIntent().getStringExtra("urlId");
        WebView webView = findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                tvTitle.setTitle(s);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.loadUrl(urlId);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 页面内跳转仍在本 WebView 中加载
                view.loadUrl(url);
                return true;
            }
        });

        ivBack.setOnClickListener(view -> {
            finish();
        });
    }
}
