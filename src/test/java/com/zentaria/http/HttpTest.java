/*
 * Robolectric tests that run the app's HTTP clients against the server returned by
 * Portal.server(). Each request is asynchronous: a listener stores its outcome in atomic holders,
 * and Portal.idleUntil waits until a predicate over those holders becomes true. The first test
 * covers an app API answer, the relogin broadcast and token reset on an expired token, and whether
 * a download client sends to the address it was built with. The second uploads random bytes,
 * checks what the server stored and the progress totals, then downloads them back. It also checks
 * a download into a folder that cannot be made and that progress reaches only the current
 * listener.
 */
package com.zentaria.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.config.Constants;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.app.AppRetrofitClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.VersionBean;
import com.zentaria.http.download.DownloadUtil;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.zentaria.http.interfaces.OnFileProgressListener;
import com.zentaria.http.uploadFile.RetrofitClient;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The http library's jobs against the stand-in server: an app API call, the relogin notice on an
 * expired token, and a file moved up and down with progress.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    @Test
    public void appCallGetsItsAnswerAndAnExpiredTokenAsksForRelogin() throws Exception {
        Portal.server();
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<HttpResult<VersionBean>> version = new AtomicReference<>();
        AppRetrofitClient.getInstance().getVersion(listener(version));
        // Blocks until the callback has run; listener throws on onError rather than setting the
        // holder.
        Portal.idleUntil(() -> version.get() != null);
        assertEquals("SUCCESS", version.get().getState());
        assertEquals("2.1.0", version.get().getData().getVersion());

        AtomicReference<Intent> notice = new AtomicReference<>();
        // Registered before the getUserInfo call so the broadcast sent while handling its answer
        // is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notice.set(intent);
            }
        }, new IntentFilter(MyApplication.ACTION_RELOGIN));
        AtomicReference<HttpResult<LoginUserInfo>> info = new AtomicReference<>();
        AppRetrofitClient.getInstance().getUserInfo("no-such-tid", listener(info));
        // Waits for both the result and the broadcast, since either may arrive first.
        Portal.idleUntil(() -> info.get() != null && notice.get() != null);
        assertEquals("TOKEN_UNVALID", info.get().getState());
        // The relogin broadcast carries the same message as the failed result, in its "msg" extra.
        assertEquals(info.get().getMsg(), notice.get().getStringExtra("msg"));
        // The empty default tells a missing key apart from the stored "0".
        assertEquals("0", SPUtils.getInstance().getString("KEY_TOKEN_UPDATE_TIME", ""));

        // Each page's file address is asked at its own server.
        Portal.signIn("F2301001", "pass1001");
        AtomicReference<Object> refused = new AtomicReference<>();
        ZentariaHttpClient.getInstance().getDownloadRetrofitClient("http://127.0.0.1:1/eportal-app/api/doc/downLoadMobileFile")
                .getDownloadFileNew("F0", outcome(refused));
        Portal.idleUntil(() -> refused.get() != null);
        assertTrue(refused.get() instanceof Throwable);
        AtomicReference<Object> answered = new AtomicReference<>();
        ZentariaHttpClient.getInstance().getDownloadRetrofitClient(Portal.server().getBaseUrl() + "api/doc/downLoadMobileFile")
                .getDownloadFileNew("F0", outcome(answered));
        Portal.idleUntil(() -> answered.get() != null);
        assertEquals("文件不存在", ((HttpResult<?>) answered.get()).getMsg());
    }

    @Test
    public void aFileGoesUpAndComesBackWithProgress() throws Exception {
        StubServer server = Portal.server();
        byte[] bytes = new byte[50000];
        // A fixed seed gives the same 50000 bytes on every run.
        new Random(7).nextBytes(bytes);
        File dir = Files.createTempDirectory("transfer").toFile();
        File file = new File(dir, "report.bin");
        Files.write(file.toPath(), bytes);

        Progress<HttpResult> up = new Progress<>();
        RetrofitClient.getInstance().upLoadFileAndDatas("fileTransfer/upload", "report.bin", "F2301002", "F2301001",
                "0", "ANDROID", "0", "0", "monthly", file, up);
        // Waits on either outcome so a failed upload ends the wait instead of running until
        // idleUntil gives up.
        Portal.idleUntil(() -> up.result.get() != null || up.error.get() != null);
        assertEquals("SUCCESS", up.result.get().getState());
        // The last progress report equals the whole file on both counts, 50000 of 50000.
        assertEquals(bytes.length, up.current.get());
        assertEquals(bytes.length, up.total.get());
        // The upload answer's data is a map; its "fileId" is the key under which the server keeps
        // the stored file.
        String id = (String) ((Map<?, ?>) up.result.get().getData()).get("fileId");
        StubServer.StoredFile stored = server.getStoredFiles().get(id);
        assertArrayEquals(bytes, stored.bytes());
        // Form fields are stored by name: the second argument string becomes toUserName and the
        // ninth becomes comment.
        assertEquals("F2301002", stored.fields().get("toUserName"));
        assertEquals("monthly", stored.fields().get("comment"));

        // An address on the file server goes to the same path on the portal.
        Progress<HttpResult> viaFileServer = new Progress<>();
        RetrofitClient.getInstance().upLoadFileAndDatas(Constants.OUTER_FILE_URL + "fileTransfer/upload", "report.bin",
                "F2301002", "F2301001", "0", "ANDROID", "0", "0", "monthly", file, viaFileServer);
        Portal.idleUntil(() -> viaFileServer.result.get() != null || viaFileServer.error.get() != null);
        String viaId = (String) ((Map<?, ?>) viaFileServer.result.get().getData()).get("fileId");
        // The stored path has no file-server prefix, showing the request reached the portal at the
        // relative path.
        assertEquals("fileTransfer/upload", server.getStoredFiles().get(viaId).path());

        Progress<File> down = new Progress<>();
        // The download address comes from the upload answer, not from a constant.
        String url = (String) ((Map<?, ?>) up.result.get().getData()).get("url");
        DownloadUtil.getInstance().downloadFileWithData(url, id, "F2301002", "F2301001", "ANDROID",
                dir + "/in", "copy.bin", down);
        Portal.idleUntil(() -> down.result.get() != null || down.error.get() != null);
        assertArrayEquals(bytes, Files.readAllBytes(down.result.get().toPath()));
        assertEquals(bytes.length, down.current.get());
        assertEquals(bytes.length, down.total.get());

        // A folder that cannot be made (a file holds its name) is a failure, not a file.
        Progress<File> blocked = new Progress<>();
        DownloadUtil.getInstance().downloadFileWithData(url, id, "F2301002", "F2301001", "ANDROID",
                file + "/in", "copy.bin", blocked);
        Portal.idleUntil(() -> blocked.result.get() != null || blocked.error.get() != null);
        assertNotNull(blocked.error.get());

        // A later download reports to its own listener only.
        long calls = down.calls.get();
        Progress<File> again = new Progress<>();
        DownloadUtil.getInstance().downloadFileWithData(url, id, "F2301002", "F2301001", "ANDROID",
                dir + "/in", "again.bin", again);
        Portal.idleUntil(() -> again.result.get() != null || again.error.get() != null);
        assertEquals(bytes.length, again.current.get());
        // An unchanged count proves the earlier listener got no progress from this download.
        assertEquals(calls, down.calls.get());
    }

    /**
     * For calls expected to succeed: any error becomes an AssertionError wrapping the cause.
     */
    private static <T> OnAppResultListener<T> listener(AtomicReference<T> into) {
        return new OnAppResultListener<T>() {
            @Override
            public void onSuccess(T t) {
                into.set(t);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        };
    }

    private static OnAppResultListener<HttpResult> outcome(AtomicReference<Object> into) {
        return new OnAppResultListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult result) {
                into.set(result);
            }

            @Override
            public void onError(Throwable e) {
                into.set(e);
            }
        };
    }

    /**
     * Keeps the last progress values and the number of progress calls. Result and error are
     * separate holders so a wait can end on either.
     */
    private static class Progress<T> implements OnFileProgressListener<T> {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicLong current = new AtomicLong();
        final AtomicLong total = new AtomicLong();
        final AtomicLong calls = new AtomicLong();

        @Override
        public void onLoadSuccess(T t) {
            result.set(t);
        }

        @Override
        public void onLoadFail(Throwable e) {
            error.set(e);
        }

        @Override
        public void onProgress(long current, long total) {
            // Counted on every report so a test can tell whether this listener was still being
            // called.
            calls.incrementAndGet();
            this.current.set(current);
            this.total.set(total);
        }
    }
}
