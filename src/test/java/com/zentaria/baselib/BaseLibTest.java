/*
 * Checks the base library's helpers against independent computations. It covers server URL choice
 * and switching kept in SharedPreferences, the crash handler's log file, Base64 zip saving and
 * extraction, AES and MD5 helpers compared with the JDK's Cipher and MessageDigest, the time-keyed
 * route cipher, JSON null handling and session clearing. The private helpers rebuild expected
 * ciphertexts and digests with the JDK, so each assertion compares the library with a second
 * calculation rather than with its own output.
 */
package com.zentaria.baselib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zentaria.baselib.utils.AES256Cipher;
import com.zentaria.baselib.utils.AESOperatorUtil;
import com.zentaria.baselib.utils.CrashHandler;
import com.zentaria.baselib.utils.EncodeServiceUtil;
import com.zentaria.baselib.utils.EncodeUtils;
import com.zentaria.baselib.utils.FileZip;
import com.zentaria.baselib.utils.MD5Utils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.http.bean.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base library's jobs: the server address, the crash log, the zip files, the ciphers and
 * digests, and JSON with null strings.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseLibTest {
    /**
     * The two known server addresses. Any automatic pick must be one of them, and switching must
     * alternate between them.
     */
    private static final String A = "https://portal-a.example/eportal-app/";
    private static final String B = "https://portal-b.example:8443/eportal-app/";

    @Test
    public void serverAddressIsChosenKeptSwitchedAndRewritten() throws Exception {
        Portal.server();
        SPUtils sp = SPUtils.getInstance();
        // Removing KEY_CURRENT_YM forces getCurrentServerUrl to make a fresh pick.
        sp.remove("KEY_CURRENT_YM");
        String chosen = AppUtils.getCurrentServerUrl();
        assertTrue(chosen, chosen.equals(A) || chosen.equals(B));
        // initServerUrl must keep an existing choice rather than pick again.
        AppUtils.initServerUrl();
        assertEquals(chosen, AppUtils.getCurrentServerUrl());

        sp.putString("KEY_CURRENT_YM", A);
        // Starting from A, each switchServer call moves to the other address: A to B, then back to
        // A.
        AppUtils.switchServer();
        assertEquals(B, AppUtils.getCurrentServerUrl());
        AppUtils.switchServer();
        assertEquals(A, AppUtils.getCurrentServerUrl());
        // resolveServerUrl rewrites a URL on the other known base to the current one, keeping the
        // path and query. URLs on unrelated hosts are left unchanged.
        assertEquals(A + "appPage/x.html?u=1", AppUtils.resolveServerUrl(B + "appPage/x.html?u=1"));
        assertEquals("https://other.example/p", AppUtils.resolveServerUrl("https://other.example/p"));

        // The retired address is replaced by a fresh pick.
        sp.putString("KEY_CURRENT_YM", "https://portal-b.example:8447/eportal-app/");
        String again = AppUtils.getCurrentServerUrl();
        assertTrue(again, again.equals(A) || again.equals(B));
    }

    @Test
    public void anUncaughtExceptionLeavesACrashLog() throws Exception {
        Portal.server();
        SPUtils.getInstance().putString("KEY_USER_NAME", "F2301001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler handler = CrashHandler.getInstance();
        // The platform handler is saved and restored in finally, so later tests get the real chain
        // back even if the wait fails.
        Thread.UncaughtExceptionHandler platform = handler.mDefaultHandler;
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Stands in for the platform's handler, which would end the process.
        handler.mDefaultHandler = (t, e) -> passedOn.set(e);
        try {
            new Thread(() -> {
                throw new IllegalStateException("boom in background");
            }).start();
            // Waits for both the handed-on exception and the recorded log path. Either alone would
            // let the file checks race the handler.
            Portal.idleUntil(() -> passedOn.get() != null
                    && SPUtils.getInstance().getString("KEY_CACHE_FILE_LASTEST", null) != null);
        } finally {
            handler.mDefaultHandler = platform;
        }
        String path = SPUtils.getInstance().getString("KEY_CACHE_FILE_LASTEST", null);
        // The expected folder is the app's external data directory plus "crash-" and the
        // lower-cased user name, for example crash-f2301001.
        String dir = Environment.getExternalStorageDirectory() + "/Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/crash-f2301001";
        assertTrue(path, path.startsWith(dir) && path.endsWith(".txt"));
        String log = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("App PackageName: " + RuntimeEnvironment.getApplication().getPackageName())
                && log.contains("IllegalStateException: boom in background"));
    }

    @Test
    public void aBase64ZipIsSavedAndUnzipped() throws Exception {
        byte[] content = "第一行\nsecond line\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A directory entry comes first, so unzip has to cope with an entry that is a folder
            // before reaching the file.
            out.putNextEntry(new ZipEntry("folder/"));
            out.putNextEntry(new ZipEntry("folder/data.txt"));
            out.write(content);
        }
        File root = Files.createTempDirectory("zip").toFile();
        // MIME Base64 wraps lines, so saveBase64File must decode wrapped input into the exact zip
        // bytes.
        FileZip.saveBase64File(Base64.getMimeEncoder().encodeToString(zip.toByteArray()), root + "/in", "a.zip");
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(new File(root, "in/a.zip").toPath()));
        // The assertion reads out/data.txt directly, so the named entry is written without its
        // folder/ prefix.
        FileZip.unzip(root + "/in/a.zip", root + "/out", "data.txt");
        assertArrayEquals(content, Files.readAllBytes(new File(root, "out/data.txt").toPath()));
    }

    @Test
    public void cipherHelpersMatchTheJdk() throws Exception {
        // A 32-character key gives a 32-byte AES key, that is AES-256.
        String key = "0123456789abcdef0123456789ABCDEF";
        String text = "工号 F2301001 & more than one block of text";
        String sealed = AES256Cipher.encrypt(text, key);
        // AES256Cipher must match CBC with a zero IV and PKCS5 padding. The text spans several
        // blocks, so chaining is exercised.
        assertArrayEquals(aes(key, new byte[16], text), Base64.getMimeDecoder().decode(sealed));
        assertEquals(text, AES256Cipher.decrypt(sealed, key));
        // EncodeUtils.encrypt takes the key first but must yield the same Base64 text.
        assertEquals(sealed, EncodeUtils.encrypt(key, text));

        String iv = "fedcba9876543210";
        // AES-128 with the first 16 key characters and an explicit IV, encoded as plain Base64
        // without line breaks.
        String own = Base64.getEncoder().encodeToString(aes(key.substring(0, 16), iv.getBytes(), text));
        assertEquals(text, AESOperatorUtil.getInstance().decryptWithKey(own, key.substring(0, 16), iv));
        // Both a wrong key and input that is not a cipher text come back as null rather than
        // throwing.
        assertNull(AESOperatorUtil.getInstance().decryptWithKey(own, "wrongwrongwrong!", iv));
        assertNull(AESOperatorUtil.decryptWithDefaultKey("not a cipher text"));
    }

    @Test
    public void routeCipherIsReadAtTheGivenTimeOrAMinuteBefore() throws Exception {
        String key = "Kq3vX9pL2mN8rT5wY1zB4cF7hJ0dG6sA";
        String route = "1234567";
        String text = "route payload";
        // The direct case: the text is sealed and read with the same time string, 150930.
        assertEquals(text, EncodeServiceUtil.decryptWithTimeFallback(route,
                URLEncoder.encode(routeSealed(key, route, "150930", text), "UTF-8"), key, "150930"));

        // Sealed a minute ago (in the helper's clock); the given time does not fit.
        String before;
        String result;
        // The whole attempt repeats if the minute rolls over during it, since before would then no
        // longer be the minute the fallback tries.
        do {
            before = minuteBefore();
            String sealed = URLEncoder.encode(routeSealed(key, route, before, text), "UTF-8");
            String wrong;
            int d = 1;
            do {
                // Tries 010000, 020000 and so on until a time differs from before and cannot open
                // the text itself, so any success must come from the fallback.
                wrong = String.format("%02d0000", d++);
            } while (wrong.equals(before) || !EncodeServiceUtil.decryptAtTime(route, sealed, key, wrong).isEmpty());
            result = EncodeServiceUtil.decryptWithTimeFallback(route, sealed, key, wrong);
        } while (!before.equals(minuteBefore()));
        assertEquals(text, result);
    }

    @Test
    public void digestsMatchTheJdk() throws Exception {
        String text = "门户 portal";
        String expected = hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, MD5Utils.md5(text));
        assertEquals(expected, com.zentaria.http.utils.MD5Utils.md5(text));
        File f = File.createTempFile("md5", ".txt");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, MD5Utils.getFileMd5(f.getPath()));
        // A missing file yields null instead of an exception.
        assertNull(MD5Utils.getFileMd5(f.getPath() + ".missing"));
    }

    @Test
    public void jsonNullStringsBecomeEmpty() {
        HttpResult<?> r = JsonUtils.fromJsonToObject("{\"state\":null,\"msg\":\"ok\",\"data\":null}", HttpResult.class);
        // A single object turns a null string field into "", while the null data field stays null.
        assertEquals("", r.getState());
        assertEquals("ok", r.getMsg());
        assertNull(r.getData());
        assertNull(r.getResult());
        List<HttpResult> list = JsonUtils.fromJsonToList("[{\"state\":\"SUCCESS\"},{\"state\":null}]", HttpResult[].class);
        assertEquals("SUCCESS", list.get(0).getState());
        // In a list, a null state stays null, so the null-to-empty rule is only checked for
        // fromJsonToObject.
        assertNull(list.get(1).getState());
        assertNull(JsonUtils.toJson(null));
    }

    @Test
    public void emptyValuesRemoveKeysAndSignOutClearsTheSession() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        SPUtils sp = SPUtils.getInstance();
        sp.putString("KEY_HEADIMG_PICNEW_F2301001", "pic");
        sp.putString("KEY_LOGIN_STATE", "x");
        // An empty value still returns true, but it removes the key, so the default comes back. A
        // null value does the same.
        assertTrue(sp.putString("KEY_LOGIN_STATE", ""));
        assertEquals("d", sp.getString("KEY_LOGIN_STATE", "d"));
        sp.putString("KEY_WEBVIEW_ID", "w");
        sp.putString("KEY_WEBVIEW_ID", null);
        assertEquals("d", sp.getString("KEY_WEBVIEW_ID", "d"));

        // clearSession must remove the server address, the session IDs, the user's data and the
        // user's head picture key.
        SPUtils.clearSession();
        for (String k : new String[]{"KEY_CURRENT_YM", "TID", "JID", "empNo", "KEY_USER_NAME",
                "KEY_USERACCOUNT_INFO", "KEY_HEADIMG_PICNEW_F2301001"}) {
            assertNull(k, sp.getString(k, null));
        }
    }

    /**
     * AES/CBC/PKCS5Padding over the key's UTF-8 bytes, so a 16-character key gives AES-128 and a
     * 32-character key AES-256.
     */
    private static byte[] aes(String key, byte[] iv, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return c.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The route cipher's key, made as EncodeServiceUtil describes it, and the sealed text. */
    private static String routeSealed(String key, String route, String time, String text) throws Exception {
        // Doubles the key until it reaches at least 116 characters, for example 32, 64, 128. This
        // keeps the 16-character slice at b, which is at most 99, in range.
        StringBuilder k = new StringBuilder(key);
        while (k.length() < 116) {
            k.append(k);
        }
        // The cube root of the reversed time plus the route's last five digits. For time 150930
        // and route 1234567: 39051 + 34567 = 73618, whose cube root is about 41.91. That gives a =
        // 41 and b = 91.
        double d = Math.cbrt(Integer.parseInt(new StringBuilder(time).reverse().toString())
                + Integer.parseInt(route.substring(route.length() - 5)));
        int a = (int) d;
        int b = (int) (d % 1 * 100);
        String aesKey = k.substring(a, a + 16) + k.substring(b, b + 16);
        return Base64.getEncoder().encodeToString(aes(aesKey, new byte[16], text));
    }

    /**
     * Now minus 60 seconds, shifted back by the default zone's raw offset before formatting. The
     * raw offset leaves out daylight saving.
     */
    private static String minuteBefore() {
        return EncodeServiceUtil.timeFormat.format(new Date(System.currentTimeMillis() - 60000
                - TimeZone.getDefault().getRawOffset()));
    }

    /**
     * Two lower-case hex digits per byte, the form both md5 helpers must return.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
