/*
 * Wraps one private preferences file, opened by name with MODE_PRIVATE, behind a lazily built
 * singleton that offers typed getters and setters plus key-name constants. Every write goes
 * through an editor and apply(), so the new value is visible in memory at once while the disk
 * write happens in the background. Missing keys read as "" for strings, as false for booleans
 * unless a default is given, and as no override for brightness. The batch methods write many
 * entries with one apply().
 */
package com.midato.dictionary.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.WindowManager;

import com.midato.dictionary.DictionaryApplication;

import java.util.Map;

/**
 * sp工具类
 */
public class SpUtil {

    /**
     * Key names for entries in this file; of these, only BRIGHTNESS and SHARECODE are used by this
     * class's own methods.
     */
    public static final String TI_BEAUTY_ENABLE = "tiBeautyEnable";
    public static final String BEAUTY_KEY = "beautyKey";
    public static final String SHARECODE = "sharecode";
    public static final String BRIGHTNESS = "brightness";
    public static final String HAS_SYSTEM_MSG = "hasSystemMsg";
    public static final String IS_FIRST_INSTALL = "isFirstInstall";
    // 定位相关
    public static final String LOCATION_PROVINCE = "locationProvince";
    public static final String LOCATION_CITY = "locationCity";
    public static final String LOCATION_DISTRICT = "locationDistrict";
    public static final String LOCATION_LAT = "locationLat";
    public static final String LOCATION_LNG = "locationLng";


    public static final String CONFIG = "config";
    public static final String LOGIN = "login";
    public static final String USER_INFO = "userInfo";
    public static final String TOKEN = "token";
    public static final String UID = "uid";
    public static final String IM_LOGIN = "jimLogin";
    public static final String MOBILE = "mobile";
    /**
     * Built once, together with the single instance, from the static
     * DictionaryApplication.application, which must already be set when getInstance is first
     * called.
     */
    private final SharedPreferences mSharedPreferences = DictionaryApplication.application.getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);

    /**
     * The holder class is only initialised on first access to sInstance, and JVM class
     * initialisation runs once, so the instance is created lazily and only once, even across
     * threads.
     */
    private static final class SInstanceHolder {
        static final SpUtil sInstance = new SpUtil();
    }

    private SpUtil() {
    }

    public static SpUtil getInstance() {
        return SpUtil.SInstanceHolder.sInstance;
    }

    public void setStringValue(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key and a stored empty string both read as "".
     */
    public String getStringValue(String key) {
        return mSharedPreferences.getString(key, "");
    }

    /**
     * 批量插入数据
     *
     * @param map key value
     */
    public void setMultiStringValue(Map<String, String> map) {
        // Null or empty maps do nothing. Entries with an empty or null key or value are skipped,
        // so a batch cannot clear a value by sending "". All kept entries land in one apply().
        if (map != null && !map.isEmpty()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
                String key = stringStringEntry.getKey();
                String value = stringStringEntry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    editor.putString(key, value);
                }
            }
            editor.apply();
        }
    }

    /**
     * 批量获取数据
     *
     * @param keys 保存数据的key
     * @return 保存数据的value集合 对应
     */
    public String[] getMultiStringValue(String... keys) {
        // Returns null for null or no keys, so a call with no arguments gives null. Otherwise the
        // values line up with the keys: {"token", "", "uid"} gives {stored token or "", "", stored
        // uid or ""}.
        if (keys != null && keys.length != 0) {
            int keysLength = keys.length;
            String[] values = new String[keysLength];
            for (int i = 0; i < keysLength; i++) {
                values[i] = !TextUtils.isEmpty(keys[i]) ? mSharedPreferences.getString(keys[i], "") : "";
            }
            return values;
        } else {
            return null;
        }
    }

    public void setBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBooleanValue(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }
    /**
     * Unlike getBooleanValue, which always falls back to false, this lets the caller choose the
     * result for a missing key.
     */
    public boolean getBoolean(String key,boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    /**
     * 批量插入数据
     *
     * @param map key value
     */
    public void setMultiBooleanValue(Map<String, Boolean> map) {
        if (map != null && !map.isEmpty()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (Map.Entry<String, Boolean> stringBooleanEntry : map.entrySet()) {
                String key = stringBooleanEntry.getKey();
                Boolean value = stringBooleanEntry.getValue();
                // putBoolean takes a primitive, so every value under a non-empty key must be
                // non-null; a null Boolean would throw on unboxing.
                if (!TextUtils.isEmpty(key)) {
                    editor.putBoolean(key, value);
                }
            }
            editor.apply();
        }
    }

    /**
     * 批量获取数据
     *
     * @param keys 保存数据的key
     * @return 保存数据的value集合
     */
    public boolean[] getMultiBooleanValue(String[] keys) {
        if (keys != null && keys.length != 0) {
            int keysLength = keys.length;
            boolean[] values = new boolean[keysLength];
            for (int i = 0; i < keysLength; i++) {
                // The && short-circuits, so an empty key gives false without reading the file.
                values[i] = !TextUtils.isEmpty(keys[i]) && mSharedPreferences.getBoolean(keys[i], false);
            }
            return values;
        } else {
            return null;
        }
    }

    public void setBrightness(float brightness) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(BRIGHTNESS, brightness);
        editor.apply();
    }

    public float getBrightness() {
        // BRIGHTNESS_OVERRIDE_NONE is the window default that means no override, and it is
        // returned until a brightness has been saved.
        return mSharedPreferences.getFloat(BRIGHTNESS, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }
    public void setSharecode(String sharecode) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARECODE, sharecode);
        editor.apply();
    }

    public String getSharecode() {
        return mSharedPreferences.getString(SHARECODE, "");
    }

}
