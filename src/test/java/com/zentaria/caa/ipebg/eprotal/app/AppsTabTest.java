/*
 * Drives the Apps tab of MainActivity through Robolectric against the StubServer that Portal sets
 * up, signing a user in and waiting for the grouped app list before each test acts. The helpers
 * lay the list out at a fixed size and read it back as text, so assertions compare a string such
 * as "[Common apps][Office]Attendance;" with the rows actually laid out. Tiles are found by group
 * index and name, then clicked or long-clicked. Started activities, toasts, popups and the
 * server's recorded calls show the outcome, and waits run the main looper through idle() or
 * Portal.idleUntil.
 */
package com.zentaria.caa.ipebg.eprotal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zentaria.baselib.LogRecordUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.PreferencesUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.app.fragment.AppFragment;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.caa.ipebg.eprotal.web.videoWeb.FoxVideoWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The Apps tab (AppFragment, tab 1 of MainActivity) against the stand-in server: the grouped list,
 * edit mode for the common apps, the opening gates, web and native apps, click records and the
 * log upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AppsTabTest {

    /**
     * Set by showAppsTab and replaced whenever a test builds a new main screen, so the helpers
     * read the current one.
     */
    private MainActivity main;
    private AppFragment apps;
    /**
     * The signed-in session's TID; the list cache key is "AppInfo_List_" followed by this value.
     */
    private String tid;

    /** Signs F2301001 in, starts the main screen and goes to the Apps tab until the server's list is shown. */
    private void openAppsTab() throws Exception {
        Portal.server();
        tid = Portal.signIn("F2301001", "pass1001").tid();
        // Grants camera and storage permissions up front, so no later step stops at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showAppsTab();
    }

    /** Starts the main screen on the Apps tab and waits until the server's list is shown. */
    private void showAppsTab() throws Exception {
        // Builds the activity through setup and selects page 1, the Apps tab, whose fragment is
        // then kept in apps.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(1);
        apps = main.appFragment;
        // Both conditions must hold: a cached list under this TID, and three groups in the
        // adapter.
        Portal.idleUntil(() -> !PreferencesUtils.getString(main, "AppInfo_List_" + tid).isEmpty()
                && apps.adapter.getGroupCount() == 3);
        // One more idle lets layout work posted after the adapter change run before the tests read
        // rows.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the rows now shown: group headers, and the app names inside the grids. */
    private String shown() {
        // Measures and lays out the list at 1080 by 20000 pixels so every row becomes a child
        // view; a RecyclerView only creates children for rows inside its bounds, so a smaller
        // height would drop rows from the text.
        apps.expandRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        apps.expandRecyclerView.layout(0, 0, 1080, 20000);
        StringBuilder sb = new StringBuilder();
        RecyclerView list = apps.expandRecyclerView;
        // Header rows are plain TextViews and add "[name]"; any other row is a grid that is
        // searched for app-name views, each adding "name;".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                sb.append('[').append(((TextView) row).getText()).append(']');
            } else {
                collectNames(row, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Walks the view tree depth first; a view with the app-name id adds its text and is not
     * descended further.
     */
    private static void collectNames(View v, StringBuilder sb) {
        if (v.getId() == R.id.fragment_search_recycle1_item_appName) {
            sb.append(((TextView) v).getText()).append(';');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectNames(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private View header(String text) {
        // Lays the list out first so that its children are current.
        shown();
        for (int i = 0; i < apps.expandRecyclerView.getChildCount(); i++) {
            View row = apps.expandRecyclerView.getChildAt(i);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) return row;
        }
        // The message lays the list out again and lists everything shown.
        throw new AssertionError("no header " + text + " in " + shown());
    }

    /** The tile of the app in the given group (0 = common apps); null when not shown there. */
    private View tile(int group, String name) {
        shown();
        RecyclerView list = apps.expandRecyclerView;
        // Counts the headers seen: the first header sets g to 0 (common apps), so rows after the
        // second header belong to group 1. With "[Common apps][Office]Attendance;", tile(1,
        // "Attendance") finds Attendance once g reaches 1. A folded group has no rows, so its
        // tiles give null.
        int g = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                g++;
            } else if (g == group) {
                View found = findTile(row, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findTile(View v, String name) {
        // A tile root is matched on its own name only; a tile with another name returns null
        // without its children being searched.
        if (v.getId() == R.id.itemRelativeLayout) {
            TextView t = v.findViewById(R.id.fragment_search_recycle1_item_appName);
            return name.contentEquals(t.getText()) ? v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findTile(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        idle();
        // Starts made through the activity are queued on its shadow, and starts made through the
        // application context on the application's shadow, so both are checked, the activity
        // first. Each call removes the intent it returns.
        Intent i = shadowOf(main).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void typePassword(String password) {
        // Fills the password popup's field and presses its confirm view; the idle runs the check
        // and any start or toast it posts.
        apps.passwordWin.passwordEdit.setText(password);
        apps.passwordWin.sureView.performClick();
        idle();
    }

    private boolean passwordShowing() {
        return apps.passwordWin.popupWindow.popupWindow.isShowing();
    }

    private void faceResult(int requestCode, double compare) {
        // A gated opening starts the camera for a result, and its intent must name
        // MainCarmeraActivity.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainCarmeraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // Robolectric also queues that start among the plain started activities; taking it off
        // leaves nextStarted() for the app's own start.
        shadowOf(main).getNextStartedActivity();
        // The "compare" extra carries the face score that the fragment weighs against its
        // threshold.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("compare", compare));
        idle();
    }

    @Test
    public void listIsLoadedCachedPerUserAndShownInFoldingGroups() throws Exception {
        openAppsTab();
        String cached = PreferencesUtils.getString(main, "AppInfo_List_" + tid);
        // The cache holds the raw list, so the codes of apps in the folded Services group appear
        // as well.
        assertTrue(cached.contains("attendance") && cached.contains("roster"));
        // At first the common-apps group is empty, Office is unfolded and Services is folded.
        assertEquals("[Common apps][Office]Attendance;Payslip;Contracts;My contract;[Services]", shown());
        // A fresh install keeps the face threshold of the first app that names one.
        assertEquals("0.65", SPUtils.getInstance().getString("KEY_FACE_SCORE", ""));

        // Each header tap toggles its group: Services opens, then Office folds.
        header("Services").performClick();
        header("Office").performClick();
        assertEquals("[Common apps][Office][Services]Service desk;Canteen;Roster;Video help;", shown());

        // Another user's list is kept under that user's TID; the first user's cache stays.
        main.finish();
        String other = Portal.signIn("F2301002", "pass1002").tid();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(1);
        Portal.idleUntil(() -> !PreferencesUtils.getString(main, "AppInfo_List_" + other).isEmpty());
        assertEquals(cached, PreferencesUtils.getString(main, "AppInfo_List_" + tid));
    }

    @Test
    public void listAnsweredAfterTheViewHasGoneTouchesNothing() throws Exception {
        openAppsTab();
        // The server's answer comes after the view has gone (onDestroyView detaches it).
        apps.getPresenter().loadAppList();
        apps.getPresenter().detachView(false);
        // Runs the main looper for two wall-clock seconds so the late answer is delivered; the
        // test passes when nothing throws.
        long end = System.currentTimeMillis() + 2000;
        Portal.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void editModeAddsAndRemovesCommonAppsKeptAcrossReload() throws Exception {
        openAppsTab();
        // Long-clicking a tile enters edit mode and shows the right toolbar view.
        assertTrue(tile(1, "Attendance").performLongClick());
        idle();
        assertEquals(View.VISIBLE, apps.groupToolbarRightView.getVisibility());
        // The tile's corner image adds Attendance to group 0, the common apps.
        tile(1, "Attendance").findViewById(R.id.itemRelativeLayoutImageView).performClick();
        idle();
        assertNotNull(tile(0, "Attendance"));
        // The right toolbar view ends edit mode and keeps the change, and the corner images hide
        // again.
        apps.groupToolbarRightView.performClick();
        idle();
        assertEquals(View.GONE, apps.groupToolbarRightView.getVisibility());
        assertEquals(View.GONE, tile(0, "Attendance").findViewById(R.id.itemRelativeLayoutImageView).getVisibility());

        // A new main screen of the same session reads the common apps back; removing one and
        // cancelling keeps it.
        // The list cache is dropped so the wait below ends only once the server's list is shown.
        main.finish();
        PreferencesUtils.putString(main, "AppInfo_List_" + tid, "");
        showAppsTab();
        assertNotNull(tile(0, "Attendance"));
        // Any tile's long-click enters edit mode; here it is Payslip, and then Attendance is
        // removed from group 0.
        tile(1, "Payslip").performLongClick();
        idle();
        tile(0, "Attendance").findViewById(R.id.itemRelativeLayoutImageView).performClick();
        idle();
        assertNull(tile(0, "Attendance"));
        // The left toolbar view leaves edit mode and hides itself, and Attendance is shown in
        // group 0 again.
        apps.groupToolbarLeftView.performClick();
        idle();
        assertEquals(View.GONE, apps.groupToolbarLeftView.getVisibility());
        assertNotNull(tile(0, "Attendance"));

        tile(1, "Payslip").performLongClick();
        idle();
        tile(0, "Attendance").findViewById(R.id.itemRelativeLayoutImageView).performClick();
        // Removing it and then pressing the right view keeps the removal.
        apps.groupToolbarRightView.performClick();
        idle();
        assertNull(tile(0, "Attendance"));
    }

    @Test
    public void openingIsGatedByValidType() throws Exception {
        openAppsTab();
        String web = ZentariaWebViewActivity.class.getName();
        // Attendance has no gate, so the web screen starts at once.
        tile(1, "Attendance").performClick();
        assertEquals(web, nextStarted().getComponent().getClassName());

        // password: empty and wrong passwords are refused, the account's password opens the app
        tile(1, "Payslip").performClick();
        idle();
        // Payslip asks for a password in a popup.
        assertTrue(passwordShowing());
        typePassword("");
        assertEquals(main.getString(R.string.no_pwd), ShadowToast.getTextOfLatestToast());
        typePassword("wrong");
        assertEquals(main.getString(R.string.incorrect_pwd), ShadowToast.getTextOfLatestToast());
        // Neither the empty nor the wrong password starts anything.
        assertNull(nextStarted());
        typePassword("pass1001");
        assertEquals(web, nextStarted().getComponent().getClassName());
        // The account's password starts the app and closes the popup.
        assertFalse(passwordShowing());

        // face: the camera first; below 0.65 nothing opens, at 0.65 the app opens
        tile(1, "My contract").performClick();
        // A score of 0.6 is refused with a toast, while 0.65, equal to the threshold, opens the
        // app; scores at the threshold pass.
        faceResult(201, 0.6);
        assertEquals("分数不达标", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        tile(1, "My contract").performClick();
        faceResult(201, 0.65);
        assertEquals(web, nextStarted().getComponent().getClassName());

        // face and password: a failed face check falls back to the password
        header("Services").performClick();
        tile(2, "Video help").performClick();
        faceResult(202, 0.3);
        // A failed face check shows the password popup instead of a toast.
        assertTrue(passwordShowing());
        typePassword("pass1001");
        assertEquals(FoxVideoWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // signed out: the gated apps ask for a login
        SPUtils.getInstance().remove("KEY_USERACCOUNT_INFO");
        tile(1, "Payslip").performClick();
        idle();
        assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertFalse(passwordShowing());
        // Clearing the toasts means the next check can only pass on a new login toast.
        ShadowToast.reset();
        tile(1, "My contract").performClick();
        idle();
        assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void webAppOpensAtServerAddressAndNativeAppIsLaunchedOrDownloaded() throws Exception {
        StubServer server = Portal.server();
        openAppsTab();
        tile(1, "Attendance").performClick();
        Intent web = nextStarted();
        // The address is the server base plus "appPage/app/" and the app's page, and the title
        // extra is the app's name.
        assertEquals(server.getBaseUrl() + "appPage/app/attendance.html", web.getStringExtra("url"));
        assertEquals("Attendance", web.getStringExtra("title"));

        header("Services").performClick();
        // An entry with client info opens with it, encrypted, as the address's query.
        tile(2, "Canteen").performClick();
        String canteen = nextStarted().getStringExtra("url");
        // Only checks that a non-empty query follows the "?", not its content.
        assertTrue(canteen, canteen.startsWith(server.getBaseUrl() + "appPage/app/canteen.html?") && !canteen.endsWith("?"));

        // Installing a package with the app's package name makes the tile launch it.
        PackageInfo roster = new PackageInfo();
        roster.packageName = "com.zentaria.roster";
        shadowOf(main.getPackageManager()).installPackage(roster);
        tile(2, "Roster").performClick();
        Intent launch = nextStarted();
        // The launch targets the package's MainActivity and passes the employee number as
        // "userNO".
        assertEquals("com.zentaria.roster.MainActivity", launch.getComponent().getClassName());
        assertEquals("F2301001", launch.getStringExtra("userNO"));

        // Without the package, the tile offers a download; Portal.downloadService() is set up
        // before the click.
        shadowOf(main.getPackageManager()).deletePackage("com.zentaria.roster");
        Portal.downloadService();
        tile(2, "Roster").performClick();
        idle();
        // Confirming the dialog starts the download and shows the progress dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(apps.progressDialog);
        Intent install = null;
        long end = System.currentTimeMillis() + 15000;
        // The download runs off the main thread, so each turn sleeps 20 ms of real time and
        // advances the main looper by 50 ms, for at most 15 seconds, until an install intent is
        // queued.
        while (install == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            install = nextStarted();
        }
        assertNotNull(install);
        // The install intent carries the APK MIME type, and the progress dialog is cleared by
        // then.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull(apps.progressDialog);
    }

    @Test
    public void eachOpeningIsRecordedAndSentToTheServer() throws Exception {
        StubServer server = Portal.server();
        openAppsTab();
        // Records already on the server are counted, so get(before) is the one this click adds.
        int before = server.getClickRecords().size();
        tile(1, "Attendance").performClick();
        // The click is stored locally under APP_RECORD_INFOS before it is sent.
        assertTrue(SPUtils.getInstance().getString("APP_RECORD_INFOS", "").contains("attendance"));
        Portal.idleUntil(() -> server.getClickRecords().size() > before);
        JsonObject record = server.getClickRecords().get(before);
        assertEquals("attendance", record.get("moduleCode").getAsString());
        assertEquals("F2301001", record.get("empNo").getAsString());
        assertEquals("EMP", record.get("userType").getAsString());
        // Once sent, the local record store is emptied.
        Portal.idleUntil(() -> SPUtils.getInstance().getString("APP_RECORD_INFOS", "").isEmpty());
    }

    @Test
    public void quickTapsOnTheTitleUploadTheLogFile() throws Exception {
        StubServer server = Portal.server();
        openAppsTab();
        // Writes a one-line log at the path the log utility reports, creating its folder first.
        File log = new File(LogRecordUtils.getInstance().getLogPath());
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        int before = server.getStoredFiles().size();
        // Five quick taps after the first one.
        View title = apps.getView().findViewById(R.id.toolbarTitle);
        // Six taps: the first starts the streak and the five after it trigger the upload.
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        Portal.idleUntil(() -> server.getStoredFiles().size() > before);
        StubServer.StoredFile stored = server.getStoredFiles().values().stream()
                .filter(f -> f.name().equals(log.getName())).findFirst().get();
        // The upload goes to "fileTransfer/logCollect" with the employee number in lower case as
        // the "empno" field.
        assertEquals("fileTransfer/logCollect", stored.path());
        assertEquals("f2301001", stored.fields().get("empno"));
        assertEquals("log line", new String(stored.bytes(), StandardCharsets.UTF_8));
        // The log file is deleted after the upload.
        Portal.idleUntil(() -> !log.exists());
    }
}
