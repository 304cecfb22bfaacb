/*
 * Robolectric test of what happens when the server rejects the session. A splash screen and a main
 * screen are opened on a signed-in session, then a request is made that the server answers with
 * TOKEN_UNVALID. The test checks that only the main screen shows one alert dialog. It then checks
 * that pressing the dialog's positive button clears the stored session keys and starts the login
 * page from the application.
 */
package com.zentaria.caa.ipebg.eprotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.activity.splash.SplashActivity;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Issue 6, job 6: a TOKEN_UNVALID answer brings every open screen but the splash to relogin. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {

    @Test
    public void tokenUnvalidAnswerShowsReloginDialogAndOkClearsSessionAndOpensLogin() throws Exception {
        String base = Portal.server().getBaseUrl();
        Portal.signIn("F2301001", "pass1001");
        // The splash is opened too, so the test can show that it gets no dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog shows before the rejected call, so the one found later comes from that call.
        assertEquals(0, Portal.alerts(main).size());

        // Any call the server answers with TOKEN_UNVALID, here a logout of an unknown user.
        boolean[] answered = {false};
        ZentariaHttpClient.getInstance().getAppRetrofitClient().logout("no-such-tid", "", new OnAppResultListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult result) {
                answered[0] = true;
            }

            @Override
            public void onError(Throwable e) {
                answered[0] = true;
            }
        });
        Portal.idleUntil(() -> answered[0]);
        // An extra idle runs any work that the callback posted, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // Portal.alerts counts only showing alert dialogs owned by the given activity, not
        // progress dialogs.
        List<AlertDialog> shown = Portal.alerts(main);
        assertEquals(1, shown.size());
        assertEquals(0, Portal.alerts(splash).size());
        assertTrue(shown.get(0).isShowing());
        shown.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String key : new String[]{"TID", "JID", "empNo", "KEY_USER_NAME", "KEY_USERACCOUNT_INFO"}) {
            // The key is passed as the message, so a failure names the key that was not cleared.
            assertEquals(key, "", SPUtils.getInstance().getString(key, ""));
        }
        // The login page is started from the application context, so it is read from the
        // application's queue, not the activity's.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(base + "appPage/login/login.html", login.getStringExtra("url"));
    }
}
