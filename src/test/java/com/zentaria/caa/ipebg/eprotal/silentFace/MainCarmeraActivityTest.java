package com.zentaria.caa.ipebg.eprotal.silentFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.background;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.face;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.nv21;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.sideways;
import static com.zentaria.caa.ipebg.eprotal.silentFace.FaceFrames.storePicture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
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
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        MainCarmeraActivity activity = open();
        Camera.Size size = activity.camera.getParameters().getPreviewSize();
        Bitmap upright = face(size.height, size.width, 0.38f);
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
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        MainCarmeraActivity login = open();
        Camera.Size size = login.camera.getParameters().getPreviewSize();
        Bitmap upright = face(size.height, size.width, 0.38f);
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
}
