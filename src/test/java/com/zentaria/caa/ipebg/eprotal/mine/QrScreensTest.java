/*
 * Tests the QR download screen and the QR scanner screen with Robolectric and the StubServer.
 * Native graphics mode gives the QR bitmap real pixels, which ZXing decodes for comparison with
 * the server's download address. The scanner is fed texts by calling its capture helper's callback
 * through reflection, and encrypt builds content the scanner can decrypt. This lets each branch of
 * the scan handling run without a camera.
 */
package com.zentaria.caa.ipebg.eprotal.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.king.zxing.OnCaptureCallback;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.AESOperatorUtil;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mine.about.QrDownActivity;
import com.zentaria.caa.ipebg.eprotal.mine.qr.ScanQRCodeActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The download QR screen (About) and the scanner screen (Me tab). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScreensTest {

    @Test
    public void downloadQrShowsTheServersAddressAndFiveQuickTapsUploadTheCrashLog() throws Exception {
        StubServer server = Portal.signIn("F2301001", "pass1001") != null ? Portal.server() : null;
        QrDownActivity qr = Robolectric.buildActivity(QrDownActivity.class).setup().get();
        Portal.idleUntil(() -> qr.qrImage.getDrawable() != null);
        // Reads every pixel into an ARGB array, the form ZXing's luminance source takes.
        Bitmap bm = ((BitmapDrawable) qr.qrImage.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        assertEquals(server.getBaseUrl() + "appPage/download/download.html", text);

        File log = new File(qr.getCacheDir(), "crash-1.log");
        java.nio.file.Files.write(log.toPath(), "crash trace".getBytes(StandardCharsets.UTF_8));
        // The crash log to upload is found through the KEY_CACHE_FILE_LASTEST setting, which now
        // points at this file.
        SPUtils.getInstance().putString("KEY_CACHE_FILE_LASTEST", log.getPath());
        int before = server.getStoredFiles().size();
        // The first tap starts a streak at 0; five quick taps after it make the count 5.
        for (int i = 0; i < 6; i++) {
            qr.qrImage.performClick();
        }
        // The upload is done once the file is deleted, and exactly one stored file is added.
        Portal.idleUntil(() -> !log.exists());
        assertEquals(before + 1, server.getStoredFiles().size());
        assertTrue(server.getStoredFiles().values().stream()
                .anyMatch(f -> "crash trace".equals(new String(f.bytes(), StandardCharsets.UTF_8))));
    }

    @Test
    public void scannerHandlesEmptyAssetAddressAndEncryptedContent() throws Exception {
        Portal.server();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        // An empty text gives the qr_invalid toast and keeps the screen open.
        scanned(scan, "");
        assertEquals(scan.getString(R.string.qr_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // Encrypted content is decrypted and its type read; nothing opens and the screen stays.
        scanned(scan, encrypt("{\"type\":\"sign\"}"));
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());

        // A plain address opens the web screen with it and finishes the scanner.
        scanned(scan, "http://example.invalid/page.html");
        Intent web = shadowOf(scan).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.invalid/page.html", web.getStringExtra("url"));
        assertTrue(scan.isFinishing());

        // When launched with key "codeScanAssets", the scanner returns the raw text as "qrContent"
        // with RESULT_OK instead of opening anything.
        Intent forAssets = new Intent().putExtra("key", "codeScanAssets");
        ScanQRCodeActivity assets = Robolectric.buildActivity(ScanQRCodeActivity.class, forAssets).setup().get();
        scanned(assets, "ASSET-0042");
        assertEquals(Activity.RESULT_OK, shadowOf(assets).getResultCode());
        assertEquals("ASSET-0042", shadowOf(assets).getResultIntent().getStringExtra("qrContent"));
        assertTrue(assets.isFinishing());
    }

    /** Hands a decoded text to the screen as the capture helper does. */
    private static void scanned(ScanQRCodeActivity scan, String text) throws Exception {
        // The callback is a private field of the helper, so it is read through reflection and
        // called the way a decode would call it.
        Field f = scan.captureHelper.getClass().getDeclaredField("onCaptureCallback");
        f.setAccessible(true);
        ((OnCaptureCallback) f.get(scan.captureHelper)).onResultCallback(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The counterpart of AESOperatorUtil.decryptWithKey, with the instance's own key and iv. */
    private static String encrypt(String plain) throws Exception {
        AESOperatorUtil aes = AESOperatorUtil.getInstance();
        // Uses AES in CBC mode with PKCS5 padding. The key bytes are taken as US-ASCII and the IV
        // with the platform default charset, and the output is Base64 with no line breaks.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(aes.iv.getBytes()));
        return android.util.Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
    }
}
