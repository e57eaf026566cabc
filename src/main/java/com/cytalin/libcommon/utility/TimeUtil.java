/*
 * Formats epoch milliseconds as text and validates date strings. All methods use the default
 * locale and time zone, and each builds its own Calendar or SimpleDateFormat, so no formatter is
 * shared between calls.
 */
package com.cytalin.libcommon.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间转换处理的基础类
 *
 */
public class TimeUtil {
    /**
     * The constant DATE_FORMAT.
     */
    final static String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 获取给定时间的字符串 格式为yyyyMMdd_HHmmss
     *
     * @param timeInMillis 时间
     * @return 输出字符串
     */
    public static String GetShortStringFromLong(long timeInMillis) {
        // Builds a 15-character string: four-digit year, two-digit month and day, an underscore,
        // then two-digit hour (24-hour), minute and second.
        String result = "";
        // 通过用户指定的时间综合得到一个calendar
        Calendar timeInCal = Calendar.getInstance();
        // 置入指定时间
        timeInCal.setTimeInMillis(timeInMillis);

        // 便利各个值来格式化输出
        result += String.format("%04d", timeInCal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added to print months as 01 to 12.
        result += String.format("%02d", timeInCal.get(Calendar.MONTH) + 1);
        result += String.format("%02d", timeInCal.get(Calendar.DAY_OF_MONTH));

        result += "_";

        result += String.format("%02d", timeInCal.get(Calendar.HOUR_OF_DAY));
        result += String.format("%02d", timeInCal.get(Calendar.MINUTE));
        result += String.format("%02d", timeInCal.get(Calendar.SECOND));

        return result;
    }

    /**
     * 判断用户输入的字符串是否是合法日期
     *
     * @param date the date
     * @return true：date是合法的yyyy-MM-dd格式，否则false
     */
    public static boolean IsDateValid(String date) {
        try {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // With lenient parsing off, out-of-range fields such as month 13 are rejected instead
            // of rolling over into the next year. parse(String) reads from the start of the text,
            // so extra characters after a valid yyyy-MM-dd date are still accepted.
            df.setLenient(false);
            df.parse(date);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * 从毫秒数获取给定格式的时间字符串
     *
     * @param milliSeconds the milli seconds
     * @param dateFormat   the date format
     * @return 格式化后的字符串
     */
    public static String formatDateToString(long milliSeconds, String dateFormat) {
        // A new SimpleDateFormat is created on every call because instances are not thread-safe.
        // An invalid pattern makes the constructor throw IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
