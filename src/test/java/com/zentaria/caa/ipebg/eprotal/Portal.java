package com.zentaria.caa.ipebg.eprotal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.CrashHandler;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server, started once per run, and the app pointed at it
 * through its own setting (KEY_CURRENT_YM) as a run on a device would store it.
 */
public final class Portal {
    private static StubServer server;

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
        return server;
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
}
