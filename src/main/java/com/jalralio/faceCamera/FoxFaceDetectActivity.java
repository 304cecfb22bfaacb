/*
 * Runs a face check that compares the front camera's live preview with a stored head photo.
 * onCreate reads the pass threshold and starts initModels on a background thread. That thread
 * copies the model assets to external storage and takes the shared detector, point detector and
 * recognizer from MyApplication. It then decodes a Base64 head image from preferences into
 * imageData and imagePoints. Once permissions are granted, openCamera registers this activity for
 * preview frames; every second frame is converted to BGR bytes in frameData and message 4 is
 * posted. The main-thread handler then scores that frame against the head image and, at or above
 * the threshold, either returns a result or opens the web view. Message 1001 repeats every three
 * seconds to restart the preview and refocus, until cancelDetect removes it.
 */
package com.jalralio.faceCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.AESOperatorUtil;
import com.zentaria.baselib.utils.BitmapUtil;
import com.zentaria.baselib.utils.FileUtils;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.jalralio.faceCamera.utils.GetPathFromUri4kitkat;
import com.jalralio.faceCamera.utils.ScreenSwitchUtils;
import com.jalralio.faceCamera.utils.Utils;
import com.jalralio.faceCamera.utils.XUtils;
import com.jalralio.sdk.FaceDetector2;
import com.jalralio.sdk.FaceRecognizer2;
import com.jalralio.sdk.PointDetector2;
import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three camera callbacks: still pictures go to processCapturedPicture, the shutter only
 * logs, and preview frames feed the comparison.
 */
