package com.jalralio.faceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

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
        private static Boolean hostBgra;
        @RealObject
        private Bitmap bitmap;

        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            int start = dst.position();
            org.robolectric.util.reflector.Reflector.reflector(DirectBitmap.class, bitmap).copyPixelsToBuffer(dst);
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && hostBgra() && dst instanceof ByteBuffer) {
                ByteBuffer bytes = (ByteBuffer) dst;
                for (int i = start; i + 3 < dst.position(); i += 4) {
                    byte b = bytes.get(i);
                    bytes.put(i, bytes.get(i + 2));
                    bytes.put(i + 2, b);
                }
            }
        }

        private static boolean hostBgra() {
            if (hostBgra == null) {
                Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                probe.eraseColor(Color.RED);
                ByteBuffer bytes = ByteBuffer.allocate(4);
                org.robolectric.util.reflector.Reflector.reflector(DirectBitmap.class, probe).copyPixelsToBuffer(bytes);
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

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = yuv.getWidth();
            byte[] d = yuv.getYuvData();
            int[] argb = new int[w * yuv.getHeight()];
            for (int j = 0; j < yuv.getHeight(); j++) {
                for (int i = 0; i < w; i++) {
                    int uv = w * yuv.getHeight() + (j / 2) * w + (i & ~1);
                    int y = d[j * w + i] & 0xff;
                    int v = (d[uv] & 0xff) - 128;
                    int u = (d[uv + 1] & 0xff) - 128;
                    argb[j * w + i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
                }
            }
            Bitmap frame = Bitmap.createBitmap(argb, w, yuv.getHeight(), Bitmap.Config.ARGB_8888);
            return Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    @ForType(Bitmap.class)
    interface DirectBitmap {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }

    @Test
    public void foxFaceDetectReturnsCompareAtTheGivenSimilarity() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        grantCamera();
        byte[] stored = storePicture(s.tid(), face(480, 640, 0.38f));
        SPUtils.getInstance().putString("KEY_FACE_HEADIMG", Base64.encodeToString(stored, Base64.DEFAULT));
        FoxFaceDetectActivity activity = Robolectric.buildActivity(FoxFaceDetectActivity.class,
                new Intent().putExtra("similarity", 0.8f)).setup().get();
        Portal.idleUntil(() -> activity.imagePoints != null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "JalralioFaceDetector2.0.ats").length() > 0);
        assertNotNull(MyApplication.getInstance().getFaceRecognizer());
        assertTrue(shadowOf(activity.camera).isPreviewing());

        feed(activity.camera, face(480, 640, 0.38f));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getDoubleExtra("compare", -1) >= 0.8);
    }

    @Test
    public void foxFaceDetectWithAnImageOpensTheGpsUploadPage() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        grantCamera();
        byte[] picked = jpeg(face(480, 640, 0.38f));
        SPUtils.getInstance().putString("selectimg", Base64.encodeToString(picked, Base64.DEFAULT));
        FoxFaceDetectActivity activity = Robolectric.buildActivity(FoxFaceDetectActivity.class,
                new Intent().putExtra("imgPath", "/sdcard/DCIM/me.jpg")).setup().get();
        Portal.idleUntil(() -> activity.imagePoints != null);

        feed(activity.camera, face(480, 640, 0.38f));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "GPS_UploadView?TID="
                + URLEncoder.encode(s.tid(), "UTF-8"), next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraNewFetchesTheHeadPictureThenComparesAndGoesBack() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        grantCamera();
        storePicture(s.tid(), face(480, 640, 0.38f));
        CameraNewActivity activity = Robolectric.buildActivity(CameraNewActivity.class).setup().get();
        Portal.idleUntil(() -> activity.faceDetector != null && !activity.progressDialog.isShowing());
        assertEquals("E1001", ((TextView) activity.findViewById(R.id.act_camera_No)).getText().toString());

        // no stored reference yet: frames are not compared
        feed(activity.camera, face(480, 640, 0.38f));
        assertNull(activity.headPoints);
        assertFalse(activity.isFinishing());

        // the refresh button fetches the head picture from the server (empPic) into the store
        activity.findViewById(R.id.btn_refresh_photo).performClick();
        Portal.idleUntil(() -> activity.headPoints != null);
        assertEquals(Base64.encodeToString(server().getPicture("E1001"), Base64.NO_WRAP),
                SPUtils.getInstance().getString("KEY_HEADIMG_PICNEW_E1001", "").trim());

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
        assertEquals((int) (shown * 100) + "%", strict.rateText.getText().toString());
        strict.findViewById(R.id.tv_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(strict).getResultCode());
        assertEquals(shown, shadowOf(strict).getResultIntent().getDoubleExtra("compare", -1), 0);
        assertTrue(shown >= 0.8);
    }

    private static StubServer server() throws Exception {
        return Portal.server();
    }

    private static void grantCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Two preview frames of the upright picture (the screens compare every second frame). */
    private static void feed(Camera camera, Bitmap upright) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(sideways(Bitmap.createScaledBitmap(upright, size.height, size.width, true)));
        for (int i = 0; i < 2; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Stores the user's reference picture on the stand-in as the app's upload does (saveUserPic). */
    private static byte[] storePicture(String tid, Bitmap picture) throws Exception {
        byte[] bytes = jpeg(picture);
        String body = "TID=" + URLEncoder.encode(tid, "UTF-8") + "&image="
                + URLEncoder.encode(Base64.encodeToString(bytes, Base64.NO_WRAP), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(SPUtils.getInstance().getString("KEY_CURRENT_YM", "")
                + "api/userInfo/saveUserPic").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.getInputStream().close();
        return bytes;
    }

    /** An upright face: skin-coloured oval, two dark eyes at height eyeY and a mouth on blue-grey. */
    private static Bitmap face(int w, int h, float eyeY) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(60, 90, 140));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(224, 172, 138));
        c.drawOval(new RectF(w * 0.25f, h * 0.2f, w * 0.75f, h * 0.75f), p);
        p.setColor(Color.rgb(35, 25, 25));
        float apart = 0.1f;
        c.drawCircle(w * (0.5f - apart), h * eyeY, w * 0.04f, p);
        c.drawCircle(w * (0.5f + apart), h * eyeY, w * 0.04f, p);
        p.setColor(Color.rgb(110, 40, 40));
        c.drawRect(w * 0.42f, h * 0.62f, w * 0.58f, h * 0.64f, p);
        return b;
    }

    /** The picture as the sensor of a front camera mounted at 270 degrees delivers it. */
    private static Bitmap sideways(Bitmap upright) {
        Matrix m = new Matrix();
        m.postRotate(90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true);
    }

    /** NV21 (full-range YCbCr, V before U) as a camera preview frame carries it. */
    private static byte[] nv21(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = px[j * w + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int bl = c & 0xff;
                out[j * w + i] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * bl);
                if (j % 2 == 0 && i % 2 == 0) {
                    int uv = w * h + (j / 2) * w + i;
                    out[uv] = (byte) clamp(0.5 * r - 0.4187 * g - 0.0813 * bl + 128);
                    out[uv + 1] = (byte) clamp(-0.1687 * r - 0.3313 * g + 0.5 * bl + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
