// Stand-in for the JPay WeChat Pay library (no registry serves it). WeChat Pay is a billing
// service that cannot be had here, so every payment answers unpaid: the listener's error path,
// on the main thread. Only test code in this package may switch it to paid, through the
// package-private hook below; the app never does. The last order handed to toWxPay is kept in
// the package-private lastOrder, so a test can play WeChat Pay's notify to the server.
package com.jpay.wxpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class JPay {

    /** Error code of the unpaid answer (WeChat's common error). */
    static final int ERROR_UNAVAILABLE = -1;

    /** Test hook: true makes toWxPay answer paid. Only tests in this package set it. */
    static boolean paidForTest;

    /** The last order handed to toWxPay, or null. */
    static volatile Order lastOrder;

    /** An order as toWxPay received it. */
    static final class Order {
        final String appId;
        final String partnerId;
        final String prepayId;
        final String nonceStr;
        final String timeStamp;
        final String sign;

        Order(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
            this.appId = appId;
            this.partnerId = partnerId;
            this.prepayId = prepayId;
            this.nonceStr = nonceStr;
            this.timeStamp = timeStamp;
            this.sign = sign;
        }
    }

    public interface WxPayListener {
        void onPaySuccess();

        void onPayError(int error_code, String message);

        void onPayCancel();
    }

    private JPay() {
    }

    public static JPay getIntance(Activity activity) {
        return new JPay();
    }

    public void toWxPay(String appId, String partnerId, String prepayId, String nonceStr,
                        String timeStamp, String sign, final WxPayListener listener) {
        lastOrder = new Order(appId, partnerId, prepayId, nonceStr, timeStamp, sign);
        final boolean paid = paidForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPaySuccess();
                } else {
                    listener.onPayError(ERROR_UNAVAILABLE, "微信支付不可用");
                }
            }
        });
    }
}
