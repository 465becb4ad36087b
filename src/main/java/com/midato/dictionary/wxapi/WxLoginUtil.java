/*
 * Holds one shared WeChat API instance and starts WeChat authorization login from anywhere in the
 * app. initWx creates and registers the API with a context. loginWx initializes lazily from the
 * application object. It refuses while an earlier request is still pending or WeChat is missing,
 * and otherwise sends an auth request. The pending timestamp is shared with WXEntryActivity, which
 * clears it when any response arrives.
 */
package com.midato.dictionary.wxapi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.midato.dictionary.DictionaryApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxLoginUtil {

    public static IWXAPI api;

    public static Context mContext;
    /**
     * True only after initWx completes without an exception; while false, loginWx retries
     * initialization on each call.
     */
    private static boolean isInit = false;

    // 防抖：记录上次发起登录的时间
    private static long pendingAt = 0L;
    /**
     * A pending mark older than this stops blocking login, so a response that never comes locks
     * login for at most 30 s.
     */
    private static final long PENDING_TIMEOUT_MS = 30_000L;

    public static void initWx(Context context) {
        try {
            if (context == null) {
                Log.e("WxLoginUtil", "初始化失败，context为空");
                return;
            }
            mContext = context;
            api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID", true);
            if (api != null) {
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
            // Set even if api came back null; loginWx's null check below catches that case.
            isInit = true;
        } catch (Exception e) {
            Log.e("WxLoginUtil", "微信SDK初始化异常: " + e.getMessage());
            e.printStackTrace();
            isInit = false;
        }
    }

    public static boolean isPending() {
        // Zero means nothing in flight. Example: a request sent at t=1000 blocks until t=31000,
        // where the difference equals the timeout and login is allowed again.
        return pendingAt > 0 && System.currentTimeMillis() - pendingAt < PENDING_TIMEOUT_MS;
    }

    public static void clearPending() {
        pendingAt = 0L;
    }

    public static void loginWx() {
        try {
            if(!isInit){
                // If application is null, initWx logs and returns without setting api, and the
                // check below shows the failure toast.
                initWx(DictionaryApplication.application);
            }
            if (mContext == null || api == null) {
                Log.e("WxLoginUtil", "微信登录初始化失败，context或api为空");
                if (DictionaryApplication.application != null) {
                    Toast.makeText(DictionaryApplication.application, "登录初始化失败，请重试", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (isPending()) {
                Toast.makeText(mContext, "正在登录中，请稍候", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!api.isWXAppInstalled()) {
                Toast.makeText(mContext, "未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test_neng";
            // Set before sendReq so a second tap during the call is refused; reset below if
            // sending fails.
            pendingAt = System.currentTimeMillis();
            boolean sent = api.sendReq(req);
            if (!sent) {
                clearPending();
                Toast.makeText(mContext, "拉起微信失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Clearing here keeps an exception from blocking login for the full timeout.
            clearPending();
            Log.e("WxLoginUtil", "微信登录异常: " + e.getMessage());
            e.printStackTrace();
            if (mContext != null) {
                Toast.makeText(mContext, "登录失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
