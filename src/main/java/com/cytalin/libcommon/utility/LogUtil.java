/*
 * Writes log lines through android.util.Log. MIN_LOG_LEVEL drops every message below it: 1 lets
 * debug through, 3 (the normal level) keeps warnings and errors only.
 */
package com.cytalin.libcommon.utility;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    public static int MIN_LOG_LEVEL = WARN;

    public static void d(String tag, String msg) {
        if (MIN_LOG_LEVEL <= DEBUG)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (MIN_LOG_LEVEL <= INFO)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (MIN_LOG_LEVEL <= WARN)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (MIN_LOG_LEVEL <= ERROR)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (MIN_LOG_LEVEL <= ERROR)
            Log.e(tag, msg, tr);
    }
}
