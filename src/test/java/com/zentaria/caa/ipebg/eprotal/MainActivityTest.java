/*
 * Robolectric tests of the main screen and of what the pages' JavaScript bridge asks of it. The
 * first test switches tabs, checks that the Me tab without a session starts the login page for
 * result code 10, then signs in on the server and feeds back RESULT_OK. The other tests start from
 * signedInMain and call the bridge object that is registered on the Home WebView. They cover the
 * password, face, and face-then-password checks before a page opens, a phone call that waits for
 * its permission, and a token sent into the WebView named by an id. The helpers read Robolectric's
 * queues of started activities, and drain empties them so each check sees only what its own step
 * started.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6, jobs 2 and 3: the main screen's four tabs and login, and the local broadcasts the
 * pages' bridge sends to it (password, face, face then password, phone call, token).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchPagesAndMeWithoutLoginOpensLoginThenReturnsHome() throws Exception {
        Portal.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Setup can start activities, so they are dropped here; otherwise the assertNull below
        // would see them.
        drain(main);
        main.tabsIndicator.getChildAt(1).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        main.tabsIndicator.getChildAt(2).performClick();
        assertEquals(2, main.viewPager.getCurrentItem());
        // Tabs 1 and 2 only move the pager and start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.tabsIndicator.getChildAt(3).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, login.requestCode);
        assertEquals(ZentariaWebViewActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getStringExtra("url").endsWith("appPage/login/login.html"));
        drain(main);

        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        // Both flags are set true so that the asserts after the result can show that the result
        // handler cleared them.
        main.appFragment.loadDataFlag = true;
        main.meFragment.loadDataFlag = true;
        // Delivers the result to onActivityResult with the request code of the login start, 10.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals("Y", SPUtils.getInstance().getString("KEY_LOGIN_STATE", ""));
        assertFalse(main.appFragment.loadDataFlag);
        assertFalse(main.meFragment.loadDataFlag);
        // Home loads its page again, now with the session.
        String home = Portal.server().getBaseUrl() + "api/index/loadPage.action?TID=" + s.tid() + "&JID=" + s.jid();
        Portal.idleUntil(() -> home.equals(shadowOf(main.homeFragment.webView).getLastLoadedUrl()));

        // Signed in, the Me tab simply shows.
        main.tabsIndicator.getChildAt(3).performClick();
        assertEquals(3, main.viewPager.getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The Me page's loads answer before the test ends.
        Portal.idleUntil(() -> main.meFragment.loadingDialog == null);
    }

    @Test
    public void passwordCheckComparesTheTypedPasswordsMd5WithTheAccount() throws Exception {
        MainActivity main = signedInMain();
        // The verify JSON names a check ("password") and the page to open once that check passes.
        bridge(main).getVerify(page("password"));
        idle();
        assertTrue(main.pwdWindow.popupWindow.popupWindow.isShowing());

        // The account signed in with pass1001, so pass1002 must fail: the app shows the
        // incorrect_pwd toast and starts nothing.
        main.pwdWindow.passwordEdit.setText("pass1002");
        main.pwdWindow.sureView.performClick();
        assertEquals(main.getString(R.string.incorrect_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.pwdWindow.passwordEdit.setText("pass1001");
        main.pwdWindow.sureView.performClick();
        // The right password opens the page named in the JSON and closes the popup.
        assertOpened(main);
        assertFalse(main.pwdWindow.popupWindow.popupWindow.isShowing());
    }

    @Test
    public void faceCheckOpensThePageOnlyFromACompareOfAtLeast065() throws Exception {
        MainActivity main = signedInMain();
        // A pass reaching a main screen made anew while the camera was open: no page held, none opens.
        main.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("compare", 0.9));
        assertNull(nextOpened(main));

        // With these three permissions granted, getVerify starts the camera directly and requests
        // no permissions first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge(main).getVerify(page("face"));
        idle();
        ShadowActivity.IntentForResult camera = nextForResult(main, 301);
        // A score of 0.6 is below 0.65, so the app shows the face_no_pass toast and opens no page.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.6));
        assertEquals(main.getString(R.string.face_no_pass), ShadowToast.getTextOfLatestToast());
        assertNull(nextOpened(main));

        bridge(main).getVerify(page("face"));
        idle();
        camera = nextForResult(main, 301);
        // Exactly 0.65 opens the page, so the limit counts as a pass.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.65));
        assertOpened(main);
    }

    @Test
    public void faceThenPasswordFallsBackToThePasswordPopup() throws Exception {
        MainActivity main = signedInMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge(main).getVerify(page("faceAndPassword"));
        idle();
        // The face-then-password check starts the camera with request code 303, not 301.
        ShadowActivity.IntentForResult camera = nextForResult(main, 303);
        // A failed score of 0.3 shows the password popup instead of opening the page; the right
        // password then opens it.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", 0.3));
        assertNull(nextOpened(main));
        assertTrue(main.pwdWindow.popupWindow.popupWindow.isShowing());
        main.pwdWindow.passwordEdit.setText("pass1001");
        main.pwdWindow.sureView.performClick();
        assertOpened(main);
    }

    @Test
    public void phoneCallWaitsForThePermission() throws Exception {
        MainActivity main = signedInMain();
        bridge(main).getCallPhone("0123456");
        idle();
        // Without CALL_PHONE the bridge asks for it with request code 305 and does not start a
        // call yet.
        assertEquals(305, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not send the permission answer by itself, so the test grants the
        // permission and calls the handler with code 305.
        main.onRequestPermissionsResult(305, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123456", call.getDataString());
    }

    @Test
    public void tokenRequestIsAnsweredIntoTheWebViewNamedByItsId() throws Exception {
        MainActivity main = signedInMain();
        String jid = SPUtils.getInstance().getString("JID", "");
        // The id picks the WebView that gets the token: 9000 goes to the Life WebView and 10000 to
        // the Home WebView. Both get the stored JID.
        bridge(main).getRequestToken_android("9000");
        idle();
        assertEquals("javascript:loadToken_android('" + jid + "')",
                shadowOf(main.lifeFragment.webView).getLastLoadedUrl());
        bridge(main).getRequestToken_android("10000");
        idle();
        assertEquals("javascript:loadToken_android('" + jid + "')",
                shadowOf(main.homeFragment.webView).getLastLoadedUrl());
    }

    /**
     * The server session and stored IDs are set before the activity is built, so the screen starts
     * signed in.
     */
    private static MainActivity signedInMain() throws Exception {
        Portal.server();
        Portal.signIn("F2301001", "pass1001");
        // The Me tab stores the user's info on showing (MePresenter).
        SPUtils.getInstance().putString("USER_INFO", "{\"empNo\":\"F2301001\",\"empName\":\"F2301001\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drain(main);
        return main;
    }

    private static ZentariaWebMainJs bridge(MainActivity main) {
        // Every bridge call in these tests goes through this one object registered on the Home
        // WebView, yet its answers can reach other screens.
        return (ZentariaWebMainJs) shadowOf(main.homeFragment.webView).getJavascriptInterface("android");
    }

    /**
     * Builds the bridge JSON, with the given check, the title "Salary" and the salary page under
     * the server base URL; assertOpened expects these values.
     */
    private static String page(String verifyFlag) {
        return "{\"verifyFlag\":\"" + verifyFlag + "\",\"title\":\"Salary\",\"url\":\""
                + SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "appPage/salary.html\"}";
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity main, int requestCode) {
        // Checks that the camera activity was started with the expected request code, then drains
        // the queues so later reads see only the steps that follow.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(MainCarmeraActivity.class.getName(), next.intent.getComponent().getClassName());
        drain(main);
        return next;
    }

    private static Intent nextOpened(MainActivity main) {
        // Each call takes one entry from the queue and gives null when the queue is empty.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpened(MainActivity main) {
        Intent web = nextOpened(main);
        assertEquals(ZentariaWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("appPage/salary.html"));
        assertEquals("Salary", web.getStringExtra("title"));
    }

    /** Drops what was started so far (the storage permission request of the Home tab, ...). */
    private static void drain(MainActivity main) {
        // Each call removes one entry, so the loop ends when the queue is empty; plain starts and
        // starts for a result are kept in separate queues.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
