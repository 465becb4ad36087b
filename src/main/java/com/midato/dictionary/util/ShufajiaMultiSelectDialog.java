/*
 * Shows a multi-choice AlertDialog of names and hands back the ticked names in the order they were
 * ticked; it also stores such lists per font as JSON arrays through SPUser. The item listener and
 * the positive button share the checked array and orderList: the listener keeps both current as
 * boxes change, and the button filters orderList by checked to build the result. The negative
 * button reports an empty list, and the neutral button closes the dialog with no callback.
 * saveSelected writes a per-font key and a last-used key, while loadSelected reads only the
 * per-font key.
 */
package com.midato.dictionary.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.midato.dictionary.view.sp.SPUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 书法家多选工具类
 */
public class ShufajiaMultiSelectDialog {

    public interface OnMultiSelectCallback {
        void onResult(List<String> selectedNames);
    }

    private static final String PREF_KEY = "selected_shufajia";

    private ShufajiaMultiSelectDialog() {}

    /**
     * 显示多选对话框
     * @param context 活动
     * @param options 候选书法家列表
     * @param selected 原先已选（可为 null）
     * @param callback 回调（点“取消”时不回调）
     */
    public static void show(final Context context,
                            List<String> options,
                            List<String> selected,
                            OnMultiSelectCallback callback) {
        // With no options, no dialog is shown and the callback never fires.
        if (options == null || options.size() == 0) return;

        final CharSequence[] items = options.toArray(new CharSequence[0]);
        final boolean[] checked = new boolean[items.length];
        // Records names in the order they were ticked. Preselected names enter in their saved order.
        final List<String> orderList = new ArrayList<>(); // 先勾选者优先

        // 根据已选初始化
        if (selected != null) {
            for (String name : selected) {
                // indexOf matches the first equal option; names not among the options are dropped,
                // and repeated names enter orderList once.
                int i = options.indexOf(name);
                if (i >= 0) {
                    checked[i] = true;
                    if (!orderList.contains(name)) orderList.add(name);
                }
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("优先书家（可多选，先勾选者优先）");
        b.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // checked was also given to the dialog as its starting state, so it is updated
                // here to match the boxes on screen.
                checked[which] = isChecked;
                String name = items[which].toString();
                if (isChecked) {
                    // Unticking removes a name and ticking again appends it at the end: tick A,
                    // tick B, untick A, tick A gives [B, A].
                    if (!orderList.contains(name)) orderList.add(name);
                } else {
                    orderList.remove(name);
                }
            }
        });

        b.setPositiveButton("完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 名称到下标的映射（重名时取最后一个）
                Map<String, Integer> indexMap = new HashMap<>();
                // For duplicate option names the last index wins: with options [A, B, A], A maps
                // to 2, so only the third box decides whether A is output.
                for (int i = 0; i < items.length; i++) {
                    indexMap.put(items[i].toString(), i);
                }
                // 按 orderList 的勾选顺序输出当前被勾选的项
                List<String> outOrdered = new ArrayList<>();
                // Output follows tick order, not option order: with options [A, B, C], ticking C
                // and then A yields [C, A].
                for (String n : orderList) {
                    Integer idx = indexMap.get(n);
                    if (idx != null && checked[idx]) {
                        outOrdered.add(n);
                    }
                }
                if (callback != null) callback.onResult(outOrdered);
            }
        });

        b.setNegativeButton("清空", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports an empty list; storing or applying it is left to the callback.
                if (callback != null) callback.onResult(new ArrayList<String>());
            }
        });

        // A null listener only dismisses the dialog, so cancelling leaves the caller's selection
        // unchanged.
        b.setNeutralButton("取消", null);
        b.show();
    }

    /**
     * 将选择保存为 JSON 字符串（保存到 SP）
     * @param context 上下文
     * @param fontName 当前字体名
     * @param names 保存的书家 list（已按顺序）
     */
    public static void saveSelected(Context context, String fontName, List<String> names) {
        // Both keys get the same JSON array text in list order; the per-font key is built by
        // concatenation, so a null fontName is stored under selected_shufajia_null.
        JSONArray arr = new JSONArray();
        if (names != null) {
            for (String n : names) arr.add(n);
        }
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("font", fontName == null ? "" : fontName);
        map.put("list", arr.toJSONString());
        // 使用 SPUser 按字体保存
        SPUser.setContent(context, "user", "selected_shufajia_" + fontName, arr.toJSONString());
        // 也写一个最近一次选择的键（不绑定字体）
        SPUser.setContent(context, "user", "selected_shufajia_last", arr.toJSONString());
    }

    /**
     * 从 SP 读取已保存的 selected names（按 font 定）
     * @param context 上下文
     * @param fontName 当前字体名
     * @return list of names (order per saved)
     */
    public static List<String> loadSelected(Context context, String fontName) {
        List<String> out = new ArrayList<>();
        // Built the same way as in saveSelected, so the same fontName, null included, finds the
        // saved value.
        String key = "selected_shufajia_" + fontName;
        String v = SPUser.getContent(context, "user", key);
        // A missing or empty value yields an empty list.
        if (v == null || v.isEmpty()) {
            return out;
        }
        try {
            JSONArray arr = com.alibaba.fastjson.JSON.parseArray(v);
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) out.add(arr.getString(i));
            }
        } catch (Exception e) {
            // A malformed value is logged, and the names read so far are returned; the list is
            // empty if parsing itself failed.
            e.printStackTrace();
        }
        return out;
    }
}
