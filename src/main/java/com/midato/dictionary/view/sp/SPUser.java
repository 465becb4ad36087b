/*
 * Named accessors over SPBase for user data. The login user JSON lives in its own preference file,
 * while profile JSON, font, system time, update settings, a cache string and the VIP refresh stamp
 * share the USER file. The VIP methods store the last refresh moment as a string of milliseconds
 * and compare its age with a limit to decide whether cached VIP data has expired.
 */
package com.midato.dictionary.view.sp;

import android.content.Context;

public class SPUser extends SPBase {
    /**
     * 3,600,000 ms; the limit used by isVipCacheStale.
     */
    public static final long VIP_CACHE_DURATION = 60 * 60 * 1000L; // 1小时
    public static final long VIP_FORCE_GAP = 60 * 1000L; // 1分钟
    private static final String VIP_REFRESH_TIME = "vip_refresh_time";
    private static final String LOGIN_USER = "login_user";
    /**
     * The same key name is used in both the LOGIN_USER and USER files, but the files are separate,
     * so the two values never overlap.
     */
    private static final String USER_CONTENT = "user_content";
    private static final String USER = "user";
    private static final String USER_FONT = "user_font";
    private static final String SYSTEMTIME = "system_time";
    private static final String UPDATE_IGNORE = "update_ignore";
    private static final String UPDATE_VERSION = "update_version";

    public static int vip_a = 0;
    public static int vip_b = 0;
    public static int vip_c = 0;

    public static String getLoginUser(Context context) {
        return getContent(context, LOGIN_USER, USER_CONTENT);
    }

    public static void setLoginUser(Context context, String json) {
        setContent(context, LOGIN_USER, USER_CONTENT, json);
    }

    public static void clearLoginUser(Context context) {
        clearContent(context, LOGIN_USER, USER_CONTENT);
    }

    public static String getUserContent(Context context) {
        return getContent(context, USER, USER_CONTENT);
    }

    public static void setUserContent(Context context, String json) {
        setContent(context, USER, USER_CONTENT, json);
    }

    public static String getUserFont(Context context) {
        return getContent(context, USER, USER_FONT);
    }

    public static void setUserFont(Context context, String font) {
        setContent(context, USER, USER_FONT, font);
    }

    public static String getSystemtime(Context context) {
        return getContent(context, USER, SYSTEMTIME);
    }

    public static void setSystemtime(Context context, String time) {
        setContent(context, USER, SYSTEMTIME, time);
    }

    public static boolean getUpdateIgnore(Context context) {
        // Only the exact stored string "true" counts, and a missing or other value reads as false.
        return "true".equals(getContent(context, USER, UPDATE_IGNORE));
    }

    public static void setUpdateIgnore(Context context, boolean ignore) {
        setContent(context, USER, UPDATE_IGNORE, ignore ? "true" : "false");
    }

    public static String getUpdateVersion(Context context) {
        return getContent(context, USER, UPDATE_VERSION);
    }

    public static void setUpdateVersion(Context context, String version) {
        setContent(context, USER, UPDATE_VERSION, version);
    }

    public static String getShufajiaCache(Context context) {
        return getContent(context, USER, "shufajia_cache");
    }

    public static void setShufajiaCache(Context context, String json) {
        setContent(context, USER, "shufajia_cache", json);
    }

    /**
     * A missing key, or text that does not parse as a long, gives 0, which isVipCacheStale treats
     * as expired.
     */
    public static long getVipRefreshTime(Context context) {
        try {
            String timeStr = getContent(context, USER, VIP_REFRESH_TIME);
            if ("".equals(timeStr)) {
                return 0L;
            }
            return Long.parseLong(timeStr);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static void setVipRefreshTime(Context context) {
        setContent(context, USER, VIP_REFRESH_TIME, String.valueOf(System.currentTimeMillis()));
    }

    public static void clearVipCacheTime(Context context) {
        // 设为0，确保下次判断为过期，从而强制刷新一次
        setContent(context, USER, VIP_REFRESH_TIME, "0");
    }

    public static boolean isVipCacheOlderThan(Context context, long maxAgeMillis) {
        long lastRefreshTime = getVipRefreshTime(context);
        // Example: a last refresh at 1,000,000 and a current time of 4,600,001 give an age of
        // 3,600,001, just over the one-hour limit, so the cache is stale. A stored time ahead of
        // the clock gives a negative age and counts as fresh.
        return System.currentTimeMillis() - lastRefreshTime > maxAgeMillis;
    }

    public static boolean isVipCacheStale(Context context) {
        return isVipCacheOlderThan(context, VIP_CACHE_DURATION);
    }
}
