/*
 * Calls the methods of a web screen's script bridge directly from each test and checks their
 * effects: SPUtils values, javascript: URLs loaded back into the WebView, toasts, started
 * activities and results. The inherited helpers open a ZentariaWebViewActivity on a page URL,
 * return its bridge and WebView shadow, and run pending main-thread work. Face checks never run a
 * camera. Instead, faceResult takes the camera start out of both started-activity queues and feeds
 * a chosen compare score back as the camera's result, so one pass mark can be probed with several
 * scores. encryptForPage rebuilds the page-side cipher text that getDataString must decrypt.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.AES256Cipher;
import com.zentaria.baselib.utils.EncodeServiceUtil;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;

/**
 * The page's script calls on the "android" bridge of a web screen: session, verification,
 * decryption of page data and other web screens (issue 8, jobs 2-5). Robolectric runs no page
 * script, so each test calls the bridge methods as the page's script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends WebScreens {

    @Test
    public void sessionCallsStoreAndHandBackTheSignedInUser() throws Exception {
        StubServer server = Portal.server();
        StubServer.Session s = server.login("F2301002", "pass1002");
        ZentariaWebViewActivity a = open(server.getBaseUrl() + "appPage/login/login.html");
        ZentariaWebJs js = bridge(a);
        SPUtils sp = SPUtils.getInstance();

        // getUserInfo takes the account JSON and getToken takes the JID; between them they store
        // TID, empNo, the raw account JSON and the JID.
        js.getUserInfo(server.accountJson(s));
        js.getToken(s.jid());
        assertEquals(s.tid(), sp.getString("TID", ""));
        assertEquals("F2301002", sp.getString("empNo", ""));
        assertEquals(server.accountJson(s), sp.getString("KEY_USERACCOUNT_INFO", ""));
        assertEquals(s.jid(), sp.getString("JID", ""));

        // getRequestToken answers by loading a javascript: URL that passes the stored JID to
        // loadToken_android. idle runs that load before the URL is read.
        js.getRequestToken();
        idle();
        assertEquals("javascript:loadToken_android('" + s.jid() + "')", web(a).getLastLoadedUrl());
        sp.putString("Authorization", "Bearer abc");
        // Unlike the callbacks, loadAccessToken returns the stored Authorization value directly to
        // its caller.
        assertEquals("Bearer abc", js.loadAccessToken());

        sp.putString("push_token", "push-123");
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        js.getDeviceInfo();
        idle();
        String url = web(a).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:loadDeviceInfo_android('"));
        // The device info JSON is the single-quoted argument, so cutting between the first and
        // last quote yields it, carrying the push token and ANDROID_ID set just above.
        JSONObject info = new JSONObject(url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\'')));
        assertEquals("push-123", info.getString("deviceToken"));
        assertEquals("a1b2c3d4", info.getString("deviceId"));

        // Each getClickRate appends one record, in call order, to the JSON array under
        // APP_RECORD_INFOS, adding a non-empty currentTime and the userType EMP to the page's
        // fields. Two calls give two entries, with payslip second.
        js.getClickRate("{\"moduleCode\":\"contract\",\"moduleName\":\"My contract\",\"moduleType\":\"H5\"}");
        js.getClickRate("{\"moduleCode\":\"payslip\",\"moduleName\":\"Payslip\",\"moduleType\":\"H5\"}");
        JSONArray records = new JSONArray(sp.getString("APP_RECORD_INFOS", ""));
        assertEquals(2, records.length());
        assertEquals("payslip", records.getJSONObject(1).getString("moduleCode"));
        assertFalse(records.getJSONObject(0).getString("currentTime").isEmpty());
        assertEquals("EMP", records.getJSONObject(0).getString("userType"));

        js.getGoHome();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP plus NEW_TASK, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        js.getCloseActivity();
        // getCloseActivity finishes the screen with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void getVerifyOpensTheDataPageOnceItsCheckPasses() throws Exception {
        String base = Portal.server().getBaseUrl();
        Portal.signIn("F2301001", "pass1001");
        SPUtils.getInstance().putString("USER_INFO", "{\"empNo\":\"F2301001\",\"empName\":\"Test\"}");
        // Permissions are granted before the page opens, and the face branches below expect the
        // camera screen to be started straight away.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZentariaWebViewActivity a = open(base + "appPage/app/list.html");
        ZentariaWebJs js = bridge(a);
        String page = base + "appPage/app/contract.html";
        // Every call uses this one template and changes only verifyFlag. The page URL and title
        // are the ones assertOpened expects.
        String data = "{\"verifyFlag\":\"%s\",\"url\":\"" + page + "\",\"title\":\"My contract\"}";

        // The notValid flag needs no check, so the page opens at once.
        js.getVerify(String.format(data, "notValid"));
        assertOpened(a, page);

        js.getVerify(String.format(data, "face"));
        idle();
        // With the face flag the camera starts for request 101. A compare of 0.3 fails with a
        // toast and opens nothing, while 0.9 opens the page. Together with the 0.5 failure in the
        // next test, this puts the pass mark above 0.5 and at most 0.9.
        faceResult(a, 101, 0.3);
        assertEquals(a.getString(R.string.face_no_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        js.getVerify(String.format(data, "face"));
        idle();
        faceResult(a, 101, 0.9);
        assertOpened(a, page);

        js.getVerify(String.format(data, "password"));
        idle();
        // The password flag shows a popup instead of the camera. A wrong entry gives a toast and
        // opens nothing; the sign-in password opens the page.
        assertTrue(a.passwordPopup.popupWindow.popupWindow.isShowing());
        a.passwordPopup.passwordEdit.setText("wrong");
        a.passwordPopup.sureView.performClick();
        assertEquals(a.getString(R.string.incorrect_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.passwordPopup.passwordEdit.setText("pass1001");
        a.passwordPopup.sureView.performClick();
        assertOpened(a, page);

        // Face and password: a failed face check falls back to the password.
        js.getVerify(String.format(data, "faceAndPassword"));
        idle();
        // Request code 104 marks the combined flag. The failing 0.2 score leads to the password
        // popup instead of a toast.
        faceResult(a, 104, 0.2);
        assertTrue(a.passwordPopup.popupWindow.popupWindow.isShowing());
        a.passwordPopup.passwordEdit.setText("pass1001");
        a.passwordPopup.sureView.performClick();
        assertOpened(a, page);
    }

    @Test
    public void getFaceOpensTheCameraAndAFailedCompareIsToldToTheUser() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/list.html");
        // getFace starts the camera with request code 101, the same code the face flag of
        // getVerify uses.
        bridge(a).getFace("F2301001");
        faceResult(a, 101, 0.5);
        assertEquals(a.getString(R.string.face_no_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A pass with no page held by getVerify opens nothing.
        bridge(a).getFace("F2301001");
        faceResult(a, 101, 0.9);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginByFaceOpensTheCameraForTheEmployeeAndAFailureHandsThePageAnEmptyResult() throws Exception {
        // A passing face cannot be handed on here: the code's AES key is a 23-byte placeholder.
        Portal.server();
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/login/login.html");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // loginByFace stores the employee number and the device's ANDROID_ID as
        // KEY_FACE_LOGIN_DEVICEID and starts the camera with request 110.
        bridge(a).loginByFace("F2301002");
        idle();
        assertEquals("F2301002", SPUtils.getInstance().getString("empNo", ""));
        assertEquals("a1b2c3d4", SPUtils.getInstance().getString("KEY_FACE_LOGIN_DEVICEID", ""));
        faceResult(a, 110, 0.4);
        // A failed compare hands the page an empty string through loadFaceResult_android and
        // blanks the stored device id.
        assertEquals("javascript:loadFaceResult_android('')", web(a).getLastLoadedUrl());
        assertEquals("", SPUtils.getInstance().getString("KEY_FACE_LOGIN_DEVICEID", ""));

    }

    @Test
    public void getDataStringDecryptsThePageDataWithTheTimeKeyAndHandsItBack() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/list.html");
        String json = "{\"orderNo\":\"A-17\",\"amount\":\"12.50\",\"shop\":\"Mary's\"}";
        // The cipher text is made for the signed-in employee and JID at the current time, and
        // decrypting it must give the JSON back unchanged.
        bridge(a).getDataString(encryptForPage(s.empNo(), s.jid(), json));
        idle();
        // JSONObject.quote wraps the JSON in double quotes and escapes its inner quotes, so the
        // apostrophe in the shop name cannot end the javascript: argument.
        assertEquals("javascript:loadDataString_android(" + JSONObject.quote(json) + ")", web(a).getLastLoadedUrl());

        // Data that is no cipher text at all: nothing reaches the page, the user is told.
        bridge(a).getDataString("abcd");
        idle();
        // Only the toast's fixed leading text is matched, and the last loaded URL is still the one
        // from the earlier success.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解密失败"));
        assertEquals("javascript:loadDataString_android(" + JSONObject.quote(json) + ")", web(a).getLastLoadedUrl());
    }

    @Test
    public void getOtherWebOpensAnotherWebScreenOnTheCurrentServer() throws Exception {
        String base = Portal.server().getBaseUrl();
        ZentariaWebViewActivity a = open(base + "appPage/app/list.html");
        // The link points at another host. Only the part from appPage/ on is kept and joined to
        // the current server base, and the other fields pass through unchanged as extras.
        bridge(a).getOtherWeb("{\"url\":\"https://portal-one.example/eportal-app/appPage/app/contract.html?id=7\","
                + "\"title\":\"My contract\",\"close\":\"Y\",\"addWater\":\"Y\",\"pullRefresh\":\"Y\","
                + "\"loadMore\":\"N\",\"refreshMsg\":\"reloadList\"}");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The new screen is started for result with request code 304 and the NEW_TASK flag set.
        assertEquals(304, started.requestCode);
        Intent i = started.intent;
        assertEquals(ZentariaWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(base + "appPage/app/contract.html?id=7", i.getStringExtra("url"));
        assertEquals("My contract", i.getStringExtra("title"));
        assertEquals("Y", i.getStringExtra("close"));
        assertEquals("Y", i.getStringExtra("addWater"));
        assertEquals("Y", i.getStringExtra("pullRefresh"));
        assertEquals("N", i.getStringExtra("loadMore"));
        assertEquals("reloadList", i.getStringExtra("refreshMsg"));
    }

    /**
     * Checks that the camera screen was started for result with the expected request code, then
     * delivers RESULT_OK with the chosen compare score through receiveResult, as the camera screen
     * would.
     */
    private static void faceResult(ZentariaWebViewActivity a, int requestCode, double compare) {
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, camera.requestCode);
        assertEquals(MainCarmeraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // A start for result also sits in the plain started-activity queue. Popping it here keeps
        // the camera intent out of later getNextStartedActivity checks, both in assertOpened and
        // in the assertNull calls.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", compare));
    }

    /**
     * Pops the next started activity and expects a web screen with the given URL and the My
     * contract title that every getVerify call here uses.
     */
    private static void assertOpened(ZentariaWebViewActivity a, String url) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        assertEquals("My contract", next.getStringExtra("title"));
    }

    /** What the page's server does: AES with the key built from JID, route id and the minute. */
    private static String encryptForPage(String empNo, String jid, String json) throws Exception {
        // The JID is doubled until it has at least 116 characters; a 20-character JID grows to 40,
        // 80, then 160. Each key window is 16 wide, so 116 leaves room for starts up to 100, and b
        // is never more than 99.
        StringBuilder keys = new StringBuilder(jid);
        while (keys.length() < 116) {
            keys.append(keys);
        }
        // Formats the current time minus the default zone's raw offset, without daylight saving,
        // using the app's own time format.
        String time = EncodeServiceUtil.timeFormat.format(
                new Date(System.currentTimeMillis() - TimeZone.getDefault().getRawOffset()));
        // The route id is the last five characters of the employee number, which gives 1001 for
        // F2301001.
        int route = Integer.parseInt(empNo.substring(empNo.length() - 5));
        // Takes the cube root of the reversed time digits plus the route. a is the integer part
        // and b the first two decimals: a root of 20.437 gives a = 20 and b = 43, so the key is
        // keys[20,36) + keys[43,59).
        double root = Math.cbrt(Integer.parseInt(new StringBuilder(time).reverse().toString()) + route);
        int a = (int) root;
        int b = (int) (root % 1 * 100);
        String key = keys.substring(a, a + 16) + keys.substring(b, b + 16);
        // The AES output is URL-encoded before it goes to getDataString.
        return URLEncoder.encode(AES256Cipher.encrypt(json, key), "UTF-8");
    }
}
