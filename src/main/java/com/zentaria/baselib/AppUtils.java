/*
 * Keeps the chosen server base address in the KEY_CURRENT_YM preference and rewrites URLs onto it.
 * getCurrentServerUrl and resolveServerUrl fill the preference through initServerUrl when it is
 * empty. switchServer toggles it between the two known portal bases, and resolveServerUrl swaps
 * whichever of those bases a URL contains for the stored one.
 */
package com.zentaria.baselib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentaria.baselib.utils.GlobalesAppUtil;

import java.security.SecureRandom;

/**
 * APP工具类
 */
public class AppUtils {
    static {
        new Handler(Looper.getMainLooper());
    }

    public AppUtils() {
    }

    public static Context getContext() {
        return GlobalesAppUtil.appContext;
    }

    public static Context getAppContext() { return getContext(); }
    public static Context getApp() { return getContext(); }

    /**
     * Returns the stored base, picking one first when none is stored. A stored value equal to the
     * separate base tested here is removed and replaced by a fresh random pick, so that base is
     * never returned.
     */
    public static String getCurrentServerUrl() {
        String address = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        if (StringUtils.isEmpty(address)) {
            initServerUrl();
        } else if (address.equals("https://portal-b.example:8447/eportal-app/")) {
            SPUtils.getInstance().remove("KEY_CURRENT_YM");
            initServerUrl();
        }

        return SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
    }

    public static String getBaseUrl() { return getCurrentServerUrl(); }
    public static String getWebBaseUrl() { return getCurrentServerUrl(); }

    /**
     * Writes only when the preference is empty, so an existing choice survives repeated calls.
     */
    public static void initServerUrl() {
        String address = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        if (StringUtils.isEmpty(address)) {
            // 未设置地址时随机选择：约四分之一选第一个地址，其余选第二个
            if ((new SecureRandom()).nextInt(4) + 1 == 1) {
                SPUtils.getInstance().putString("KEY_CURRENT_YM", "https://portal-a.example/eportal-app/");
            } else {
                SPUtils.getInstance().putString("KEY_CURRENT_YM", "https://portal-b.example:8443/eportal-app/");
            }
        }

    }

    /**
     * Flips between the two portal bases. Any other stored value, including an empty one, is left
     * unchanged.
     */
    public static void switchServer() {
        String address = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        if (address.equals("https://portal-a.example/eportal-app/")) {
            SPUtils.getInstance().putString("KEY_CURRENT_YM", "https://portal-b.example:8443/eportal-app/");
        } else if (address.equals("https://portal-b.example:8443/eportal-app/")) {
            SPUtils.getInstance().putString("KEY_CURRENT_YM", "https://portal-a.example/eportal-app/");
        }

    }

    /**
     * Replaces every occurrence of the known base found in oldUrl with the stored base. For
     * example, a URL on the first base followed by a page path becomes the second base with the
     * same path when the second is stored. A null, empty or unrelated URL is returned unchanged.
     */
    public static String resolveServerUrl(String oldUrl) {
        String address = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        if (StringUtils.isEmpty(address)) {
            initServerUrl();
        }

        address = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        Log.d("APPUtils", "APPUtilsaddress_currentNet=" + address);
        String newUrl = oldUrl;
        if (StringUtils.isNotEmpty(oldUrl)) {
            Log.d("APPUtils", "APPUtilsaddress_Old=" + oldUrl);
            if (oldUrl.contains("https://portal-a.example/eportal-app/")) {
                newUrl = oldUrl.replace("https://portal-a.example/eportal-app/", address);
            } else if (oldUrl.contains("https://portal-b.example:8443/eportal-app/")) {
                newUrl = oldUrl.replace("https://portal-b.example:8443/eportal-app/", address);
            }
        }

        return newUrl;
    }

    public static String resolveAddress(String oldUrl) { return resolveServerUrl(oldUrl); }
}
