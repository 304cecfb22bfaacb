/*
 * Wraps one private SharedPreferences file named eprotal behind a single shared instance, writing
 * with commit so each put or remove finishes before it returns and reports success. The
 * constructor takes the application context from AppUtils, which must be set before the first
 * getInstance call, and stores the preferences in the static prefs field. clearSession removes the
 * login and user keys, including the stored server base.
 */
package com.zentaria.baselib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * SharedPreferences 存储基础工具类
 */
public class SPUtils {

    public static SharedPreferences prefs; // 全局的 SharedPreferences 存储器


    public static SPUtils getInstance(Context context) {
        return getInstance();
    }

    public static class SPUtilsHolder {
        public static SPUtils INSTANCE = new SPUtils();

        public static SPUtils getInstance() {
            return INSTANCE;
        }
    }

    public static SPUtils instance;

    public static SPUtils with(Context context) { return getInstance(); }

    public static SPUtils getInstance() {
        if (instance == null) {
            // The holder's INSTANCE is built the first time SPUtilsHolder is used, which runs the
            // constructor and fills prefs.
            instance = SPUtilsHolder.getInstance();
        }
        return instance;
    }

    private SPUtils() {
        Context context = AppUtils.getContext();
        prefs = context.getSharedPreferences("eprotal", Context.MODE_PRIVATE);
    }

    public boolean putString(String key, String object) {

        Log.i("other", "SP保存类型:" + (object == null ? null : "String") + "|key:" + key + "|value:" + object);
        // A null or empty value removes the key instead of storing an empty string, so a later
        // getString returns the caller's default.
        if (TextUtils.isEmpty(object)) {
            Log.i("other", "SP清空key：" + key);
            return prefs.edit().remove(key).commit();
        }
        return prefs.edit().putString(key, object).commit();
    }

    public boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }

    public String getString(String key, String defaultObject) {
        return prefs.getString(key, defaultObject);
    }

    public int getInt(String key, int defaultObject) {
        return prefs.getInt(key, defaultObject);
    }

    public boolean putInt(String key, int object) {
        return prefs.edit().putInt(key, object).commit();
    }

    public String get(String key, String defaultObject) { return getString(key, defaultObject); }
    public int get(String key, int defaultObject) { return getInt(key, defaultObject); }
    public boolean save(String key, String object) { return putString(key, object); }
    public boolean save(String key, int object) { return putInt(key, object); }


    public static void clear() { clearSession(); }

    public static void clearSession() {
        // Removing the server base makes the next AppUtils lookup pick one at random again.
        SPUtils.getInstance().remove("KEY_CURRENT_YM");
        SPUtils.getInstance().remove("JID");

        SPUtils.getInstance().remove("KEY_USERACCOUNT_INFO");
        SPUtils.getInstance().remove("USER_INFO");

        SPUtils.getInstance().remove("KEY_USER_NAME");
        SPUtils.getInstance().remove("KEY_HEADICON");
        SPUtils.getInstance().remove("selectimg");
        SPUtils.getInstance().remove("TID");

        // empNo has to be read before it is removed, because it forms the suffix of the
        // per-employee head image key. With no stored empNo, the key removed is the bare prefix.
        String empNo = SPUtils.getInstance().getString("empNo", "");
        SPUtils.getInstance().remove("KEY_HEADIMG_PICNEW_" + empNo);
        SPUtils.getInstance().remove("empNo");
        SPUtils.getInstance().remove("KEY_WEBVIEW_ID");
        SPUtils.getInstance().remove("KEY_LOGIN_STATE");
    }

}
