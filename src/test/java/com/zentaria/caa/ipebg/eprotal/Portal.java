package com.zentaria.caa.ipebg.eprotal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zentaria.baselib.SPUtils;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.download.CustomComponentHolder;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.BaseFileServiceUIGuard;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zentaria.baselib.utils.CrashHandler;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server, started once per run, and the app pointed at it
 * through its own setting (KEY_CURRENT_YM) as a run on a device would store it.
 */
public final class Portal {
    private static StubServer server;
    /** The application whose test has had the process-wide state below made fresh. */
    private static Application freshFor;

    private Portal() {
    }

    public static StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer();
            System.setProperty("zentaria.portal.url", server.start());
        }
        // Each test's application installs the one CrashHandler again, which then names itself as the
        // handler to fall back on; a device does this once.
        if (CrashHandler.getInstance().mDefaultHandler == CrashHandler.getInstance()) {
            CrashHandler.getInstance().mDefaultHandler = null;
        }
        // Each test has a new application; the app keeps its preferences in a static field.
        SPUtils.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("eprotal", Context.MODE_PRIVATE);
        SPUtils.getInstance().putString("KEY_CURRENT_YM", server.getBaseUrl());
        SPUtils.with(null).save("innerNet", ZentariaHttpClient.NetWorkType.INNER_NET.ordinal());
        if (freshFor != RuntimeEnvironment.getApplication()) {
            freshFor = RuntimeEnvironment.getApplication();
            freshProcessState();
        }
        return server;
    }

    /**
     * What the app and its libraries keep in statics for the process, made as a new process has it:
     * each test has a new application with its own storage, a device keeps one per process.
     */
    private static void freshProcessState() throws Exception {
        // androidx FileProvider caches each authority's roots, paths of the storage of the application
        // that first asked.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The photo menu keeps <external storage>/Pictures/ in a static field, set when its class loads.
        PopPhotoWin.picturesPath = Environment.getExternalStorageDirectory() + "/Pictures/";
        // The quick-tap check keeps the time of the last tap: none yet.
        Field lastTap = TimeUtil.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        // FileDownloader keeps its database (opened on the first application) and its connection to the
        // download service of an earlier test: both let go, as an unbind would, so they are made anew.
        CustomComponentHolder.getImpl().setInitCustomMaker(null);
        Field handler = FileDownloadServiceProxy.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Object guard = handler.get(FileDownloadServiceProxy.getImpl());
        if (guard instanceof BaseFileServiceUIGuard && ((BaseFileServiceUIGuard<?, ?>) guard).isConnected()) {
            Method release = BaseFileServiceUIGuard.class.getDeclaredMethod("releaseConnect", boolean.class);
            release.setAccessible(true);
            release.invoke(guard, false);
        }
    }

    /**
     * FileDownloader binds its download service (a separate process on a device); Robolectric answers
     * a bind with no binder unless told which service answers: the library's own, made for this test.
     * Before writing a file of known length it asks the storage's free space, which Robolectric reports
     * as none unless told: 4 MB here.
     */
    public static void downloadService() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(bind));
        // Both processes are one here, with one message flow: the new service's handler has just taken it
        // over; the app side's gate takes it back, as the app process has it on a device (on a run's first
        // download the library sets the gate after the service, by the order its classes load).
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** Signs a user in as the login page does: the account, TID, JID and employee number stored. */
    public static StubServer.Session signIn(String empNo, String password) throws Exception {
        StubServer.Session s = server().login(empNo, password);
        SPUtils.getInstance().putString("TID", s.tid());
        SPUtils.getInstance().putString("JID", s.jid());
        SPUtils.getInstance().putString("empNo", s.empNo());
        SPUtils.getInstance().putString("KEY_USER_NAME", s.empNo());
        SPUtils.getInstance().putString("KEY_USERACCOUNT_INFO", server.accountJson(s));
        return s;
    }

    /** Runs the main looper, letting background work post back, until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As idleUntil, with the main looper's clock run on as time passes, for work that posts back in
     * timed batches (FileDownloader's messages to the main thread).
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The alert dialogs the activity shows now (the progress dialog aside). */
    public static List<AlertDialog> alerts(Activity owner) {
        List<AlertDialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && activityOf(d) == owner) {
                list.add((AlertDialog) d);
            }
        }
        return list;
    }

    private static Context activityOf(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }
}
