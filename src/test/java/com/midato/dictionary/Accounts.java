package com.midato.dictionary;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.utils.V2Api;
import com.midato.dictionary.view.sp.SPUser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Users on the backend stand-in, made through the app's own V2Api and stored as the app's login flow
 * stores them (v2 tokens, SPUser's user). A WeChat code names a user; the first use creates it.
 */
final class Accounts {
    private Accounts() {}

    /** Logs in with a WeChat code as MainActivity does after WeChat answers, then stores the user. */
    static JSONObject login(Context context, String wechatCode) throws Exception {
        call(cb -> V2Api.login(context, "app", wechatCode, "", cb));
        return refreshUser(context);
    }

    /** Buys a VIP plan (1 year, 3 years, permanent) and plays WeChat Pay's notify to the server. */
    static JSONObject makeVip(Context context, int vipType) throws Exception {
        JSONObject order = call(cb -> V2Api.payCreate(context, "wxpay", vipType, "", cb)).getJSONObject("data");
        payNotify(order.getString("prepayid"));
        return refreshUser(context);
    }

    /** The notify call WeChat Pay's servers make when a payment succeeds. */
    static void payNotify(String prepayId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://gateway.example/v2/pay_notify.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<xml><result_code>SUCCESS</result_code><prepay_id>" + prepayId + "</prepay_id></xml>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("SUCCESS"));
    }

    static JSONObject refreshUser(Context context) throws Exception {
        JSONObject user = call(cb -> V2Api.me(context, cb)).getJSONObject("data").getJSONObject("user");
        SPUser.setLoginUser(context, user.toJSONString());
        SPUser.setVipRefreshTime(context);
        return user;
    }

    private interface Call {
        void run(V2Api.V2Callback callback);
    }

    private static JSONObject call(Call call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        call.run(new V2Api.V2Callback() {
            @Override public void onOk(JSONObject resp) { answer.set(resp); done.countDown(); }
            @Override public void onFail(JSONObject resp, String msg) { failure.set(msg); done.countDown(); }
        });
        assertTrue("no answer from the server", done.await(20, TimeUnit.SECONDS));
        if (answer.get() == null) throw new AssertionError("server refused: " + failure.get());
        return answer.get();
    }
}
