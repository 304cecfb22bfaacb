/*
 * Drives the two face screens under Robolectric with native graphics. Each test signs in against
 * the test server, grants camera and storage permissions with one front camera at 270 degrees, and
 * provides a reference picture, either stored directly or fetched by the screen. It then pushes
 * synthetic NV21 preview frames through the shadow camera and checks how the activity finishes or
 * what it returns. Two shadows make host graphics behave as on a device: one reorders the bytes
 * the host's bitmap pixel copy writes, and the other encodes YUV frames to JPEG in Java. Each test
 * waits with Portal.idleUntil for the screen's asynchronous setup before feeding frames.
 */
package com.jalralio.faceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.clamp;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.face;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.jpeg;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.nv21;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.sideways;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.storePicture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.activity.CameraNewActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The two on-device face screens (FoxFaceDetectActivity and CameraNewActivity): models copied,
 * the face SDK built through MyApplication, the stored reference face compared with preview
 * frames fed through the camera, and "compare" returned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FaceCameraTest.DeviceByteOrderBitmap.class, FaceCameraTest.DeviceYuvImage.class})
public class FaceCameraTest {

    /**
     * On a device an ARGB_8888 bitmap copies out as R,G,B,A bytes (the order the screens' BGR
     * conversion reads); Robolectric's host graphics copy B,G,R,A. This puts the device's order back.
     */
    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class DeviceByteOrderBitmap extends ShadowNativeBitmap {
        /**
         * Caches the probe result for every bitmap in this JVM; null means the host has not been
         * probed yet.
         */
        private static Boolean hostBgra;
        /**
         * The real Bitmap this shadow wraps, injected by Robolectric.
         */
        @RealObject
        private Bitmap bitmap;

        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            // Remembers where this copy starts, so only the bytes written by this call are swapped
            // and earlier content in a shared buffer is left alone.
            int start = dst.position();
            // Runs the real copy through the reflector, which bypasses this shadow method and so
            // does not recurse into it.
            org.robolectric.util.reflector.Reflector.reflector(DirectBitmap.class, bitmap).copyPixelsToBuffer(dst);
            // Only ARGB_8888 pixels copied into a ByteBuffer on a host that writes B,G,R,A are
            // swapped. Other configs, non-byte buffers and hosts that already write R,G,B,A pass
            // through unchanged.
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && hostBgra() && dst instanceof ByteBuffer) {
                ByteBuffer bytes = (ByteBuffer) dst;
                // Swaps byte 0 and byte 2 of each 4-byte pixel. For example, red written as
                // 00,00,ff,ff becomes ff,00,00,ff. The i + 3 bound stops before a trailing partial
                // pixel.
                for (int i = start; i + 3 < dst.position(); i += 4) {
                    byte b = bytes.get(i);
                    bytes.put(i, bytes.get(i + 2));
                    bytes.put(i + 2, b);
                }
            }
        }

        private static boolean hostBgra() {
            if (hostBgra == null) {
                // Probes once with a single pure red pixel: a B,G,R,A host writes 00,00,ff,ff and
                // an R,G,B,A host writes ff,00,00,ff.
                Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                probe.eraseColor(Color.RED);
                ByteBuffer bytes = ByteBuffer.allocate(4);
                org.robolectric.util.reflector.Reflector.reflector(DirectBitmap.class, probe).copyPixelsToBuffer(bytes);
                // For pure red, checking the first and third bytes is enough to tell the two
                // orders apart.
                hostBgra = bytes.get(0) == 0 && bytes.get(2) == (byte) 0xff;
            }
            return hostBgra;
        }
    }

    /** A device encodes a YUV frame to JPEG in native code, which Robolectric's host lacks. */
    @Implements(YuvImage.class)
    public static class DeviceYuvImage {
        @RealObject
        private YuvImage yuv;

        /**
         * Converts each NV21 pixel to RGB, builds a full-frame bitmap, crops it to rect and
         * encodes it with Bitmap.compress, so the screens get a real JPEG from a preview frame.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = yuv.getWidth();
            byte[] d = yuv.getYuvData();
            int[] argb = new int[w * yuv.getHeight()];
            for (int j = 0; j < yuv.getHeight(); j++) {
                for (int i = 0; i < w; i++) {
                    // NV21 stores the whole Y plane first, then one interleaved V,U pair per 2x2
                    // block. (j / 2) * w picks the chroma row and i & ~1 the even column of the
                    // pair. In a 480-wide frame, pixel (5, 3) reads its V at 480 * height + 480 +
                    // 4.
                    int uv = w * yuv.getHeight() + (j / 2) * w + (i & ~1);
                    int y = d[j * w + i] & 0xff;
                    // V precedes U in each pair, as NV21 specifies, and both are centred on 128.
                    int v = (d[uv] & 0xff) - 128;
                    int u = (d[uv + 1] & 0xff) - 128;
                    // Uses the usual YUV-to-RGB weights (R = Y + 1.402V, G = Y - 0.344U - 0.714V,
                    // B = Y + 1.772U), each passed through FaceFrames.clamp before Color.rgb.
                    argb[j * w + i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
                }
            }
            Bitmap frame = Bitmap.createBitmap(argb, w, yuv.getHeight(), Bitmap.Config.ARGB_8888);
            // Crops to the requested rect before compressing, so a caller asking for a sub-region
            // gets only that region, encoded at the given quality.
            return Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    // A reflector interface whose @Direct method calls Bitmap's real copyPixelsToBuffer, skipping
    // shadows. Both the shadow override and the byte-order probe use it.
    @ForType(Bitmap.class)
    interface DirectBitmap {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }

    // With a stored reference, FoxFaceDetectActivity copies its model file to external storage,
    // builds the recognizer and starts the preview. A matching frame then finishes the screen with
    // a compare at or above the requested 0.8.
    @Test
    public void foxFaceDetectReturnsCompareAtTheGivenSimilarity() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        grantCamera();
        // The returned bytes go into KEY_FACE_HEADIMG as Base64. They come from the same face(480,
        // 640, 0.38f) arguments as the frames fed later, so reference and preview show the same
        // synthetic face.
        byte[] stored = storePicture(s.tid(), face(480, 640, 0.38f));
        SPUtils.getInstance().putString("KEY_FACE_HEADIMG", Base64.encodeToString(stored, Base64.DEFAULT));
        FoxFaceDetectActivity activity = Robolectric.buildActivity(FoxFaceDetectActivity.class,
                new Intent().putExtra("similarity", 0.8f)).setup().get();
        // Waits until the screen has set imagePoints, which the assertions and the frame
        // comparison below depend on.
        Portal.idleUntil(() -> activity.imagePoints != null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "JalralioFaceDetector2.0.ats").length() > 0);
        assertNotNull(MyApplication.getInstance().getFaceRecognizer());
        assertTrue(shadowOf(activity.camera).isPreviewing());

        feed(activity.camera, face(480, 640, 0.38f));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The -1 default makes a missing compare extra fail the >= 0.8 check instead of passing
        // silently.
        assertTrue(shadowOf(activity).getResultIntent().getDoubleExtra("compare", -1) >= 0.8);
    }

    // With imgPath set, the screen compares against the picked image stored under selectimg. On a
    // match it opens the GPS upload page instead of returning a result.
    @Test
    public void foxFaceDetectWithAnImageOpensTheGpsUploadPage() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        grantCamera();
        byte[] picked = jpeg(face(480, 640, 0.38f));
        SPUtils.getInstance().putString("selectimg", Base64.encodeToString(picked, Base64.DEFAULT));
        FoxFaceDetectActivity activity = Robolectric.buildActivity(FoxFaceDetectActivity.class,
                new Intent().putExtra("imgPath", "/sdcard/DCIM/me.jpg")).setup().get();
        Portal.idleUntil(() -> activity.imagePoints != null);

        feed(activity.camera, face(480, 640, 0.38f));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The expected URL is the current server base plus GPS_UploadView, with the session TID
        // URL-encoded as UTF-8.
        assertEquals(SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "GPS_UploadView?TID="
                + URLEncoder.encode(s.tid(), "UTF-8"), next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraNewFetchesTheHeadPictureThenComparesAndGoesBack() throws Exception {
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        grantCamera();
        storePicture(s.tid(), face(480, 640, 0.38f));
        CameraNewActivity activity = Robolectric.buildActivity(CameraNewActivity.class).setup().get();
        // Waits both for the detector and for the progress dialog of the initial load to close, so
        // later clicks and frames meet a settled screen.
        Portal.idleUntil(() -> activity.faceDetector != null && !activity.progressDialog.isShowing());
        assertEquals("F2301001", ((TextView) activity.findViewById(R.id.act_camera_No)).getText().toString());

        // no stored reference yet: frames are not compared
        feed(activity.camera, face(480, 640, 0.38f));
        assertNull(activity.headPoints);
        assertFalse(activity.isFinishing());

        // the refresh button fetches the head picture from the server (empPic) into the store
        activity.findViewById(R.id.btn_refresh_photo).performClick();
        // Clicking refresh must fetch the picture and build headPoints before the next frame can
        // be compared.
        Portal.idleUntil(() -> activity.headPoints != null);
        // The stored value is trimmed before comparison and must equal the server's picture as
        // NO_WRAP Base64.
        assertEquals(Base64.encodeToString(server().getPicture("F2301001"), Base64.NO_WRAP),
                SPUtils.getInstance().getString("KEY_HEADIMG_PICNEW_F2301001", "").trim());

        feed(activity.camera, face(480, 640, 0.38f));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getDoubleExtra("compare", -1) >= 0.8);

        // with a threshold no face reaches, the back button returns the last compare
        CameraNewActivity strict = Robolectric.buildActivity(CameraNewActivity.class,
                new Intent().putExtra(CameraNewActivity.KEY_SIMILARITY, 1.01f)).setup().get();
        Portal.idleUntil(() -> strict.headPoints != null);
        feed(strict.camera, face(480, 640, 0.38f));
        assertFalse(strict.isFinishing());
        double shown = strict.similarity;
        // rateText shows the similarity truncated to a whole percent, for example 0.876 becomes
        // "87%".
        assertEquals((int) (shown * 100) + "%", strict.rateText.getText().toString());
        strict.findViewById(R.id.tv_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(strict).getResultCode());
        // A delta of 0 requires the back button to return exactly the similarity field, not a
        // recomputed value.
        assertEquals(shown, shadowOf(strict).getResultIntent().getDoubleExtra("compare", -1), 0);
        // Although the score clears 0.8, the screen stayed open, because 1.01 is above any
        // similarity the comparison can reach.
        assertTrue(shown >= 0.8);
    }

    // With no head picture on the server, FoxFaceDetectActivity shows its failure toast and hides
    // its progress dialog. CameraNewActivity, refreshing with a JID the server rejects, shows
    // refresh_photo_fail and also hides its dialog.
    @Test
    public void withoutAHeadPictureTheFaceScreensSaySoAndStayUsable() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        grantCamera();
        FoxFaceDetectActivity fox = Robolectric.buildActivity(FoxFaceDetectActivity.class).setup().get();
        Portal.idleUntil(() -> "头像获取失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fox.progressDialog.isShowing());

        // an expired session: the server's answer carries no data
        CameraNewActivity activity = Robolectric.buildActivity(CameraNewActivity.class).setup().get();
        Portal.idleUntil(() -> activity.faceDetector != null && !activity.progressDialog.isShowing());
        // JID is overwritten only after setup, so the screen's initial load still ran with the
        // signed-in session.
        SPUtils.getInstance().putString("JID", "expired");
        activity.findViewById(R.id.btn_refresh_photo).performClick();
        Portal.idleUntil(() -> activity.getString(R.string.refresh_photo_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.progressDialog.isShowing());
    }

    private static StubServer server() throws Exception {
        return Portal.server();
    }

    // Registers one front camera at index 0. It also grants the camera and storage permissions the
    // screens need before they open the camera and write model files.
    private static void grantCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // 270 degrees matches feed, which turns the upright picture sideways into the sensor's
        // orientation.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Two preview frames of the upright picture (the screens compare every second frame). */
    private static void feed(Camera camera, Bitmap upright) {
        // The frame is built at the preview size the screen chose. Height and width are passed
        // swapped to the scaler, because the picture is rotated into the sensor's landscape layout
        // afterwards.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(sideways(Bitmap.createScaledBitmap(upright, size.height, size.width, true)));
        for (int i = 0; i < 2; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            // Idling the main looper after each frame lets work posted from the preview callback
            // run before the next frame or the assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
