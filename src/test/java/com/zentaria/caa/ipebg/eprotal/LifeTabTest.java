/*
 * Robolectric tests of the Life tab. The first opens the main screen, taps the third tab and waits
 * for the tab's WebView to load its page from the server that Portal starts. It then checks that a
 * pull to refresh reloads that page once and that load more is passed to the page as a JavaScript
 * URL. The second checks that the presenter's content-URI lookup gives null when the query finds
 * no row and when no provider answers.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import com.zentaria.caa.ipebg.eprotal.life.fragment.LifePresenter;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Issue 6, job 5: the Life tab's page, pull to refresh and load more. */
@RunWith(RobolectricTestRunner.class)
public class LifeTabTest {

    @Test
    public void lifePageLoadsWhenShownRefreshesAndLoadsMore() throws Exception {
        // The expected page address is built from this base URL, which Portal.server() also stores
        // in the app's settings.
        String base = Portal.server().getBaseUrl();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper, so the tab click below acts on a fully built
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(main.lifeFragment.webView);
        main.tabsIndicator.getChildAt(2).performClick();
        // The page is awaited only after the tab click; the load can post back from other work, so
        // the looper is run until a URL appears, for at most 15 seconds.
        Portal.idleUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals(base + "appPage/shenghuo/shenghuo.html", web.getLastLoadedUrl());

        main.lifeFragment.refreshLayout.autoRefresh();
        // Moves the looper clock on 3 seconds so that delayed work posted by the refresh runs; the
        // reload count must be exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, web.getReloadInvocations());

        main.lifeFragment.refreshLayout.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("javascript:loadMoreData_android()", web.getLastLoadedUrl());
    }

    @Test
    public void contentPathIsMissingWhenTheQueryFindsNone() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The media store has no such row.
        assertNull(new LifePresenter().getFilePathFromContentUri(Uri.parse("content://media/external/video/media/1"), resolver));
        // No provider answers the address.
        assertNull(new LifePresenter().getFilePathFromContentUri(Uri.parse("content://nowhere/1"), resolver));
    }
}
