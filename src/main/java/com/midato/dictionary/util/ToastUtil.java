/*
 * Static helpers that show a short or long Toast from text or from a string resource id, plus
 * getShortToast, which reuses one shared Toast. The text overloads return quietly on a null
 * context, and they log an error rather than show a null or empty message.
 */
package com.midato.dictionary.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast统一管理类
 */

public class ToastUtil {
    public static final String TAG = ToastUtil.class.getSimpleName();
    private static Context context;
    private static Toast toast;

    /**
     * 短时间显示Toast
     *
     * @param message 内容
     */
    public static void shortToast(Context context, String message) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            LogUtil.e(TAG, "content is null");
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void longToast(Context context, String message) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            LogUtil.e(TAG, "content is null");
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 短时间显示Toast
     *
     * @param res resource ID
     */
    public static void shortToast(Context context, int res) {
        // res is not checked here; it must name an existing string resource, because makeText
        // looks the text up from it.
        if (context == null) {
            return;
        }
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();

    }

    /**
     * 长时间显示Toast
     *
     * @param res resource ID
     */
    public static void longToast(Context context, int res) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, res, Toast.LENGTH_LONG).show();

    }

    /**
     * The first call's application context creates the shared Toast; later calls reuse it and
     * ignore their own context.
     */
    public static void getShortToast(Context context, String text) {
        // Reusing one instance means that rapid calls change the visible text instead of queueing
        // one Toast per call. context must be non-null on the first call.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
