package com.zentaria.baselib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类: one toast at a time, a new one replaces the one showing.
 */
public class ToastUtils {
    private static Toast mToast;

    /**
     * The duration goes to Toast as given: Toast.LENGTH_LONG shows long, any other value short.
     */
    public static void show(Context context, CharSequence text, int duration) {
        cancelToast();
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }

    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
