package com.zentaria.baselib.utils;

import android.util.Base64;

/**
 * Base64 编码
 */
public class Base64Utils {

    /**
     * flags are android.util.Base64 flags, e.g. Base64.NO_WRAP (2).
     */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
