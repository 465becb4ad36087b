package com.midato.dictionary.view;

/**
 * Shows the page named by the extra urlId, titled by the page: the screen YuantieWebViewActivity
 * already is, under the name the other callers use.
 */
public class WebViewActivity extends YuantieWebViewActivity {
}
