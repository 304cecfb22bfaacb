package com.zentaria.baselib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtil {
    /** Two calls closer than this count as a fast click. */
    public static final long FAST_CLICK_INTERVAL = 1000;
    private static long lastClickTime = 0;

    /**
     * True when the previous call came less than a second ago. Every call resets the timer.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /** 当前时间, yyyy-MM-dd HH:mm:ss */
    public static String getCurrentTime() {
        return getCurrentTime("yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}
