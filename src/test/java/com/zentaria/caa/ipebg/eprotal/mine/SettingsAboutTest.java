/*
 * Drives the Settings and About activities under Robolectric against a server signed in through
 * Portal, then checks the results through intents, dialogs, files and SPUtils values. The settings
 * test runs through, in order, the change-password page, the cache-clear confirm and the
 * notification switch. The About tests check the version label, the QR screen link and the update
 * check. The update check either downloads and installs a newer APK or, when the installed version
 * name equals the server's, shows a no-update message without creating a progress dialog. Waits on
 * background work go through Portal.idleUntil or Portal.runUntil conditions, not fixed delays.
 */
package com.zentaria.caa.ipebg.eprotal.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.FileUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mine.about.AboutMeActivity;
import com.zentaria.caa.ipebg.eprotal.mine.about.QrDownActivity;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The Settings and About screens opened from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void settingsChangePasswordClearCacheAndNotificationSwitch() throws Exception {
        // The session's TID is used below to build the expected password page URL.
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.fragment_set_version)).getText().toString());

        settings.findViewById(R.id.fragment_set0).performClick();
        // getNextStartedActivity pops the intent from the shadow's queue, so it returns only the
        // page opened by this click.
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), page.getComponent().getClassName());
        // Expected URL: the server base, then the password page path, then the signed-in session's
        // TID as the only query parameter.
        assertEquals(Portal.server().getBaseUrl() + "appPage/login/passwordUpdate.html?TID=" + s.tid(),
                page.getStringExtra("url"));

        // The file sits in a subdirectory, so the emptiness check below passes only if clearing
        // also removes nested directories, not just top-level files.
        File cached = new File(FileUtils.cacheDir, "sub/old.txt");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.fragment_set3).performClick();
        // The clear row asks first. The latest shown dialog is that confirm, and only its positive
        // button starts the clear.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check is polled rather than asserted once, because the listing may become empty only
        // after the click has returned.
        Portal.idleUntil(() -> new File(FileUtils.cacheDir).list().length == 0);

        Switch notify = settings.findViewById(R.id.fragmentNotification);
        // The switch starts checked. Each click toggles it and writes the new state as the string
        // "true" or "false" under NOTIFYSHOW, so two clicks give false, then true.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertEquals("false", SPUtils.getInstance().getString("NOTIFYSHOW", ""));
        notify.performClick();
        assertEquals("true", SPUtils.getInstance().getString("NOTIFYSHOW", ""));
    }

    @Test
    public void aboutShowsVersionLinksTheQrScreenAndDownloadsANewerVersion() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.fragment_bout_version)).getText().toString());
        about.findViewById(R.id.scan_qrcode_layout).performClick();
        // The QR row only has to start QrDownActivity; nothing else about that screen is checked.
        assertEquals(QrDownActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        Portal.downloadService();
        // The server has 2.1.0: confirm downloads it under the progress dialog, then installs it.
        about.findViewById(R.id.updateLayout).performClick();
        // The update check answers asynchronously, so the loop waits until an AlertDialog offering
        // the newer version is showing.
        Portal.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the confirm's handler show the progress
        // dialog before it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.progressDialog.isShowing());
        // The dialog is kept in a local so that its dismissal can still be checked after the
        // install has started.
        ProgressDialog progress = about.progressDialog;
        Application app = RuntimeEnvironment.getApplication();
        // The downloader hands its messages to the main thread in timed batches: let the clock run.
        Portal.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The installer intent is started from the application, not the activity, so it is read
        // from the application's shadow.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // ACTION_VIEW with the APK MIME type is the package-install request, and its data URI must
        // name the downloaded 2.1.0 file.
        assertTrue(install.getData().toString().endsWith("eportal-2.1.0.apk"));
        assertFalse(progress.isShowing());
        // The library reports no progress once all bytes are in (so/far == total), which for a small
        // file read at once means none: what is checked is the whole file where the installer is sent.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/apk/eportal-2.1.0.apk");
        assertTrue(apk.length() > 0);
    }

    @Test
    public void aboutSaysItIsTheLatestWhenTheVersionsMatch() throws Exception {
        // Only the server is started; the version check here runs without a sign-in.
        Portal.server();
        Application app = RuntimeEnvironment.getApplication();
        // Setting the installed version name to 2.1.0, the same version the server offers, makes
        // the two versions match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        // Clears the dialogs recorded during setup, so the wait below sees only a dialog shown
        // after the click.
        ShadowDialog.reset();
        about.findViewById(R.id.updateLayout).performClick();
        Portal.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(about.getString(R.string.download_update_no),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // With nothing to download, the progressDialog field is never assigned.
        assertEquals(null, about.progressDialog);
    }
}