public class FoxFaceDetectActivity extends Activity implements
        Camera.PictureCallback, Camera.ShutterCallback,
        Camera.PreviewCallback {

    static {
        // A load failure is only printed, so class loading and onCreate still go ahead.
        try {
            System.loadLibrary("FaceRecognizerJni");//加载一个指定的FaceRecognizerJni库。
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    public int screenWidth;
    public CameraPreview cameraPreview;      // 相机预览视图
    public Camera camera;
    public Handler handler;
    /**
     * Gates the 1001 preview restart; it starts true and onPictureTaken sets it back to true for
     * both empty and non-empty data.
     */
    public boolean captureDone = true;
    public int sampleStep = 1;
    /**
     * The value 1 makes openCamera pick a front camera and selects the front-camera rotation
     * branch in processCapturedPicture.
     */
    public int cameraFacing = 1;//相机前后脸切换

    public boolean isPortrait = true;
    public Bitmap previewBitmap;
    public Bitmap headBitmap;
    /**
     * Set in onPictureTaken from screenSwitchUtils; the values 1, 2 and 3 add an extra rotation in
     * onPreviewFrame and processCapturedPicture, and any other value keeps only the base rotation.
     */
    public int orientationState = 0;
    public ScreenSwitchUtils screenSwitchUtils;

    public TextView numberText;
    public ProgressBar progressBar;
    public ImageView factoryImage;
    public TextView rateText;
    public ProgressDialog progressDialog;
    public TextView stateText;

    public FaceDetector2 faceDetector;
    public FaceRecognizer2 faceRecognizer;
    public PointDetector2 pointDetector;

    /**
     * The face rects, landmark points and BGR image of the reference head photo, filled by
     * initModels or onActivityResult; message 4 is only posted once imageData and imagePoints are
     * both non-null.
     */
    public JalralioRect[] imageRects;
    public JalralioPointF[] imagePoints;
    public JalralioImageData imageData;
    /**
     * The latest preview frame in the same three-channel BGR form, rebuilt by each preview
     * callback and read by the handler's case 4.
     */
    public JalralioRect[] frameRects;
    public JalralioPointF[] framePoints;
    public JalralioImageData frameData;
    /**
     * Holds the last rounded score; when Compare throws, it keeps the previous value.
     */
    public Double similarity = 0.0;
    /**
     * Default pass mark, replaced by the "similarity" intent extra; a score equal to it counts as
     * a match.
     */
    public float threshold = 0.7f;
    /**
     * Starts at 1, so the first posted comparison comes from the second frame that has all three
     * models ready.
     */
    public int frameIndex = 1;

    /**
     * Request code for picking a replacement reference image; onActivityResult also checks data
     * for null in this branch.
     */
    private static final int RESULT_LOAD_IMAGE = 0;
    public String imagePath;
    /**
     * Taken from the "imgPath" extra; when non-null, the head image comes from the "selectimg"
     * preference and a match opens the web view instead of returning a result.
     */
    public String sourceImagePath;


    /**
     * Relative folder that initModels scans with collectImageFiles.
     */
    private static final String FACE_IMAGE_DIR = "sdcard/facelib";
    public List<String> imageFiles = new ArrayList<>();
    /**
     * Milliseconds between ticks of the 1001 preview-restart loop.
     */
    private static final int DELAY_TIME_3000 = 3000;
    public PermissionUtils permissionUtils;
    /**
     * initCameraIfGranted does nothing until this is true; onResume and the permission callback
     * set it.
     */
    public boolean permissionGranted = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            // For the pick request the resolved path is only logged.
            String imgePath = getImagePathFromUri(data.getData());
            Log.d("", "CameraSurfaceView imgPath : " + imgePath);
        }
        // Replaces the reference face on the main thread; faceDetector must already be set by
        // initModels. When no face is found, imagePoints becomes null and onPreviewFrame stops
        // posting comparisons.
        if (requestCode == RESULT_LOAD_IMAGE && data != null) {
            Uri selectedImage = data.getData();
            imagePath = GetPathFromUri4kitkat.getPath(this, selectedImage);
            Log.i("loadimg", "path=" + imagePath);
            imageData = loadImageData(imagePath);
            imageRects = faceDetector.Detect(imageData);
            imagePoints = imageRects.length > 0 ? pointDetector.Detect(imageData, imageRects[0]) : null;
            Bitmap bitmap = XUtils.loadBitmap(imagePath, 400);
            factoryImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_camera_face);
        progressBar = findViewById(R.id.act_camera_progressbar);
        rateText = findViewById(R.id.act_camera_rate);
        numberText = findViewById(R.id.act_camera_No);
        factoryImage = findViewById(R.id.act_camera_factoryimg);
        stateText = findViewById(R.id.act_camera_state);
        // The TID is stored encrypted; it is decrypted only for display, and a decrypt failure
        // leaves the text view unchanged.
        String encrypt = SPUtils.getInstance(FoxFaceDetectActivity.this).getString("TID", "");
        String number = null;
        try {
            number = AESOperatorUtil.decryptWithDefaultKey(encrypt);
            numberText.setText(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A caller may pass its own threshold; without the extra it stays at 0.7.
        threshold = getIntent().getFloatExtra("similarity", 0.7f);

        // Returns at once; the models and head image load on a background thread while a progress
        // dialog is shown.
        initModels();

        screenSwitchUtils = ScreenSwitchUtils.getInstance(getApplicationContext());

        // Created on the main thread, so case 4 comparisons and their view updates run there. It
        // must exist before onResume reaches openCamera, which calls scheduleDetect.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // restart the preview and refocus periodically
                    case 1001:
                        // Restarts the preview and autofocus only when a camera is open, no
                        // capture is pending and the camera reports a flash mode. The tick is
                        // re-posted either way.
                        if (camera != null && captureDone && !TextUtils.isEmpty(camera.getParameters().getFlashMode())) {
                            camera.startPreview();
                            camera.autoFocus(null);
                        }

                        // Re-posting here keeps the loop going every 3000 ms until cancelDetect
                        // removes the pending message.
                        handler.sendEmptyMessageDelayed(1001, DELAY_TIME_3000);
                        break;
                    // path of a saved captured picture
                    case 1002:
                        // Receives the saved picture path, or null, from processCapturedPicture;
                        // both cases end without further action.
                        if (null == msg.obj) {
                            break;
                        }
                        break;
                    // compare the current frame with the head image
                    case 4:
                        // Runs detection on the frameData that the most recent preview callback
                        // stored.
                        frameRects = faceDetector.Detect(frameData);
                        if (frameRects.length > 0) {
                            //人脸识别
                            Log.d("face", "获取到的屏幕图片里面有人脸");
                            Log.d("face", "face  ok");

                            // Only the first detected face rect is used for landmarks.
                            framePoints = pointDetector.Detect(frameData, frameRects[0]);
                            if (framePoints != null) {
                                try {
                                    float score = faceRecognizer.Compare(imageData, imagePoints, frameData, framePoints);
                                    Log.d("face", "人脸相似度" + score);
                                    // Rounds half up to two places, e.g. a score of 0.504 becomes
                                    // 0.50, shown as 50% and progress 50.
                                    BigDecimal rounded = new BigDecimal(score).setScale(2, BigDecimal.ROUND_HALF_UP);
                                    similarity = Double.parseDouble(rounded + "");
                                    rateText.setText((int) (similarity * 100) + "%");
                                    progressBar.setProgress((int) (similarity * 100));
                                    Log.e("compare", "相似度" + similarity);
                                    Log.d("face", "转换后的人脸相似度" + score);
                                } catch (Exception e) {
                                    // On a compare failure the message is shown, and the check
                                    // below uses the similarity left from the last successful
                                    // comparison.
                                    ToastUtils.show(FoxFaceDetectActivity.this, e.getMessage(), 5);
                                }


                                // With the default 0.7, a rounded 0.70 passes and 0.69 fails.
                                if (similarity >= threshold) {
                                    stateText.setText("識別成功");
                                    // Without a source image path, the caller gets RESULT_OK with
                                    // the score under "compare" and this screen closes.
                                    if (null == sourceImagePath) {
                                        Intent intent = new Intent();
                                        intent.putExtra("compare", similarity);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // Returns early when TimeUtil.isFastClick reports true,
                                        // leaving the activity open for a later frame.
                                        if (TimeUtil.isFastClick()) return;
                                        final Intent intent = new Intent(FoxFaceDetectActivity.this, ZentariaWebViewActivity.class);
                                        String encrypt = SPUtils.getInstance(FoxFaceDetectActivity.this).getString("TID", "");
                                        String tid = null;
                                        try {
                                            // The URL carries the still-encrypted TID,
                                            // URL-encoded; if encoding throws, the "url" extra is
                                            // null.
                                            tid = AppUtils.getCurrentServerUrl() + "GPS_UploadView?TID=" + URLEncoder.encode(encrypt, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        intent.putExtra("url", tid);
                                        startActivity(intent);
                                        finish();

                                    }
                                } else {
                                    // A score below the threshold only updates the state text;
                                    // later frames are still compared.
                                    Log.d("face", "no face");
                                    stateText.setText("识别失败");
                                }

                            } else {
                                Log.d("face", "鏡頭人臉獲取不到人臉特征值");
                            }

                        } else {
                            Log.d("face", "鏡頭人臉獲取不到人臉");
                        }
                        break;

                    default:
                        break;
                }

            }
        };
        Log.d("CameraSurfaceView", "CameraSurfaceView onCreate currentThread : " + Thread.currentThread());
        if (!Utils.hasCamera(this)) {
            Toast.makeText(this, "设备没有摄像头", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Stopping the 1001 loop first means no tick runs while the camera is released; onResume
        // opens it again.
        super.onPause();
        cancelDetect();//取消对比
        releaseCamera();
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        if (null != data && data.length > 0) {
            Log.d("CameraSurfaceView", "CameraSurfaceView onPictureTaken data.length : " + data.length);
            isPortrait = screenSwitchUtils.isPortrait();
            orientationState = screenSwitchUtils.getOrientationState();
            Log.i("xxx", "dev==xx==isPortrait：" + isPortrait);
            Log.i("xxx", "dev==xx==orientationState：" + orientationState);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processCapturedPicture(data);
                }
            }).start();

            // captureDone is reset as soon as the save thread starts, not after the picture is
            // written.
            captureDone = true;
        } else {
            captureDone = true;
        }
    }

    /**
     * 相机回调，一次帧数据
     *
     * @param data 包含每帧画面的byte数据
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.e("oo", "onPreviewFrame");
        // Hands the frame array back to the camera's buffer queue before the frame is processed.
        camera.addCallbackBuffer(data);

        try {
            Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            // Converts the NV21 preview bytes to a full-frame JPEG at quality 100 and decodes
            // that, so the frame becomes a Bitmap.
            final YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
            Bitmap bmp = Utils.bytesToBitmap(stream.toByteArray());
            stream = null;
            // Base rotation of 270 degrees for the front sensor; orientationState adds more, e.g.
            // state 1 adds 90 for a full 360, so the frame ends as it arrived.
            previewBitmap = Utils.rotateBitmap(bmp, 270);
            switch (orientationState) {
                case 1:
                    previewBitmap = Utils.rotateBitmap(previewBitmap, 90);
                    break;
                case 2:
                    previewBitmap = Utils.rotateBitmap(previewBitmap, 270);
                    break;
                case 3:
                    previewBitmap = Utils.rotateBitmap(previewBitmap, 180);
                    break;
            }

            if (previewBitmap == null) {
                Log.d("face", "bitmap is nlll");
                return;
            } else {
                // Frames are skipped until the background initModels has set all three models.
                if (faceDetector != null && pointDetector != null && faceRecognizer != null) {
                    Log.d("face", "faceDetector is not nlll");

                    previewBitmap = BitmapUtil.compressUnderLimit(previewBitmap);
                    // The ARGB_8888 copy gives toBgrBytes four bytes per pixel in a known order.
                    Bitmap argbBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // Three channels match the BGR layout toBgrBytes produces, the same as the
                    // head image.
                    frameData = new JalralioImageData(argbBitmap.getWidth(), argbBitmap.getHeight(), 3);
                    frameData.data = toBgrBytes(argbBitmap);


                    // compare only every second frame
                    if (frameIndex % 2 == 0) {
                        if (null != imageData && null != imagePoints) {
                            Log.d("face", "去對比");
                            Message msg = new Message();
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }

                    }

                    frameIndex++;

                } else {
                    Log.d("face", "faceDetector is null");
                }
            }
            // Recycling is safe for the comparison because frameData keeps its own byte array.
            previewBitmap.recycle();
        } catch (Exception ex) {
            String erro = ex.getMessage();
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made in onResume.
        permissionUtils.handleRequestResult(requestCode, grantResults, 1, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isPass) {
                if (isPass) {
                    permissionGranted = true;
                    // Calling onPause directly cancels the loop and frees any open camera before
                    // scheduleDetect and initCameraIfGranted open it again; openCamera then calls
                    // scheduleDetect once more, which cancels the earlier tick first.
                    FoxFaceDetectActivity.this.onPause();
                    scheduleDetect();
                    initCameraIfGranted();
                } else {
                    CheckPermission.showPermissionDenied(FoxFaceDetectActivity.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        permissionUtils = PermissionUtils.getInstance();
        // Both camera and storage permissions are needed, since the model files are read from
        // external storage.
        String[] ungranted = permissionUtils.getDeniedPermissions(this, new String[][]{permissionUtils.cameraPermissions, permissionUtils.storagePermissions});
        if (ungranted == null || ungranted.length == 0) {
            permissionGranted = true;
            // With everything granted, the camera opens on every resume, matching the release in
            // onPause.
            initCameraIfGranted();
        } else {
            permissionGranted = false;
            permissionUtils.requestPermissions(this, ungranted, 1);
        }
    }

    @Override
    public void onShutter() {
        Log.d("CameraSurfaceView", "CameraSurfaceView onShutter");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orientation tracking runs from onStart to onStop, so onPictureTaken can read the current
        // state.
        screenSwitchUtils.start(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        screenSwitchUtils.stop();
    }


    // converts ARGB_8888 pixels to BGR bytes
    public byte[] toBgrBytes(Bitmap bitmap) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] rgba = byteBuffer.array();

        int rgbaSize = rgba.length;
        byte[] bgrBytes = new byte[3 * (rgbaSize / 4)];

        int n = 0;
        for (int i = 0; i < rgbaSize / 4; i++) {
            bgrBytes[n++] = rgba[4 * i + 2];
            bgrBytes[n++] = rgba[4 * i + 1];
            bgrBytes[n++] = rgba[4 * i ];
        }
        return bgrBytes;
    }

    public final void initModels() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Dismissed by the background thread only after the head image decodes, or after it fails
        // to decode.
        progressDialog = ProgressDialog.show(this, "初始化相关文件", "初始化中,请稍后……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects image paths under FACE_IMAGE_DIR into imageFiles, recursing into
                // subfolders.
                String[] files = new String[]{FACE_IMAGE_DIR};
                for (int i = 0; i < files.length; i++) {
                    collectImageFiles(files[i]);
                }
                // A failed model copy only shows a toast; building the models is still attempted.
                if (!checkModelFiles()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "模型不存在，无法检测人脸", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                try {
                    // The models are cached on the application instance, so they are built once
                    // per process and shared by later activity instances. Their paths point at the
                    // copies checkModelFiles writes to the external storage root.
                    if (MyApplication.getInstance().getFaceDetector() == null) {
                        MyApplication.getInstance().faceDetector = new FaceDetector2("/sdcard/JalralioFaceDetector2.0.ats");
                        MyApplication.getInstance().faceRecognizer = new FaceRecognizer2("/sdcard/JalralioFaceRecognizer2.0.ats");
                        MyApplication.getInstance().pointDetector = new PointDetector2("/sdcard/JalralioPointDetector2.0.pts5.ats");
                    }
                    faceDetector = MyApplication.getInstance().getFaceDetector();
                    faceRecognizer = MyApplication.getInstance().getFaceRecognizer();
                    pointDetector = MyApplication.getInstance().getPointDetector();

                } catch (final Exception ex) {
                    Log.e("face", ex.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(FoxFaceDetectActivity.this, ex.getMessage(), 5);
                        }
                    });
                }

                sourceImagePath = getIntent().getStringExtra("imgPath");
                String imgPath;

                // The intent extra decides which preference holds the Base64 head image.
                if (null != sourceImagePath) {
                    Log.d("face", "获取头像图片成功");
                    imgPath = SPUtils.getInstance(FoxFaceDetectActivity.this).getString("selectimg", "");
                } else {
                    imgPath = SPUtils.getInstance(FoxFaceDetectActivity.this).getString("KEY_FACE_HEADIMG", "");
                }


                byte[] bytes;
                try {
                    // A decode failure leaves headBitmap null, which leads to the "head image
                    // failed" branch below.
                    bytes = Base64.decode(imgPath, Base64.DEFAULT);
                    headBitmap = BitmapUtil.decodeBytes(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("face", "bitmap is fault");
                }

                if (null != headBitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            factoryImage.setImageBitmap(headBitmap);
                        }
                    });
                    Log.d("face", "获取头像图片成功");
                    try {
                        // Same ARGB-to-BGR conversion as the preview frames, so both sides of
                        // Compare share one layout.
                        Bitmap argbBitmap = headBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        imageData = new JalralioImageData(argbBitmap.getWidth(), argbBitmap.getHeight(), 3);
                        imageData.data = toBgrBytes(argbBitmap);
                        imageRects = faceDetector.Detect(imageData);

                        if (imageRects.length > 0) {
                            // Landmarks come from the first face only; a null result means
                            // onPreviewFrame never posts a comparison.
                            imagePoints = pointDetector.Detect(imageData, imageRects[0]);
                            if (null == imagePoints) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(FoxFaceDetectActivity.this, "头像人脸获取不到特征值", 5);
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(FoxFaceDetectActivity.this, "头像获取不到人脸", 5);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure while building the reference data is reported with a toast
                        // and a log line.
                        e.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(FoxFaceDetectActivity.this, "头像解析失败", 5);
                            }
                        });
                        Log.d("face", "faceDetector is fault");
                    }


                } else {
                    Log.d("face", "bitmap is not nlll");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            ToastUtils.show(FoxFaceDetectActivity.this, "头像获取失败", 5);
                        }
                    });
                }

            }
        }).start();
    }

    public final void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopping and releasing, so no frame arrives
            // for a released camera. Setting camera to null lets openCamera reopen it and makes
            // the 1001 tick skip.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public final void openCamera() {
        try {
            if (camera == null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                // Cameras are only opened when cameraFacing is 1 and the camera's facing is front.
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraFacing == 1 && //前置镜头
                            cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动照相机失败，请检查设备并打开权限", Toast.LENGTH_SHORT).show();
        }
        // After opening, the camera is bound to the preview view, this activity becomes the frame
        // callback and the 1001 loop is scheduled.
        cameraPreview.setCamera(camera);
        camera.setPreviewCallback(this);
        scheduleDetect();
    }

    public final void processCapturedPicture(byte[] data) {
        // Captures are handled one at a time because they share previewBitmap and a single output
        // file.
        synchronized (this) {
            Bitmap bitmap = Utils.bytesToBitmap(data);
            if (cameraFacing == 1) {
                // Front captures rotate 90 degrees first, then 270, 90 or 180 more for orientation
                // states 1, 2 and 3. The other branch starts at 270 and adds 90, 270 or 180.
                previewBitmap = Utils.rotateBitmap(bitmap, 90);

                switch (orientationState) {
                    case 1:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 270);
                        break;
                    case 2:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 90);
                        break;
                    case 3:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 180);
                        break;
                }
            } else {
                previewBitmap = Utils.rotateBitmap(bitmap, 270);
                switch (orientationState) {
                    case 1:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 90);
                        break;
                    case 2:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 270);
                        break;
                    case 3:
                        previewBitmap = Utils.rotateBitmap(previewBitmap, 180);
                        break;
                }
            }

            // saveBitmapToFile recycles previewBitmap, so it must not be used after this call.
            String path = saveBitmapToFile(previewBitmap);

            // The path, or null when saving failed, goes to the handler as message 1002.
            Message msg = handler.obtainMessage();
            msg.what = 1002;
            msg.obj = path;
            msg.sendToTarget();
        }
    }

    private static final int REQUEST_IMAGE_PICK = 2001;

    public final String getImagePathFromUri(Uri uri) {
        String imgPath = null;
        // A null uri returns null before any query is made.
        if (uri == null) {
            return null;
        }
        // Reads the file path from the media DATA column of the first row.
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        imgPath = cursor.getString(column_index);

        if (!TextUtils.isEmpty(imgPath)) {
            return imgPath;
        }
        return imgPath;
    }

    public JalralioImageData loadImageData(String path) {
        // Decodes the file, copies it to ARGB_8888 and converts it to three-channel BGR, the same
        // form used for camera frames.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        JalralioImageData data = new JalralioImageData(bitmap.getWidth(), bitmap.getHeight(), 3);
        data.data = toBgrBytes(bitmap);
        return data;
    }


    public final void initCameraIfGranted() {
        try {
            {
                if (permissionGranted) {
                    // Of the display size, only screenWidth is kept in a field; the other values
                    // stay local.
                    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int screenH = display.getHeight();
                    screenWidth = display.getWidth();
                    int screenW = screenWidth / 2;

                    // The preview view must be found before openCamera hands it the camera.
                    cameraPreview = findViewById(R.id.camera_preview);
                    openCamera();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final String saveBitmapToFile(Bitmap bitmap) {
        // Writes into a "bitmap" folder under the cache dir, creating it when missing.
        File file = Utils.getDiskCacheDir(this, "bitmap");
        if (!file.exists()) {
            file.mkdirs();
        }
        // A fixed name means each capture overwrites the previous one.
        String fileName = "picture.jpg";
        File bitmapFile = new File(file, fileName);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(bitmapFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return bitmapFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled whether or not the write succeeded, so callers must not reuse
            // it; I/O errors return null.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

        }

    }

    public final void scheduleDetect() {
        // Cancelling first keeps at most one 1001 tick pending, so repeated calls do not speed up
        // the loop.
        this.cancelDetect();
        handler.sendEmptyMessageDelayed(1001, DELAY_TIME_3000);
    }

    public final void cancelDetect() {
        handler.removeMessages(1001);
    }

    public final boolean checkModelFiles() {
        // Each copy is called before the && test, so all three files are attempted even when one
        // fails.
        boolean fd = copyAssetIfChanged("JalralioFaceDetector2.0.ats");
        boolean fr = copyAssetIfChanged("JalralioFaceRecognizer2.0.ats");
        boolean pd = copyAssetIfChanged("JalralioPointDetector2.0.pts5.ats");
        return fd && fr && pd;
    }

    public void collectImageFiles(String folder) {
        // Empty folder names return at once; a folder that cannot be listed yields null and adds
        // nothing.
        if (TextUtils.isEmpty(folder)) {
            return;
        }
        File mFolder = new File(folder);
        File[] files = mFolder.listFiles();
        if (files != null && files.length >= 1) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectImageFiles(file.getAbsolutePath());
                } else {
                    // Only files that XUtils.isImageFile accepts are added; everything else is
                    // skipped.
                    if (XUtils.isImageFile(file.getAbsolutePath())) {
                        imageFiles.add(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    // copies an asset to external storage unless an unchanged copy is already there
    public final boolean copyAssetIfChanged(String filename) {
        // Each asset has its own preference key for the MD5 saved after its last copy.
        String fileMd5Key = "fileMD5" + filename;
        String existingMd5 = "";
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {

            File storeDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (!storeDir.exists()) {
                storeDir.mkdirs();
            }
            File fileTarget = new File(storeDir, filename);
            // A missing target is created empty and then filled below; if it cannot be created,
            // the method returns false.
            if (!fileTarget.exists()) {
                boolean result = fileTarget.createNewFile();
                if (result == false) {
                    return false;
                }
            } else {
                existingMd5 = SPUtils.getInstance(FoxFaceDetectActivity.this).getString(fileMd5Key, "");
                // The copy is skipped when the file holds more than 10 bytes and its MD5 still
                // equals the stored one. A truncated or altered file fails the check and is copied
                // again.
                if (fileTarget.length() > 10 && TextUtils.equals(existingMd5, FileUtils.getFileMD5(fileTarget))) {
                    Log.d("face", "表示已经写入一次");
                    return true;
                }
            }

            inputStream = getAssets().open(filename);

            outputStream = new FileOutputStream(fileTarget);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            // Stores the MD5 of the file just written, for the check above on later launches.
            SPUtils.getInstance(FoxFaceDetectActivity.this).putString(fileMd5Key, FileUtils.getFileMD5(fileTarget));

            Log.d("face", "下載文件到手機內存");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here on every path, including the early return when the MD5
            // matches.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
