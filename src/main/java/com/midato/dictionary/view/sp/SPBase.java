/*
 * Static helpers that read, write and remove single string values in private SharedPreferences
 * files named by the caller.
 */
package com.midato.dictionary.view.sp;

import android.content.Context;
import android.text.TextUtils;

public class SPBase {
    protected static final String TAG = "SPBase";

    public static String getContent(Context context, String fileName, String key) {
        // A null key returns an empty string without opening the file. A missing key also reads as
        // empty, so callers cannot tell empty from absent. context must not be null here.
        if (null == key) {
            return "";
        }
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setContent(Context context, String fileName, String key, String value) {
        if (context == null) {
            return;
        }
        // Null or empty values are stored as an empty string; commit writes synchronously and
        // blocks the calling thread.
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, checkContent(value)).commit();
    }

    public static void clearContent(Context context, String fileName, String key) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    private static String checkContent(String content) {
        return TextUtils.isEmpty(content) ? "" : content;
    }
}
