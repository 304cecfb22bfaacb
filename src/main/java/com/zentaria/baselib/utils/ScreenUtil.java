package com.zentaria.baselib.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 屏幕工具类
 */
public class ScreenUtil {

    /** Screen height in pixels. */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** Status bar height in pixels, 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
