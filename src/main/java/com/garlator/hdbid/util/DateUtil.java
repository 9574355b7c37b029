/*
 * Converts between strings and dates using the device locale and counts whole days until a given
 * time.
 */
package com.garlator.hdbid.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 距离指定时间的整天数
     * @param endDate 时间，格式 yyyy-MM-dd HH:mm:ss
     * @return 天数，无法解析时为 0
     */
    public static long getDays(String endDate) {
        try {
            Date date = stringToDate(endDate, "yyyy-MM-dd HH:mm:ss");
            // Integer division truncates toward zero, so 36 hours ahead gives 1 and 36 hours past
            // gives -1; a parse failure or null string gives 0.
            return (date.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public static Date stringToDate(String str, String pattern) throws ParseException {
        // A new formatter on each call, so no formatter instance is shared between callers or
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(str);
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Date addMinute(int minute, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative minute moves the date back; Calendar carries the change over hours and days.
        calendar.add(Calendar.MINUTE, minute);
        return calendar.getTime();
    }
}
