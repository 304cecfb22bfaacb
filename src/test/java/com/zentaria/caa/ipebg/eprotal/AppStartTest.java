/*
 * Starts the app the way a launcher does. It resolves the launch intent from the package manager,
 * builds that activity and waits for the splash to show two welcome images from the server. It
 * then runs the clock so the splash starts the main screen, builds MainActivity from that intent
 * and checks its four tabs. save draws each window into an ARGB bitmap and writes a PNG, which
 * relies on native graphics mode.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.zentaria.caa.ipebg.eprotal.activity.splash.SplashActivity;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The program's start, as its host does it: the stand-in server runs, the launcher activity named
 * in the manifest starts, the splash shows the server's welcome images and moves on to the main
 * screen with its four tabs. A PNG of each screen goes to target/screens/.
 * Run alone: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAtTheLauncherAndReachesTheFourTabs() throws Exception {
        Portal.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the manifest's launcher entry, so the test follows whichever
        // activity the manifest declares.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(splash instanceof SplashActivity);
        LinearLayout dots = splash.findViewById(R.id.show_point);
        // show_point gets one dot per welcome image, so two children means both images arrived.
        Portal.idleUntil(() -> dots.getChildCount() == 2);
        save(splash, "1-splash");

        // Four seconds of main-looper time lets the splash's delayed hand-off run before the
        // started intent is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so MainActivity receives whatever the splash put in
        // it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout tabs = main.findViewById(R.id.alphaIndicator);
        assertEquals(4, tabs.getChildCount());
        save(main, "2-main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
