/*
 * Robolectric test of push across its whole path. It resets the JVM-wide PushAgent and starts push
 * as the application does, then checks that the registration id is stored as push_token. It
 * captures the OkHttp log to show that a logout sends that token along with the TID. Then it
 * delivers a message, checks that one notification shows, and taps it to check that the
 * notification is removed and the message centre page opens.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.mine.fragment.MePresenter;
import com.zentaria.caa.ipebg.eprotal.uPush.PushHelper;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Issue 6, job 7: push registration, a delivered message's notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushRegistersStoresTokenShowsMessageAndTapOpensMessageCentre() throws Exception {
        String base = Portal.server().getBaseUrl();
        // The session's TID is needed later, both in the logout body and in the message-centre
        // URL.
        String tid = Portal.signIn("F2301001", "pass1001").tid();
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in agent is a JVM-wide singleton: give it this test's application, then start
        // push as MyApplication.onCreate does.
        Field agent = PushAgent.class.getDeclaredField("instance");
        agent.setAccessible(true);
        agent.set(null, null);
        // The stored token is removed first, so the non-empty check below proves that initPush
        // stored a new one.
        SPUtils.getInstance().remove("push_token");
        PushHelper.preInit(app);
        PushHelper.initPush(app);
        String token = SPUtils.getInstance().getString("push_token", "");
        assertFalse(token.isEmpty());
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), token);

        // The token goes with the logout (the request body as the app's HTTP log shows it).
        List<String> logged = new CopyOnWriteArrayList<>();
        // The app's HTTP logging writes through the java.util.logging logger named after
        // OkHttpClient, so a handler on it sees each logged line.
        Logger http = Logger.getLogger(OkHttpClient.class.getName());
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Lines can be logged on a network thread while the test thread reads them, hence
                // the copy-on-write list.
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        http.addHandler(capture);
        try {
            new MePresenter().logout();
            // Waits until the logout's "<-- 200" response line appears; the request body line is
            // logged before it.
            Portal.idleUntil(() -> logged.stream().anyMatch(line -> line.startsWith("<-- 200") && line.contains("api/userInfo/logout")));
        } finally {
            // Removing the handler in finally keeps it from outliving the test, even when the wait
            // times out.
            http.removeHandler(capture);
        }
        // The body must be exactly TID=<tid>&deviceToken=<token>, with the token that initPush
        // stored.
        assertTrue(logged.contains("TID=" + tid + "&deviceToken=" + token));

        JSONObject raw = new JSONObject().put("display_type", "notification").put("title", "Notice")
                .put("text", "Meeting at 10").put("after_open", "go_custom");
        UMessage msg = new UMessage(raw);
        PushAgent.getInstance(app).deliver(msg);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Delivery shows exactly one notification, with the message title as its title.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Notice", shown.extras.getString(Notification.EXTRA_TITLE));

        PushAgent.getInstance(app).clickNotification(msg);
        // A tap removes the notification and opens the message centre page for the signed-in TID.
        assertEquals(0, notifications.size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(base + "appPage/msgCenter/msgCenter.html?TID=" + tid, open.getStringExtra("url"));
        assertEquals(app.getString(R.string.msg_center), open.getStringExtra("title"));
        // The page is started from the application context, not from an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
