package com.zentaria.baselib.utils;

import android.app.Application;
import android.content.Context;

/**
 * 全局Application: keeps the application context for the static helpers (AppUtils, SPUtils).
 * The app's Application class extends this one, or sets both fields itself.
 */
public class GlobalesAppUtil extends Application {
    public static Context appContext;
    public static GlobalesAppUtil INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        appContext = getApplicationContext();
    }
}
