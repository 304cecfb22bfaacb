/*
 * Thin wrappers over android.util.Log: log writes at info level and d at debug level.
 */
package com.zentaria.baselib;

import android.util.Log;

/**
 * 日志工具类
 */
public class CLogUtil {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
