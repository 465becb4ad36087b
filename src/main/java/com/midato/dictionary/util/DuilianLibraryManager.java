/*
 * Keeps one in-memory list of couplet categories. It is filled first from a JSON string saved in
 * SharedPreferences, then refreshed from a remote JSON file over OkHttp. For a non-null context,
 * load decides whether the caller's callback fires at once or only after the network call, and
 * each of those paths ends with fetchRemote running in the background. parse turns the JSON into
 * Category objects holding Group lists of Couplet entries and drops incomplete ones; a successful
 * remote parse replaces both dataCache and the saved string. The static dataCache and loading
 * fields are shared by all callers, and the lookup helpers return empty or null results until
 * dataCache is filled.
 */
package com.midato.dictionary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.utils.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 对联库管理：优先使用本地缓存，后台拉取远程数据更新。
 */
public class DuilianLibraryManager {

    /**
     * parse fills u and d from the JSON keys of the same names and keeps a Couplet only when both
     * are non-empty.
     */
    public static class Couplet {
        public String u = "";
        public String d = "";
    }

    /**
     * label is derived from chars in parse: 7 gives 七言联 and 12 gives 12言联.
     */
    public static class Group {
        public int chars = 0;
        public String label = "";
        public List<Couplet> couplets = new ArrayList<>();
    }

    /**
     * id falls back to name when the JSON has no id; groups is sorted by ascending chars, which
     * the fallback in defaultGroup relies on.
     */
    public static class Category {
        public String id = "";
        public String name = "";
        public List<String> hengpi = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
    }

    public interface OnReady {
        void onReady();
    }

    private static final String PREF_NAME = "duilian_lib";
    private static final String PREF_KEY = "json";
    /**
     * Indexed by character count; parse reads it only for counts from 1 to 10.
     */
    private static final String[] CN_NUM = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * Replaced as a whole, never edited in place, by load or by a successful remote fetch; null
     * until the first non-empty parse.
     */
    private static List<Category> dataCache = null;
    /**
     * Set before a request is queued and cleared on every completion path, so at most one fetch
     * runs at a time.
     */
    private static boolean loading = false;

    private DuilianLibraryManager() {}

    private static android.content.SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void load(Context ctx) { load(ctx, null); }

    public static void load(Context ctx, final OnReady cb) {
        // Without a context nothing can be read or fetched, so the callback fires at once and no
        // fetch happens.
        if (ctx == null) { if (cb != null) cb.onReady(); return; }
        // Data is already in memory: notify immediately and refresh in the background without a
        // callback, so new data shows up only on a later read.
        if (dataCache != null) {
            if (cb != null) cb.onReady();
            fetchRemote(ctx, null); return;
        }
        String s = "";
        try { s = sp(ctx).getString(PREF_KEY, ""); } catch (Exception ignore) {}
        // A saved string that parses to at least one category is used right away; an empty or
        // unusable one falls through to a network load the caller waits for.
        if (StringUtils.isNotEmpty(s)) {
            List<Category> list = parse(s);
            if (list.size() > 0) {
                dataCache = list;
                if (cb != null) cb.onReady();
                fetchRemote(ctx, null); return;
            }
        }
        fetchRemote(ctx, cb);
    }

    /**
     * onReady alone does not mean data exists, because failures and an already running request
     * also fire it.
     */
    public static boolean isReady() { return dataCache != null && dataCache.size() > 0; }
    /**
     * Returns the live cached list rather than a copy, so changes made through it reach every
     * caller until the next refresh replaces it.
     */
    public static List<Category> getCategories() { return dataCache == null ? new ArrayList<Category>() : dataCache; }

    public static Category findCategory(String id) {
        if (dataCache == null || id == null) return null;
        for (Category c : dataCache) { if (id.equals(c.id)) return c; }
        return null;
    }

    public static Group defaultGroup(Category cat) {
        if (cat == null || cat.groups.size() == 0) return null;
        // Prefers the seven-character group, otherwise the first one, which after sorting has the
        // fewest characters.
        for (Group g : cat.groups) { if (g.chars == 7) return g; }
        return cat.groups.get(0);
    }

    public static String randomHengpi(Category cat) {
        if (cat == null || cat.hengpi.size() == 0) return "";
        // The random index falls in [0, size); the entry is cleaned before it is capped, so a
        // six-character entry keeps its first four.
        String hp = clean(cat.hengpi.get((int) (Math.random() * cat.hengpi.size())));
        return hp.length() > 4 ? hp.substring(0, 4) : hp;
    }

