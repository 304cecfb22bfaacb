package com.zentaria.caa.ipebg.eprotal.silentFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.databinding.ActivityMainCermeraBindingImpl;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The face check every caller opens with a bare intent (web screens, main screen, Apps tab):
 * preview frames from the front camera, the face SDK stand-in, the data-bound result, the
 * threshold dialog, and the server compare returned as the double extra "compare".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCarmeraActivityTest {

    @Test
    public void showsEachFrameAndReturnsTheServersCompare() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        MainCarmeraActivity activity = open();
        Camera.Size size = activity.camera.getParameters().getPreviewSize();
        Bitmap upright = face(size.height, size.width);
        storePicture(s.tid(), upright);
        ActivityMainCermeraBindingImpl views = (ActivityMainCermeraBindingImpl) activity.binding;

        // a frame with no face: nothing is shown and nothing is sent
        frame(activity, nv21(sideways(background(size.height, size.width))));
        assertFalse(activity.detectionResult.isShowResult());
        assertEquals(View.GONE, views.mboundView4.getVisibility());

        // the threshold dialog starts at the current threshold and sets a higher one
        activity.binding.getRoot().performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("threshold");
        EditText input = dialog.getDialog().findViewById(R.id.threshold_input);
        assertEquals("0.5", input.getText().toString());
        input.setText("0.95");
        dialog.getDialog().findViewById(R.id.threshold_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.95f, activity.getThreshold(), 0f);

        // the face is found and boxed, but its confidence is below 0.95: shown as fake, not sent
        frame(activity, nv21(sideways(upright)));
        DetectionResult result = activity.detectionResult;
        assertTrue(result.isShowResult());
        assertTrue(result.getX2() > result.getX1() && result.getY2() > result.getY1());
        assertTrue(result.getConfidence() > 0.5f && result.getConfidence() < 0.95f);
        assertEquals(View.VISIBLE, views.mboundView4.getVisibility());
        assertEquals(activity.getString(R.string.fake_face), views.mboundView5.getText().toString());
        assertTrue(views.mboundView2.getText().toString().matches("\\d+ms"));
        assertFalse(activity.isFinishing());

        // a lower threshold: the face passes, the server compares it with the stored picture
        activity.setThreshold(0.5f);
        frame(activity, nv21(sideways(upright)));
        Portal.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getDoubleExtra("compare", -1) >= 0.9);
    }

    @Test
    public void faceLoginFormAndAFailedCompare() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        MainCarmeraActivity login = open();
        Camera.Size size = login.camera.getParameters().getPreviewSize();
        Bitmap upright = face(size.height, size.width);
        storePicture(s.tid(), upright);

        // face login (the web login page stores the device id): no valid token, the login form
        // with the stored employee number is compared
        SPUtils.getInstance().putString("TID", "");
        SPUtils.getInstance().putString("KEY_FACE_LOGIN_DEVICEID", "device-1");
        frame(login, nv21(sideways(upright)));
        Portal.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getDoubleExtra("compare", -1) >= 0.9);

        // no valid token and no face login: the server refuses and the screen returns 0
        SPUtils.getInstance().remove("KEY_FACE_LOGIN_DEVICEID");
        MainCarmeraActivity refused = open();
        frame(refused, nv21(sideways(upright)));
        Portal.idleUntil(refused::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());
        assertEquals(0.0, shadowOf(refused).getResultIntent().getDoubleExtra("compare", -1), 0);
    }

    private static MainCarmeraActivity open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainCarmeraActivity activity = Robolectric.buildActivity(MainCarmeraActivity.class, new Intent()).setup().get();
        SurfaceHolder holder = activity.binding.surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(activity.binding.surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(activity.camera).isPreviewing());
        return activity;
    }

    private static void frame(MainCarmeraActivity activity, byte[] nv21) {
        shadowOf(activity.camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Stores the user's reference picture on the stand-in as the app's upload does (saveUserPic). */
    private static void storePicture(String tid, Bitmap picture) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String body = "TID=" + URLEncoder.encode(tid, "UTF-8") + "&image="
                + URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(SPUtils.getInstance().getString("KEY_CURRENT_YM", "")
                + "api/userInfo/saveUserPic").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.getInputStream().close();
    }

    private static Bitmap background(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(60, 90, 140));
        return b;
    }

    /** An upright face: skin-coloured oval, two dark eyes and a mouth on a blue-grey background. */
    private static Bitmap face(int w, int h) {
        Bitmap b = background(w, h);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(224, 172, 138));
        c.drawOval(new RectF(w * 0.25f, h * 0.2f, w * 0.75f, h * 0.75f), p);
        p.setColor(Color.rgb(35, 25, 25));
        c.drawCircle(w * 0.4f, h * 0.38f, w * 0.04f, p);
        c.drawCircle(w * 0.6f, h * 0.38f, w * 0.04f, p);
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
