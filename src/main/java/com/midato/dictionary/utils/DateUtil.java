package com.midato.dictionary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * 格式化时间
     * @param date 需要格式化的时间
     * @param pattern 时间的格式
     * @return 格式化后的内容
     */
    public static String format(Date date,String pattern){
        // A new formatter each call, since SimpleDateFormat is not thread-safe. It uses the
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }
}