    public static String clean(String s) {
        if (s == null) return "";
        // Keeps only characters in the range U+4E00 to U+9FA5, so spaces, punctuation and Latin
        // letters are removed; null becomes an empty string.
        return s.replaceAll("[^\\u4e00-\\u9fa5]", "");
    }

    private static void fetchRemote(final Context ctx, final OnReady cb) {
        // A request is already running, so this caller is released at once instead of being
        // attached to it and gets no notice when that request ends.
        if (loading) {
            if (cb != null) cb.onReady();
            return;
        }
        loading = true;
        try {
            Request req = new Request.Builder().url(url()).build();
            HttpHelper.getClient().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    loading = false;
                    if (cb != null) cb.onReady();
                }
                // OkHttp delivers this on a background thread, so callbacks fired from here are
                // not on the main thread.
                @Override public void onResponse(Call call, Response resp) throws IOException {
                    try {
                        if (resp.isSuccessful()) {
                            String s = resp.body().string();
                            if (StringUtils.isNotEmpty(s)) {
                                List<Category> list = parse(s);
                                // Only a non-empty parse replaces the cache and the saved copy, so
                                // a bad or empty response leaves the earlier data in place.
                                if (list.size() > 0) {
                                    dataCache = list;
                                    try { sp(ctx).edit().putString(PREF_KEY, s).apply(); }
                                    catch (Exception ie) { ie.printStackTrace(); }
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    // Closing the response and clearing the flag sit after the try, so they happen
                    // even when reading or parsing throws.
                    resp.close();
                    loading = false;
                    if (cb != null) cb.onReady();
                }
            });
        } catch (Exception e) {
            // Building or queuing the request failed synchronously and no callback will arrive, so
            // the flag is reset and the caller notified here.
            e.printStackTrace();
            loading = false;
            if (cb != null) cb.onReady();
        }
    }

    /**
     * Returns an empty list when the root or categories array is missing; if an exception is
     * thrown midway, the categories added so far are still returned.
     */
    private static List<Category> parse(String s) {
        List<Category> list = new ArrayList<Category>();
        try {
            JSONObject root = JSON.parseObject(s);
            if (root == null) return list;
            JSONArray arr = root.getJSONArray("categories");
            if (arr == null) return list;
            for (int i = 0; i < arr.size(); i++) {
                JSONObject cobj = arr.getJSONObject(i);
                if (cobj == null) continue;
                Category cat = new Category();
                cat.name = cobj.getString("name");
                // A category needs a name; without an id, its name serves as the id.
                if (StringUtils.isEmpty(cat.name)) continue;
                String id = cobj.getString("id");
                cat.id = StringUtils.isNotEmpty(id) ? id : cat.name;

                JSONArray hengArr = cobj.getJSONArray("hengpi");
                if (hengArr != null) {
                    for (int j = 0; j < hengArr.size(); j++) {
                        String hp = hengArr.getString(j);
                        if (StringUtils.isNotEmpty(hp)) cat.hengpi.add(hp);
                    }
                }
                JSONArray groupArr = cobj.getJSONArray("charCounts");
                if (groupArr != null) {
                    for (int k = 0; k < groupArr.size(); k++) {
                        JSONObject gobj = groupArr.getJSONObject(k);
                        if (gobj == null) continue;
                        // getIntValue gives 0 for a missing key, so a group without chars is
                        // dropped, as is one without couplets.
                        int chars = gobj.getIntValue("chars");
                        JSONArray cps = gobj.getJSONArray("couplets");
                        if (chars <= 0 || cps == null || cps.size() == 0) continue;
                        Group g = new Group();
                        g.chars = chars;
                        // chars is at least 1 here, so CN_NUM is indexed only for counts 1 to 10.
                        g.label = (chars > 10 ? String.valueOf(chars) : CN_NUM[chars]) + "言联";
                        for (int m = 0; m < cps.size(); m++) {
                            JSONObject co = cps.getJSONObject(m);
                            if (co == null) continue;
                            Couplet cp = new Couplet();
                            cp.u = co.getString("u");
                            cp.d = co.getString("d");
                            if (!StringUtils.isEmpty(cp.u) && !StringUtils.isEmpty(cp.d)) g.couplets.add(cp);
                        }
                        if (g.couplets.size() > 0) cat.groups.add(g);
                    }
                }
                // Both chars values are positive, so the subtraction cannot overflow.
                Collections.sort(cat.groups, new Comparator<Group>() {
                    @Override public int compare(Group a, Group b) { return a.chars - b.chars; }
                });
                // A category whose groups were all dropped is left out.
                if (cat.groups.size() > 0) list.add(cat);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return list;
    }

    private static String url() {
        return "https://data.example/duilian.json";
    }
}
