// Stand-in for UmengMessageHandler of the Umeng push SDK (com.umeng.umsdk:push), which cannot be
// had here (see BUILD-NOTES.md). Written from the app's callers (PushHelper).
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

/**
 * Receives each delivered message (PushAgent.deliver): custom messages go to
 * dealWithCustomMessage, all others to dealWithNotificationMessage, which shows the notification
 * that getNotification builds.
 */
public class UmengMessageHandler {

    static final String CHANNEL_ID = "upush_default";

    public void handleMessage(Context context, UMessage msg) {
        if (UMessage.DISPLAY_TYPE_CUSTOM.equals(msg.display_type)) {
            dealWithCustomMessage(context, msg);
        } else {
            dealWithNotificationMessage(context, msg);
        }
    }

    /**
     * A custom message is meant for the app alone: nothing is shown.
     */
    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Notification notification = getNotification(context, msg);
        PushAgent.getInstance(context).showNotification(msg, notification);
    }

    /**
     * A notification with the message's title and text and the app's icon.
     */
    public Notification getNotification(Context context, UMessage msg) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(PushAgent.getInstance(context).getNotificationIcon())
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
    }
}
