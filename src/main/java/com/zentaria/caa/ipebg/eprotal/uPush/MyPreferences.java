/*
 * Keeps app settings in the private SharedPreferences file "app_settings" behind a lazily created
 * shared instance, and records whether the agreement was accepted.
 */
package com.zentaria.caa.ipebg.eprotal.uPush;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {

    public static volatile MyPreferences instance; // 单例实例
    public final SharedPreferences preferences;

    public MyPreferences(Context context) {
        // 获取 SharedPreferences 实例
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    // 获取单例实例
    public static MyPreferences getInstance(Context context) {
        // Double-checked locking: the volatile field makes the built instance visible to other
        // threads, and the first caller's context is the one kept.
        if (instance == null) {
            synchronized (MyPreferences.class) {
                if (instance == null) {
                    instance = new MyPreferences(context);
                }
            }
        }
        return instance;
    }

    public void setAgreementAccepted(boolean accepted) {
        // apply updates memory at once and writes to disk in the background without reporting
        // errors.
        preferences.edit().putBoolean("agreement_accepted", accepted).apply();
    }

}
