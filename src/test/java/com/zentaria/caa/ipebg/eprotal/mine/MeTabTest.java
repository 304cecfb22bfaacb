/*
 * Drives the Me tab of MainActivity through Robolectric against the StubServer from Portal, after
 * a Portal sign-in that stores the session. openMeTab selects the tab and waits for the user's
 * name and the two function pages. The tests then click views, deliver activity and permission
 * results by hand, and check toasts, started intents, stored settings and what the server
 * received. Helpers query the server for the saved picture and for whether a TID still lists
 * functions, and write small PNG files for the camera and album flows.
 */
package com.zentaria.caa.ipebg.eprotal.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mine.about.AboutMeActivity;
import com.zentaria.caa.ipebg.eprotal.mine.fragment.MeFragment;
import com.zentaria.caa.ipebg.eprotal.mine.qr.ScanQRCodeActivity;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/** The Me tab (MeFragment) as MainActivity hosts it as its fourth tab. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Selects tab 3 and waits until both function WebViews exist and the user's name has been
     * filled in.
     */
    private static MainActivity openMeTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabsIndicator.setTabCurrenItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        MeFragment me = main.meFragment;
        Portal.idleUntil(() -> me.webViews != null && me.webViews.size() == 2 && me.nameText.getText().length() > 0);
        return main;
    }

    @Test
    public void showsTheUserAndOneTokenFedPagePerFunction() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        MeFragment me = openMeTab().meFragment;
        assertEquals("F2301001", me.accountText.getText().toString());
        assertTrue(me.nameText.getText().length() > 0);
        assertTrue(me.deptText.getText().length() > 0);
        assertTrue(shadowOf(me.webViews.get(0)).getLastLoadedUrl().endsWith("appPage/app/salary.html"));
        assertTrue(shadowOf(me.webViews.get(1)).getLastLoadedUrl().endsWith("appPage/app/contract.html"));

        // The second page asks for its token through its bridge; only that page receives it.
        WebView second = me.webViews.get(1);
        ((ZentariaWebMainJs) shadowOf(second).getJavascriptInterface("android"))
                .getRequestToken_android(String.valueOf(second.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge answers with a javascript: URL that calls loadToken_android with the
        // session's JID, while the first page's last URL is still its own page.
        assertEquals("javascript:loadToken_android(\"" + s.jid() + "\")", shadowOf(second).getLastLoadedUrl());
        assertTrue(shadowOf(me.webViews.get(0)).getLastLoadedUrl().endsWith("salary.html"));

        // Asking with no id, the pages are counted in turn from the first.
        WebView first = me.webViews.get(0);
        ((ZentariaWebMainJs) shadowOf(first).getJavascriptInterface("android")).getRequestToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:loadToken_android(\"" + s.jid() + "\")", shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void pictureTapAsksPermissionsThenSendsTheCameraOrAlbumPicture() throws Exception {
        Portal.signIn("F2301002", "pass1002");
        MainActivity main = openMeTab();
        MeFragment me = main.meFragment;
        me.headImage.performClick();
        // Permissions not yet granted: the request (102) goes out and no popup is made.
        assertNull(me.popPhotoWin);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission results, so the test calls
        // onRequestPermissionsResult itself with request code 102.
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertNotNull(me.popPhotoWin);
        assertTrue(me.popPhotoWin.popupWindow.popupWindow.isShowing());

        // Camera (501) reporting OK with no picture written: the failure is told, the loading closed.
        me.popPhotoWin.takePhotoView.performClick();
        // Reports RESULT_OK with no data, while no file exists at the popup's path.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.fail_capture), ShadowToast.getTextOfLatestToast());
        assertNull(me.loadingDialog);

        // Camera (501): the picture written to the popup's path is uploaded and shown.
        me.headImage.performClick();
        me.popPhotoWin.takePhotoView.performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a red PNG at the popup's photo path before the result arrives.
        writePng(new File(me.popPhotoWin.photoPath), Color.RED);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload is done once the server holds a picture for F2301002 and the stored head-icon
        // value names that employee.
        Portal.idleUntil(() -> picture("F2301002") != null
                && SPUtils.getInstance().getString("KEY_HEADICON", "").contains("F2301002"));

        // Album (502): the chosen file is uploaded the same way.
        me.headImage.performClick();
        assertTrue(me.popPhotoWin.popupWindow.popupWindow.isShowing());
        me.popPhotoWin.albumView.performClick();
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePng(picked, Color.BLUE);
        // Keeps the old array so the wait can see a different array come back after the album
        // upload; the comparison is by reference.
        byte[] before = picture("F2301002");
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Portal.idleUntil(() -> picture("F2301002") != before);

        // Cancel closes the popup.
        me.headImage.performClick();
        me.popPhotoWin.cancelView.performClick();
        assertFalse(me.popPhotoWin.popupWindow.popupWindow.isShowing());

        // Permissions taken away again: a later grant shows the (already made) popup again.
        app.denyPermissions(Manifest.permission.CAMERA);
        me.headImage.performClick();
        // Without the camera permission, the tap does not show the popup again.
        assertFalse(me.popPhotoWin.popupWindow.popupWindow.isShowing());
        app.grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(me.popPhotoWin.popupWindow.popupWindow.isShowing());
    }

    @Test
    public void entriesOpenTheAiPageTheScannerSettingsAndAbout() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        MainActivity main = openMeTab();
        View root = main.meFragment.getView();
        // Drains the starts made while the tab opened.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only the entries' own starts are looked at
        }
        root.findViewById(R.id.fragment_ai_server).performClick();
        // The AI entry starts its screen only after a server answer, so the test waits for a
        // queued start.
        Portal.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent ai = shadowOf(main).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), ai.getComponent().getClassName());
        assertTrue(ai.getStringExtra("url").startsWith(Portal.server().getBaseUrl()));

        main.meFragment.scanImage.performClick();
        assertEquals(ScanQRCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.fragment_me_set).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.fragment_me_about).performClick();
        assertEquals(AboutMeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutTellsTheServerClearsTheSessionAndShowsSignedOut() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        MainActivity main = openMeTab();
        MeFragment me = main.meFragment;
        // Logout clears TID and JID at once, empties the user texts and returns the pager to page
        // 0.
        main.meFragment.getView().findViewById(R.id.tv_logout).performClick();
        assertEquals("", SPUtils.getInstance().getString("TID", ""));
        assertEquals("", SPUtils.getInstance().getString("JID", ""));
        assertEquals("", me.nameText.getText().toString());
        assertEquals("", me.accountText.getText().toString());
        assertEquals(0, main.viewPager.getCurrentItem());
        // The server dropped the session: the old TID no longer lists the functions.
        Portal.idleUntil(() -> !tidValid(s.tid()));
    }

    @Test
    public void loadingClosesWhenNoUserOrFunctionsCome() throws Exception {
        Portal.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MeFragment me = main.meFragment;
        // No TID stored: nothing is asked.
        me.getPresenter().loadUserInfo();
        // With no TID stored, no loading dialog is made.
        assertNull(me.loadingDialog);
        // A TID the server no longer knows: neither answer is SUCCESS.
        SPUtils.getInstance().putString("TID", "ended");
        me.getPresenter().loadUserInfo();
        // With a TID the server rejects, each load still closes its loading dialog.
        Portal.idleUntil(() -> me.loadingDialog == null);
        me.getPresenter().loadFunctions();
        Portal.idleUntil(() -> me.loadingDialog == null);
    }

    /**
     * Wraps the server's checked exception in an AssertionError so that the call can be used
     * inside idleUntil lambdas.
     */
    private static byte[] picture(String empNo) {
        try {
            return Portal.server().getPicture(empNo);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the server still takes the TID (it lists the Me functions only for a live session). */
    private static boolean tidValid(String tid) {
        // Sends a plain GET to the function-list endpoint with type=mypage; a body containing
        // "SUCCESS" means the TID is live. Any I/O error fails the test.
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Portal.server().getBaseUrl()
                    + "api/index/getIndexFunList.action?type=mypage&TID=" + tid).openConnection();
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8").contains("SUCCESS");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a 40 by 40 pixel image in one color as a PNG at quality 100, creating the parent
     * folder first.
     */
    private static void writePng(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
