/*
 * Shows a remote web page in a WebView, copies each page title the WebView reports into the title
 * bar, and lets the back key step back through the page history before leaving the activity.
 */
package com.midato.dictionary.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.midato.dictionary.R;
import com.midato.dictionary.view.base.BaseMenuActivity;
import com.midato.dictionary.view.custom.TitleView;

public class ZitieWebViewActivity extends BaseMenuActivity {
    TitleView tvTitle;
    WebView webView;
    ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zitie_webview);
        setContext(this);
        initBaseControls(savedInstanceState);
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.INVISIBLE);
        webView=findViewById(R.id.webView);
        // The WebView reports each loaded page's title here, and it replaces the text of the title
        // bar.
        webView.setWebChromeClient(new WebChromeClient() {

            public void onReceivedTitle(WebView view, String title) {

                super.onReceivedTitle(view, title);

                tvTitle.setTitle(title);

            }

        });

        // Scripts, DOM storage and the database API are enabled so the page's scripts and stored
        // state can work.
        WebSettings webSettings = webView.getSettings();
        //设置支持javascript
        webSettings.setJavaScriptEnabled(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        //设置支持文件访问
        webSettings.setAllowFileAccess(true);
        //设置DOM
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl("https://app.example/zitie.php");

        // With a plain WebViewClient set, links the page follows open inside this WebView rather
        // than in an external browser.
        webView.setWebViewClient(new WebViewClient());

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of a back press is acted on, so one press steps back at most one
        // page.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //返回键：网页可后退时先后退
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // With no page history left, the press gets the normal handling, which can close the
            // activity.
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
