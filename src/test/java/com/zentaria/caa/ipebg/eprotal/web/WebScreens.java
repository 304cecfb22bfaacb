/*
 * Test base for ZentariaWebViewActivity: open launches it through Robolectric with the given url
 * and a fixed title, and keeps its controller so the @After hook can pause it. Subclasses call
 * open first, then use the returned activity to reach the web view's shadow and the object
 * registered as the "android" JavaScript interface, and call idle to drain queued main-looper
 * work.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Opens a web screen for a test and pauses it afterwards; its bridge, web view and main looper. */
abstract class WebScreens {

    private ActivityController<ZentariaWebViewActivity> controller;

    @After
    public void closeScreen() {
        // Null when a test never called open, so there is nothing to pause.
        if (controller != null) {
            controller.pause();
        }
    }

    ZentariaWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZentariaWebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Page");
        controller = Robolectric.buildActivity(ZentariaWebViewActivity.class, intent).setup();
        return controller.get();
    }

    static ZentariaWebJs bridge(ZentariaWebViewActivity a) {
        // Null when nothing is registered under "android"; a registered object of another type
        // fails the cast.
        return (ZentariaWebJs) web(a).getJavascriptInterface("android");
    }

    static ShadowWebView web(ZentariaWebViewActivity a) {
        return shadowOf(a.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
