/*
 * Drives MainActivity's Home tab against the test server. The first test covers the update dialog
 * and the apk download, ending in an installer intent. The second covers a failed auto-login that
 * clears the session and opens the login page. The third covers the home page load and its
 * JavaScript bridge, whose calls start activities for result. The test answers those requests
 * through the shadow activity and checks the javascript: URL last sent to the WebView.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** Issue 6, job 4: the Home tab's version check and apk download, auto-login, page and results. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Portal.server();
        Portal.signIn("F2301001", "pass1001");
        Application app = RuntimeEnvironment.getApplication();
        Portal.downloadService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exactly one alert, the update offer. Its positive button starts the download that
        // creates the progress dialog.
        Portal.idleUntil(() -> Portal.alerts(main).size() == 1);
        Portal.alerts(main).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.homeFragment.progressDialog);

        // The downloader hands its messages to the main thread in timed batches: let the clock run.
        Portal.runUntil(() -> main.homeFragment.progressDialog == null);
        // The apk is written under external Download/apk and must be the only file there.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/apk");
        File[] apks = dir.listFiles();
        assertEquals(1, apks.length);
        assertTrue(apks[0].length() > 0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider, with read permission
        // granted, rather than a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.zentaria.caa.ipebg.eprotal.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedAutoLoginClearsTheSessionAndOpensLogin() throws Exception {
        String base = Portal.server().getBaseUrl();
        Portal.signIn("F2301001", "pass1001");
        // The stored JID no longer belongs to a session on the server.
        SPUtils.getInstance().putString("JID", "expired-jid");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update offer, the relogin notice and the auto-login failure.
        Portal.idleUntil(() -> Portal.alerts(main).size() == 3);
        // Index 2 is the third alert, the auto-login failure, in the order given above.
        AlertDialog autoLoginFailed = Portal.alerts(main).get(2);
        autoLoginFailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SPUtils.getInstance().getString("TID", ""));
        assertEquals("", SPUtils.getInstance().getString("empNo", ""));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("url").endsWith("appPage/login/login.html"));
    }

    @Test
    public void homePageLoadsWithBridgeAndScanFacePhotoResultsReachThePage() throws Exception {
        StubServer server = Portal.server();
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        SPUtils.getInstance().putString("Authorization", "SESSION=s1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(main.homeFragment.webView);
        Portal.idleUntil(() -> web.getLastLoadedUrl() != null);
        // loadPage carries the session's TID and JID as query parameters.
        assertEquals(server.getBaseUrl() + "api/index/loadPage.action?TID=" + s.tid() + "&JID=" + s.jid(),
                web.getLastLoadedUrl());
        // The stored authorization goes with the page as its cookie.
        assertEquals("SESSION=s1", CookieManager.getInstance().getCookie(web.getLastLoadedUrl()));
        // The page reaches the bridge under the name "android".
        ZentariaWebMainJs bridge = (ZentariaWebMainJs) web.getJavascriptInterface("android");

        bridge.codeScanAssets();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, scan.requestCode);
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qrContent", "A'1"));
        // The quote in the scanned text is escaped with a backslash, so it cannot close the
        // JavaScript string literal.
        assertEquals("javascript:loadScan('A\\'1')", web.getLastLoadedUrl());

        bridge.getFace("{}");
        ShadowActivity.IntentForResult face = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, face.requestCode);
        shadowOf(main).receiveResult(face.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.7));
        // A compare of 0.7 maps to 'Y' and 0.5 to 'N', so the pass line lies above 0.5 and at or
        // below 0.7.
        assertEquals("javascript:loadFace('Y')", web.getLastLoadedUrl());
        bridge.getFace("{}");
        face = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(face.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.5));
        assertEquals("javascript:loadFace('N')", web.getLastLoadedUrl());

        // The camera permission granted for the page's photo request (102) opens the photo menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        main.homeFragment.photoPopup.takePhotoView.performClick();
        ShadowActivity.IntentForResult photo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(501, photo.requestCode);
        String photoPath = main.homeFragment.photoPopup.photoPath;
        File taken = new File(photoPath);
        taken.getParentFile().mkdirs();
        // The test creates the file itself because Robolectric runs no camera app, and the result
        // handler expects it to exist.
        assertTrue(taken.createNewFile());
        // A null data intent is enough, since the page receives photoPath rather than anything
        // from the result intent.
        shadowOf(main).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:getCamera('" + photoPath + "')", web.getLastLoadedUrl());
    }
}
