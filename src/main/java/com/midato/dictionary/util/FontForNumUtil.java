/*
 * Maps a script-style name to a fixed integer code by exact string comparison and returns 0 for
 * any name not listed.
 */
package com.midato.dictionary.util;

public class FontForNumUtil {

    /**
     * A null text throws NullPointerException, because equals is called on it.
     */
    public static int getInteger(String text) {
        if (text.equals("行书")) return 8;
        if (text.equals("楷书")) return 9;
        if (text.equals("草书")) return 7;
        if (text.equals("章草")) return 1;
        if (text.equals("隶书")) return 6;
        if (text.equals("魏碑")) return 5;
        if (text.equals("简牍")) return 4;
        if (text.equals("篆书")) return 3;
        if (text.equals("篆刻")) return 12;
        if (text.equals("砖瓦")) return 13;
        if (text.equals("硬笔")) return 11;
        if (text.equals("旧版")) return 10;
        return 0;
    }

}
