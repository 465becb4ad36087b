package com.midato.dictionary.view.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.midato.dictionary.R;
import com.midato.dictionary.utils.TabFragmentInft;
import com.midato.dictionary.view.custom.TitleView;

/**
 * The Zitie tab: the zitie page in a WebView, titled by the page. The back key is handled by
 * BaseMenuActivity, which walks webView's history first.
 */
public class ZitieWebviewFragment extends Fragment implements TabFragmentInft {
    TitleView tvTitle;
    ImageView ivBack;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zitie_webview, container, false);
        tvTitle = view.findViewById(R.id.tv_title);
        ivBack = view.findViewById(R.id.iv_back);
        // The back icon stays hidden; the back key is handled by the activity.
        ivBack.setVisibility(View.INVISIBLE);
        webView = view.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tvTitle.setTitle(title);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl("https://app.example/zitie.php");

        // Links and redirects open inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void checkLogin() {
    }

    @Override
    public void onRequestPermissionsSuccess(int requestCode, String[] permission) {
    }

    @Override
    public void onRequestPermissionsFail(int requestCode, String[] permission) {
    }
}
