/*
 * Static helpers that read package and display information from a Context.
 */
package com.midato.dictionary.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Util {

    /**
     * The manifest's versionName, or an empty string if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after the lookup threw. The stack trace is printed and callers get an empty
        // string instead of the exception.
        return "";
    }

    /**
     * Screen width in px.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dipToPixels(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest. For example, 10 dip at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dip * scale + 0.5f);
    }
}
