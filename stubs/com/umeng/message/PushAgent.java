// Stand-in for PushAgent of the Umeng push SDK (com.umeng.umsdk:push), which cannot be had here
// (see BUILD-NOTES.md): a push service is a server. Written from the app's callers (PushHelper,
// MainActivity, ZentariaWebJs, ZentariaWebMainJs).
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device's push agent. register makes this device's token once (a random id kept in
 * SharedPreferences and reused afterwards). With no push server, a run hands messages in itself:
 * deliver passes one to the message handler (which shows the notification), clickNotification
 * and dismissNotification play the user tapping or swiping away its notification.
 */
public class PushAgent {

    private static final String PREFS = "umeng_push_stub";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static PushAgent instance;

    private final Context context;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();
    // Shown notifications by message, oldest first.
    private final Map<UMessage, Integer> shown = new LinkedHashMap<>();
    private int nextNotificationId = 1;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The package whose resources hold the notification icon (mipmap/ic_launcher).
     */
    public void setResourcePackageName(String packageName) {
        this.resourcePackageName = packageName;
    }

    /**
     * At most this many notifications stay shown, the oldest going first; 0 means no limit.
     */
    public void setDisplayNotificationNumber(int number) {
        this.displayNotificationNumber = number;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.notificationClickHandler = handler;
    }

    /**
     * Answers this device's token through the callback, making and storing it on the first call.
     * Fails when no app key was configured (UMConfigure.preInit/init) or the token cannot be
     * stored.
     */
    public void register(UPushRegisterCallback callback) {
        if (TextUtils.isEmpty(UMConfigure.getAppKey())) {
            callback.onFailure("-1", "no app key: UMConfigure.init was not called");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString(KEY_DEVICE_TOKEN, token).commit()) {
                callback.onFailure("-2", "device token could not be stored");
                return;
            }
        }
        callback.onSuccess(token);
    }

    /**
     * This device's token, or "" before the first successful register.
     */
    public String getRegistrationId() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * Marks an app start for the push server's statistics; with no server there is nothing to
     * report.
     */
    public void onAppStart() {
    }

    /**
     * Hands a received message to the message handler.
     */
    public void deliver(UMessage msg) {
        messageHandler.handleMessage(context, msg);
    }

    /**
     * The user taps the message's notification: it is removed and the click handler runs.
     */
    public void clickNotification(UMessage msg) {
        cancel(msg);
        notificationClickHandler.handleMessage(context, msg);
    }

    /**
     * The user swipes the message's notification away.
     */
    public void dismissNotification(UMessage msg) {
        cancel(msg);
        notificationClickHandler.dismissNotification(context, msg);
    }

    int getNotificationIcon() {
        int icon = 0;
        if (!TextUtils.isEmpty(resourcePackageName)) {
            icon = context.getResources().getIdentifier("ic_launcher", "mipmap", resourcePackageName);
        }
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
    }

    /**
     * Shows the message's notification, then drops the oldest beyond the display number.
     */
    void showNotification(UMessage msg, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = nextNotificationId++;
        manager.notify(id, notification);
        shown.put(msg, id);
        if (displayNotificationNumber > 0) {
            Iterator<Integer> ids = shown.values().iterator();
            while (shown.size() > displayNotificationNumber) {
                manager.cancel(ids.next());
                ids.remove();
            }
        }
    }

    private void cancel(UMessage msg) {
        Integer id = shown.remove(msg);
        if (id != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
        }
    }
}
