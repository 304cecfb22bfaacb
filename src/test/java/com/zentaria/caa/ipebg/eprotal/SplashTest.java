/*
 * Robolectric tests of the splash screen. The first checks that the loading dialog shows while
 * welcome images load, that one dot per loaded page follows the current page, and that the
 * countdown drops by one each second. It then checks that tapping skip opens the main screen once,
 * even after the countdown ends. The second opens the main screen with a leftward swipe on the
 * last page only. The third sends requests to a port with no listener, so no images load, and
 * checks that the countdown still opens the main screen; it restores the client and base URL in
 * finally.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.activity.splash.SplashActivity;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.http.app.AppRetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.time.Duration;

/** Issue 6, job 1: the splash's welcome pages, dots, countdown and ways on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void welcomePagesFollowDotsCountDownAndSkipOpensMainOnce() throws Exception {
        Portal.server();
        // Only create runs at first, so the countdown text and the loading dialog are checked
        // before the screen starts.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        // The countdown starts from 3 seconds.
        assertEquals(splash.getString(R.string.jump_template, 3), splash.jumpText.getText().toString());
        // The loading dialog shows while the welcome images load.
        assertTrue(splash.loadingDialog.isShowing());
        controller.start().resume().visible();
        Portal.idleUntil(() -> splash.pointLayout.getChildCount() == 2);
        assertEquals(2, splash.viewPager.getAdapter().getCount());
        // Only the dot of the current page is enabled.
        assertTrue(splash.pointLayout.getChildAt(0).isEnabled());
        assertFalse(splash.pointLayout.getChildAt(1).isEnabled());

        splash.viewPager.setCurrentItem(1);
        assertFalse(splash.pointLayout.getChildAt(0).isEnabled());
        assertTrue(splash.pointLayout.getChildAt(1).isEnabled());

        int shown = secondsShown(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Moving the looper clock on 1000 ms lowers the number shown by one and does not yet open
        // anything.
        assertEquals(shown - 1, secondsShown(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.jumpText.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The skip opens the main screen and finishes the splash.
        assertTrue(splash.isFinishing());
        // The countdown's end does not open the main screen a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leftSwipeOnTheLastPageOpensMain() throws Exception {
        Portal.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Portal.idleUntil(() -> splash.pointLayout.getChildCount() == 2);
        // A leftward swipe on the first page only turns the page.
        swipeLeft(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.viewPager.setCurrentItem(1);
        // On the last page the same swipe opens the main screen.
        swipeLeft(splash);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNoImagesTheCountdownStillMovesOn() throws Exception {
        Portal.server();
        int closedPort;
        // Port 0 gives a free port. The socket closes when the block ends, so nothing in the test
        // listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String serverUrl = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        // The current client and URL are saved and restored in finally, so later tests in the same
        // JVM still reach the server.
        AppRetrofitClient saved = AppRetrofitClient.instance;
        SPUtils.getInstance().putString("KEY_CURRENT_YM", "http://127.0.0.1:" + closedPort + "/eportal-app/");
        Constructor<AppRetrofitClient> make = AppRetrofitClient.class.getDeclaredConstructor();
        make.setAccessible(true);
        // A new client is made through its private constructor after the URL change, in place of
        // the shared instance.
        AppRetrofitClient.instance = make.newInstance();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The adapter is set even when the image load fails; no dots are made.
            Portal.idleUntil(() -> splash.viewPager.getAdapter() != null);
            assertEquals(0, splash.pointLayout.getChildCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            AppRetrofitClient.instance = saved;
            SPUtils.getInstance().putString("KEY_CURRENT_YM", serverUrl);
        }
    }

    private static int secondsShown(SplashActivity splash) {
        String text = splash.jumpText.getText().toString();
        // Strips every non-digit, so text showing 3 gives 3; this works only while the text holds
        // a single number.
        return Integer.parseInt(text.replaceAll("\\D", ""));
    }

    private static void swipeLeft(SplashActivity splash) {
        long t = SystemClock.uptimeMillis();
        int w = splash.getResources().getDisplayMetrics().widthPixels;
        // The finger goes down at 90 percent of the screen width and up at 10 percent 100 ms
        // later, at the same height, with no move events in between.
        splash.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 300, 0));
        splash.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, 300, 0));
    }
}
