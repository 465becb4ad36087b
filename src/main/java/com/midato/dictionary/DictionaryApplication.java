/*
 * Keeps the running Application in a static field for code that has no context of its own, and
 * leaves third-party SDK setup to an explicit call.
 */
package com.midato.dictionary;

import android.app.Application;

import com.midato.dictionary.util.PayHelper;
import com.midato.dictionary.utils.HttpHelper;

import tech.ralmerix.auth.Auth;
import tech.ralmerix.auth.AuthBuildForWX;

public class DictionaryApplication extends Application {

    /**
     * Set in onCreate. Static readers such as DpUtil must not load before this runs.
     */
    public static DictionaryApplication application;

    /** 第三方 SDK 是否已初始化，保证进程内只执行一次。 */
    private static boolean sdkInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /**
     * 初始化涉及隐私的第三方 SDK。
     * 幂等：进程内仅初始化一次，重复调用不会重复注册/重复拉起。
     */
    public static void initPrivacySensitiveSDKs() {
        if (sdkInitialized) {
            return;
        }
        // The flag is set before the setup calls, so a call that fails part-way is not run again.
        sdkInitialized = true;
        // 微信 OpenSDK
        Auth.init()
                .setWXAppID("YOUR_WX_APP_ID")
                .addFactoryForWX(AuthBuildForWX.getFactory())
                .build();
        // 网络请求库
        HttpHelper.init(DictionaryApplication.application);
        // 崩溃捕获（注册全局未捕获异常处理器）
        CrashHandler.getInstance().init(DictionaryApplication.application);
        // 支付预热
        PayHelper.warmUp(DictionaryApplication.application);
    }
}
