/*
 * Converts dp to pixels with rounding; for example, 10 dp at density 2.75 gives 27.5 + 0.5, which
 * becomes 28 px.
 */
package com.midato.dictionary.util;

import com.midato.dictionary.DictionaryApplication;

public class DpUtil {
    private static final float scale = DictionaryApplication.application.getResources().getDisplayMetrics().density;

    public static int dp2px(int dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }
}
