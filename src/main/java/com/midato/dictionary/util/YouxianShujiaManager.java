/*
 * Keeps one static JSON object of string lists, fetched from the network and mirrored as raw text
 * through SPUser, and answers option lists for a font label from it. loadData prefers the copy in
 * memory, then the persisted text, and only then waits on the network. Whenever it already has
 * data, it reports ready at once and starts a background refresh that may later replace the
 * object. getOptionsForFont maps the label to keys with fontKeys and merges their arrays, so
 * callers see an empty list until some data has loaded.
 */
package com.midato.dictionary.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.utils.HttpHelper;
import com.midato.dictionary.view.sp.SPUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class YouxianShujiaManager {
    private static final String CACHE_KEY = "youxian_shujia_data";
    private static final String[] EMPTY = new String[0];

    public interface OnDataReady {
        void onReady();
    }

    private static JSONObject dataCache;

    /**
     * Unknown or null labels give the shared empty array, so getOptionsForFont returns an empty
     * list. "篆书" is the only label that expands to two keys, and their arrays are merged in that
     * order.
     */
    private static String[] fontKeys(String font) {
        if (font == null) return EMPTY;
        switch (font) {
            case "楷书": return new String[]{"楷书"};
            case "隶书": return new String[]{"隶书"};
            case "魏碑": return new String[]{"魏碑"};
            case "篆书": return new String[]{"大篆", "小篆"};
            case "砖瓦": return new String[]{"砖瓦陶文"};
            case "硬笔": return new String[]{"硬笔"};
            case "章草": return new String[]{"章草"};
            case "草书": return new String[]{"草书"};
            case "行书": return new String[]{"行书"};
            case "简牍": return new String[]{"简牍"};
            case "篆刻": return new String[]{"篆刻"};
            case "篆刻单字": return new String[]{"篆刻单字"};
            default: return EMPTY;
        }
    }

    private YouxianShujiaManager() {
    }

    public static void loadData(Context context) {
        loadData(context, null);
    }

    /**
     * onReady fires on every path, including a failed or unparseable fetch, so it means the
     * attempt has finished, not that data exists. On the network paths it runs on OkHttp's
     * callback thread.
     */
    public static void loadData(Context context, OnDataReady callback) {
        if (dataCache != null) {
            refreshRemote(context);
            if (callback != null) {
                callback.onReady();
            }
            return;
        }
        // A persisted copy that fails to parse is skipped, and the call falls through to a fetch
        // that carries the callback.
        String cached = SPUser.getShufajiaCache(context);
        if (StringUtils.isNotEmpty(cached)) {
            try {
                dataCache = JSON.parseObject(cached);
                refreshRemote(context);
                if (callback != null) {
                    callback.onReady();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fetchRemote(context, callback);
    }

    /**
     * Refreshes pass no callback, so no caller is told when the new data lands.
     */
    private static void refreshRemote(Context context) {
        fetchRemote(context, null);
    }

    private static void fetchRemote(Context context, OnDataReady callback) {
        Request request = new Request.Builder().url("https://andapp.site.example/youxianshujia.json").build();
        try {
            HttpHelper.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onReady();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Only a successful, non-empty body that parses to an object replaces the
                        // cache and is persisted as raw text; anything else keeps the previous
                        // data.
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            if (StringUtils.isNotEmpty(body)) {
                                JSONObject parsed = JSON.parseObject(body);
                                if (parsed != null) {
                                    dataCache = parsed;
                                    SPUser.setShufajiaCache(context, body);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response.close();
                    if (callback != null) {
                        callback.onReady();
                    }
                }
            });
        } catch (Exception e) {
            // If enqueue itself throws, the callback fires at once on the calling thread.
            e.printStackTrace();
            if (callback != null) {
                callback.onReady();
            }
        }
    }

    /**
     * Builds a new list on each call. Example: keys giving ["a","b"] and ["b","","c"] yield
     * ["a","b","c"], because empty items are skipped and a repeated item keeps its first position.
     */
    public static List<String> getOptionsForFont(String font) {
        List<String> options = new ArrayList<>();
        if (dataCache == null) {
            return options;
        }
        String[] keys = fontKeys(font);
        Set<String> seen = new HashSet<>();
        for (String key : keys) {
            // A key that is missing or not an array is skipped on its own, and the other keys
            // still contribute.
            try {
                Object value = dataCache.getJSONArray(key);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.size(); i++) {
                        String item = array.getString(i);
                        if (StringUtils.isNotEmpty(item) && seen.add(item)) {
                            options.add(item);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return options;
    }
}
