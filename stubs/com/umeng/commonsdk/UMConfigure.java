// Stand-in for UMConfigure of the Umeng common SDK (com.umeng.umsdk:common), whose push part
// cannot be had here (see BUILD-NOTES.md). Written from the app's callers (PushHelper).
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Holds the app key the app configures; PushAgent.register refuses to register without one. With
 * no Umeng server, channel, device type and message secret have nowhere to go.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;

    public static void preInit(Context context, String appkey, String channel) {
        UMConfigure.appKey = appkey;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appkey;
    }

    /**
     * The app key given to preInit or init, or null when neither has run.
     */
    public static String getAppKey() {
        return appKey;
    }
}
