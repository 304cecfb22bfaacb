/*
 * Runs a camera face check. onResume opens the front camera and starts a scan animation, and the
 * preview begins once both the camera and the surface exist. Each preview frame is converted from
 * NV21 to a rotated bitmap and then to BGR bytes for faceDetector; the first face box is scored by
 * skinShare, scaled into rectView coordinates and pushed to detectionResult for the layout. When
 * the score reaches the threshold, compareFace sends the frame off the main thread and sets the
 * comparing flag so later frames are dropped. onPause stops the animation and releases the camera.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.jalralio.sdk.FaceDetector2;
import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioRect;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.databinding.ActivityMainCermeraBinding;

/**
 * Face check opened with startActivityForResult (no extras) by the web screens, MainActivity and
 * AppFragment. Shows the front camera, looks for a face in every preview frame and shows its box
 * and result; the first frame whose face reaches the threshold is sent to the server
 * (HttpUtil.compareFace) and the screen returns RESULT_OK with the similarity as double extra
 * "compare" (0.0 when the compare fails). A long press opens SetThresholdDialogFragment.
 */
public class MainCarmeraActivity extends FragmentActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "MainCarmeraActivity";
    private static final String MODEL_PATH = "/sdcard/JalralioFaceDetector2.0.ats";
    /**
     * Starting threshold for the skin share; SetThresholdDialogFragment can change it through
     * setThreshold.
     */
    public static final float DEFAULT_THRESHOLD = 0.5f;

    public ActivityMainCermeraBinding binding;
    public DetectionResult detectionResult = new DetectionResult();
    public FaceDetector2 faceDetector;
    public Camera camera;
    public boolean frontCamera;
    public int frameRotation;
    public boolean surfaceReady = false;
    /**
     * Set once compareFace starts and never cleared in this class, so only one frame is compared
     * before the activity finishes.
     */
    public boolean comparing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main_cermera);
        detectionResult.setThreshold(DEFAULT_THRESHOLD);
        binding.setResult(detectionResult);
        binding.surface.getHolder().addCallback(this);
        binding.getRoot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new SetThresholdDialogFragment().show(getSupportFragmentManager(), "threshold");
                return true;
            }
        });
        // Uses the application's shared detector when there is one; otherwise builds one from
        // MODEL_PATH.
        faceDetector = MyApplication.getInstance().getFaceDetector();
        if (faceDetector == null) {
            faceDetector = new FaceDetector2(MODEL_PATH);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        // Slides the scan view from its start down one parent height over 2 s, then back again,
        // forever.
        TranslateAnimation scan = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        scan.setDuration(2000);
        scan.setRepeatCount(Animation.INFINITE);
        scan.setRepeatMode(Animation.REVERSE);
        binding.scan.startAnimation(scan);
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.scan.clearAnimation();
        releaseCamera();
    }

    public float getThreshold() {
        return detectionResult.getThreshold();
    }

    public void setThreshold(float threshold) {
        detectionResult.setThreshold(threshold);
        // Rebinding is what makes the layout read the unobserved threshold again.
        binding.setResult(detectionResult);
    }

    /** Opens the front camera (else camera 0), sized by CameraPreviewUtils and turned to the display. */
    public void openCamera() {
        try {
            // Falls back to camera 0 when no front camera is found.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            // The loop leaves info holding the last camera it examined, so it is fetched again for
            // the chosen id.
            if (Camera.getNumberOfCameras() > 0) {
                Camera.getCameraInfo(cameraId, info);
            }
            camera = Camera.open(cameraId);
            // The display rotation index 0–3 times 90 gives 0, 90, 180 or 270 degrees.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Example: a front camera mounted at 270 on an unrotated display gives frameRotation
            // 270 and a display orientation of 90, since the front preview is mirrored.
            frameRotation = frontCamera ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(frontCamera ? (360 - frameRotation) % 360 : frameRotation);
            Camera.Parameters parameters = camera.getParameters();
            Point screen = new Point();
            getWindowManager().getDefaultDisplay().getSize(screen);
            Point size = CameraPreviewUtils.getBestPreviewSize(parameters, screen);
            parameters.setPreviewSize(size.x, size.y);
            camera.setParameters(parameters);
            // The camera is opened on the main thread from onResume, so onPreviewFrame also runs
            // on the main thread.
            camera.setPreviewCallback(this);
            // The preview starts here if the surface already exists; otherwise surfaceCreated
            // starts it.
            if (surfaceReady) {
                startPreview(binding.surface.getHolder());
            }
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            Toast.makeText(this, "启动照相机失败，请检查设备并打开权限", Toast.LENGTH_SHORT).show();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives for a released camera; setting
            // camera to null makes repeat calls and later surface callbacks skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // Only the preview stops; the camera stays open until onPause releases it.
            camera.stopPreview();
        }
    }

    /** One NV21 frame: find the face, show the result, and compare the first face that passes. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while a compare is running.
        if (comparing || data == null) {
            return;
        }
        long start = System.currentTimeMillis();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is turned by frameRotation before detection, and all box coordinates below are
        // in this rotated frame's pixels.
        Bitmap frame = BitmapUtil.rotateBitmap(frameRotation, nv21ToBitmap(data, size.width, size.height));
        JalralioImageData imageData = new JalralioImageData(frame.getWidth(), frame.getHeight(), 3);
        imageData.data = toBgrBytes(frame);
        JalralioRect[] rects = faceDetector.Detect(imageData);
        detectionResult.setTime(System.currentTimeMillis() - start);
        if (rects.length == 0) {
            detectionResult.setShowResult(false);
            // With no face, the box collapses to zero and the result is hidden.
            setBox(0, 0, 0, 0);
            binding.setResult(detectionResult);
            return;
        }
        JalralioRect rect = rects[0];
        detectionResult.setConfidence(skinShare(imageData, rect));
        // the preview of the front camera is mirrored
        int left = frontCamera ? frame.getWidth() - rect.x - rect.width : rect.x;
        // The box is scaled from frame pixels to rectView pixels. For example, in a frame 480
        // wide, a rect with x 100 and width 200 mirrors to left 180, and a 720 px view (sx 1.5)
        // gives x1 270 and x2 570.
        float sx = binding.rectView.getWidth() / (float) frame.getWidth();
        float sy = binding.rectView.getHeight() / (float) frame.getHeight();
        setBox((int) (left * sx), (int) (rect.y * sy), (int) ((left + rect.width) * sx), (int) ((rect.y + rect.height) * sy));
        detectionResult.setShowResult(true);
        binding.setResult(detectionResult);
        // For example, 60 skin pixels in a 10×10 box give 0.6, which passes the default threshold
        // of 0.5.
        if (detectionResult.getConfidence() >= detectionResult.getThreshold()) {
            compareFace(frame);
        }
    }

    public void setBox(int x1, int y1, int x2, int y2) {
        detectionResult.setX1(x1);
        detectionResult.setY1(y1);
        detectionResult.setX2(x2);
        detectionResult.setY2(y2);
    }

    /** Sends the frame to the server off the main thread and returns its similarity as "compare". */
    public void compareFace(final Bitmap frame) {
        comparing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Double compare = HttpUtil.getInstance().compareFace(BitmapUtil.encodeBitmapToBase64(frame));
                Log.d(TAG, "compare=" + compare);
                // The result and finish() have to run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        // A null result is returned as 0.0, so the caller always gets a double.
                        intent.putExtra("compare", compare == null ? 0.0 : compare);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // NV21 stores the full Y plane, then one interleaved V,U pair per 2×2 block; uv is the
            // start of the chroma row for pixel row j.
            int uv = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = nv21[j * width + i] & 0xff;
                // i & ~1 rounds the column down to even, so columns 2 and 3 share V at uv+2 and U
                // at uv+3. For example, in a 4×2 frame, pixel (3,1) has uv = 8, with V at 10 and U
                // at 11.
                int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
                // Each channel is clamped to 0–255 before being packed into an opaque ARGB pixel.
                int r = Math.max(0, Math.min(255, y + (int) (1.402f * v)));
                int g = Math.max(0, Math.min(255, y - (int) (0.344f * u + 0.714f * v)));
                int b = Math.max(0, Math.min(255, y + (int) (1.772f * u)));
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Interleaved BGR bytes, row-major, as JalralioImageData holds them. */
    public static byte[] toBgrBytes(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // In an ARGB int the low byte is blue, then green, then red, and alpha is dropped;
            // e.g. 0xFF112233 gives the bytes 0x33, 0x22, 0x11.
            bgr[i * 3] = (byte) pixels[i];
            bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }

    /** Confidence of a face box: the share of its pixels that are skin-coloured (YCbCr), 0..1. */
    public static float skinShare(JalralioImageData img, JalralioRect rect) {
        int skin = 0;
        int total = 0;
        // The loops clip the box to the image, so a box partly outside counts only its visible
        // pixels, and one wholly outside gives a total of 0 and a score of 0.
        for (int y = Math.max(0, rect.y); y < Math.min(img.height, rect.y + rect.height); y++) {
            for (int x = Math.max(0, rect.x); x < Math.min(img.width, rect.x + rect.width); x++) {
                int i = (y * img.width + x) * 3;
                int b = img.data[i] & 0xff;
                int g = img.data[i + 1] & 0xff;
                int r = img.data[i + 2] & 0xff;
                // Converts RGB to Cb and Cr; a pixel counts as skin only when both fall inside the
                // fixed ranges checked below.
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                if (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                    skin++;
                }
                total++;
            }
        }
        return total == 0 ? 0f : skin / (float) total;
    }
}
