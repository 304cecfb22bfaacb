/*
 * Opens the web screen and the video web screen from intent extras and checks what a page sees:
 * which address loads, the toolbar, watermark and pull-to-refresh, back handling, load errors,
 * link routing, full-screen video, JavaScript confirms and the video page's face and decode paths.
 * Each test builds its screens through open, which records their controllers so closeScreens can
 * pause them afterwards. Most checks read the WebView's Robolectric shadow, whose last loaded URL,
 * reload and go-back counts show what the screen did, and drive the screen's WebViewClient and
 * WebChromeClient directly with hand-built requests and errors.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.web.videoWeb.FoxVideoWebViewActivity;
import com.zentaria.http.ZentariaHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The web screens as a page sees them: opened from their extras, the toolbar, the page's load
 * errors and links, and the video page's full-screen view (issue 8, jobs 1, 10, 11).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Every controller built by open in the current test, in order, for closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // The screens' local receivers are static-wide: pause them so the next test's
        // broadcasts reach only its own screen.
        for (ActivityController<?> c : opened) {
            // A runtime failure from one controller is swallowed so the loop still reaches the
            // rest.
            try {
                c.pause();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Extras come as key-value pairs, e.g. "url", u, "title", t gives two extras; an odd count
     * throws on the missing value. setup takes the screen through create, start and resume.
     */
    private <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static ShadowWebView web(Activity a) {
        // Both screen types hold their WebView under R.id.video_webview, so this works for either.
        return shadowOf((android.webkit.WebView) a.findViewById(R.id.video_webview));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the toolbar's bounds
    public void opensTheUrlOrOuterUrlWithTheBarsWatermarkAndRefreshTheExtrasAskFor() throws Exception {
        String base = Portal.server().getBaseUrl();
        Portal.signIn("F2301001", "pass1001");
        String url = base + "appPage/app/contract.html";
        ZentariaWebViewActivity a = open(ZentariaWebViewActivity.class, "url", url, "outerUrl", url + "?outer=1",
                "title", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_center), "close", "Y", "addWater", "Y", "pullRefresh", "Y", "loadMore", "Y");
        // The inner network applies here, so the plain url loads, not the outer one.
        assertEquals(url, web(a).getLastLoadedUrl());
        assertTrue(web(a).getJavascriptInterface("android") instanceof ZentariaWebJs);
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_toolbar_layout).getVisibility());
        TextView title = a.findViewById(R.id.act_toolbar_title);
        assertEquals(a.getString(R.string.msg_center), title.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_web_titleClose).getVisibility());
        // The title stands clear of Back and Close, whole.
        assertTrue(title.getLeft() >= a.findViewById(R.id.act_web_titleClose).getRight());
        // No characters of the title's first line are cut off.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount()); // the page and the watermark over it
        SmartRefreshLayout refresh = a.findViewById(R.id.refreshLayout);
        assertTrue(ReflectionHelpers.getField(refresh, "mEnableRefresh"));
        assertTrue(ReflectionHelpers.getField(refresh, "mEnableLoadMore"));
        ((OnRefreshListener) ReflectionHelpers.getField(refresh, "mRefreshListener")).onRefresh(refresh);
        assertEquals(1, web(a).getReloadInvocations());
        ((OnLoadMoreListener) ReflectionHelpers.getField(refresh, "mLoadMoreListener")).onLoadMore(refresh);
        assertEquals("javascript:loadMoreData_android()", web(a).getLastLoadedUrl());

        // On the outer network the outer address is loaded; without title, close, watermark
        // or refresh extras the bars stay hidden and pulling does nothing.
        SPUtils.with(null).save("innerNet", ZentariaHttpClient.NetWorkType.OUTER_NET.ordinal());
        FoxVideoWebViewActivity v = open(FoxVideoWebViewActivity.class, "url", url, "outerUrl", url + "?outer=1");
        assertEquals(url + "?outer=1", web(v).getLastLoadedUrl());
        assertTrue(web(v).getJavascriptInterface("android") instanceof ZentariaWebJs);
        assertEquals(View.GONE, v.findViewById(R.id.act_toolbar_layout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.act_web_titleClose).getVisibility());
        assertEquals(1, ((ViewGroup) v.findViewById(android.R.id.content)).getChildCount());
        SmartRefreshLayout vRefresh = v.findViewById(R.id.refreshLayout);
        assertFalse(ReflectionHelpers.getField(vRefresh, "mEnableRefresh"));
        assertFalse(ReflectionHelpers.getField(vRefresh, "mEnableLoadMore"));
    }

    @Test
    public void toolbarBackGoesBackInThePageThenReturnsItsResultAndCloses() throws Exception {
        String base = Portal.server().getBaseUrl();
        ZentariaWebViewActivity a = open(ZentariaWebViewActivity.class, "url", base + "appPage/app/contract.html",
                "title", "My contract", "refreshMsg", "reloadApps");
        TextView back = a.findViewById(R.id.act_toolbar_left);
        // With history, Back goes back in the page and the screen stays open.
        web(a).setCanGoBack(true);
        back.performClick();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());

        web(a).setCanGoBack(false);
        back.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Without history, Back finishes with RESULT_OK and echoes the refreshMsg extra.
        assertEquals("reloadApps", shadowOf(a).getResultIntent().getStringExtra("refreshMsg"));
    }

    @Test
    public void loadErrorsShowThe404PageAndSwitchToTheOtherServer() throws Exception {
        Portal.server();
        ZentariaWebViewActivity a = open(ZentariaWebViewActivity.class, "url", "https://portal-a.example/eportal-app/x.html");
        // The current server is set after opening, so only its value at error time counts.
        SPUtils.getInstance().putString("KEY_CURRENT_YM", "https://portal-a.example/eportal-app/");
        WebViewClient client = web(a).getWebViewClient();
        // Code -2 is the platform's host-lookup failure: the screen shows the bundled 404 page and
        // saves the other server as current.
        client.onReceivedError(a.webView, request("https://portal-a.example/eportal-app/x.html"), error(-2));
        assertEquals("file:///android_asset/404.html", web(a).getLastLoadedUrl());
        assertEquals("https://portal-b.example:8443/eportal-app/", SPUtils.getInstance().getString("KEY_CURRENT_YM", ""));
        // The bundled 404 page exists and has at least one byte.
        assertTrue(a.getAssets().open("404.html").read() >= 0);

        // Any other error keeps the page as it is.
        client.onReceivedError(a.webView, request("https://portal-b.example:8443/eportal-app/x.html"), error(-1));
        assertEquals("file:///android_asset/404.html", web(a).getLastLoadedUrl());
        assertEquals("https://portal-b.example:8443/eportal-app/", SPUtils.getInstance().getString("KEY_CURRENT_YM", ""));
    }

    @Test
    public void linksToOtherAppsGoOutAndWebLinksLoadInPlace() throws Exception {
        String base = Portal.server().getBaseUrl();
        ZentariaWebViewActivity a = open(ZentariaWebViewActivity.class, "url", base + "appPage/app/contract.html");
        WebViewClient client = web(a).getWebViewClient();

        // A non-web scheme is handled by the screen (true) and sent to another app with
        // ACTION_VIEW in a new task.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "weixin://dl/business/?t=abc"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("weixin://dl/business/?t=abc"), out.getData());
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(client.shouldOverrideUrlLoading(a.webView, "alipays://platformapi/startapp?appId=1"));
        assertEquals(Uri.parse("alipays://platformapi/startapp?appId=1"), shadowOf(a).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(a.webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Evil;end");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("zxing", intent.getScheme());
        assertEquals("com.example.scan", intent.getPackage());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A selector naming one of the app's own screens is dropped as the component is.
        client.shouldOverrideUrlLoading(a.webView, "intent://scan/#Intent;scheme=zxing;SEL;component="
                + a.getPackageName() + "/" + MainActivity.class.getName() + ";end");
        intent = shadowOf(a).getNextStartedActivity();
        assertNull(intent.getSelector());
        assertNull(intent.getComponent());

        // A page address with the cbf=NB query leaves the WebView as a view intent.
        client.shouldOverrideUrlLoading(a.webView, base + "appPage/app/other.html?cbf=NB");
        assertEquals(Uri.parse(base + "appPage/app/other.html?cbf=NB"), shadowOf(a).getNextStartedActivity().getData());
        // A plain page address loads in the same WebView and starts nothing.
        client.shouldOverrideUrlLoading(a.webView, base + "appPage/app/other.html");
        assertEquals(base + "appPage/app/other.html", web(a).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void videoFullScreenShowsInLandscapeAndBackLeavesIt() throws Exception {
        String base = Portal.server().getBaseUrl();
        FoxVideoWebViewActivity a = open(FoxVideoWebViewActivity.class, "url", base + "appPage/app/contract.html");
        WebChromeClient chrome = web(a).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = {false};
        // The hide callback records when the screen gives the full-screen view up.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout full = a.findViewById(R.id.video_fullView);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(video, full.getChildAt(0));
        assertEquals(View.GONE, a.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        // Back is consumed: the callback runs, the holder is emptied and hidden, the page shows
        // again in portrait and the screen stays open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(hidden[0]);
        assertEquals(0, full.getChildCount());
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pageConfirmIsAnsweredWithTheButtonTapped() throws Exception {
        String base = Portal.server().getBaseUrl();
        // Both screen types are checked, each with both buttons, so each screen is run through
        // twice.
        Activity[] screens = {open(ZentariaWebViewActivity.class, "url", base + "appPage/app/contract.html"),
                open(FoxVideoWebViewActivity.class, "url", base + "appPage/app/contract.html")};
        for (Activity a : screens) {
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                JsResult[] confirmed = {null};
                // The receiver records the result it is handed.
                JsResult result = new JsResult(r -> confirmed[0] = r);
                assertTrue(web(a).getWebChromeClient().onJsConfirm(a.findViewById(R.id.video_webview), base, "Sign?", result));
                List<AlertDialog> shown = Portal.alerts(a);
                shown.get(shown.size() - 1).getButton(button).performClick();
                // Idled so the button's handling has run before the result is read.
                shadowOf(Looper.getMainLooper()).idle();
                boolean yes = button == AlertDialog.BUTTON_POSITIVE;
                // Only the positive button reaches the receiver; the negative one records a cancel
                // on the result instead.
                assertEquals(yes ? result : null, confirmed[0]);
                assertEquals(!yes, shadowOf(result).wasCancelled());
            }
        }
    }

    @Test
    public void videoPageOpensNothingForAFaceWithoutAPageOrDataThatIsNoJson() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        FoxVideoWebViewActivity v = open(FoxVideoWebViewActivity.class, "url", Portal.server().getBaseUrl() + "appPage/app/list.html");
        ((ZentariaWebJs) web(v).getJavascriptInterface("android")).getFace("F2301001");
        ShadowActivity.IntentForResult camera = shadowOf(v).getNextStartedActivityForResult();
        // Clears the plain started-activity queue after getFace's starts, so the null check below
        // sees only what the camera result causes.
        shadowOf(v).getNextStartedActivity();
        // A face result with a compare score of 0.9 opens nothing, since this page has no
        // follow-up address.
        shadowOf(v).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.9));
        assertNull(shadowOf(v).getNextStartedActivity());

        String last = web(v).getLastLoadedUrl();
        // Decoded data that is not JSON neither loads anything nor closes the screen.
        LocalBroadcastManager.getInstance(v).sendBroadcast(new Intent("BRODCAST_ACTION_DECODEDATA").putExtra("dataStr", "order A-17"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, web(v).getLastLoadedUrl());
        assertFalse(v.isFinishing());
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net error " + code;
            }
        };
    }

    /**
     * A main-frame GET with no redirect, gesture or headers, as the error handler receives for a
     * page load.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
