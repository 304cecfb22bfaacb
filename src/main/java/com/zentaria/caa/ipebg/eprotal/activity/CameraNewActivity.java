/*
 * Runs a front-camera face check against a stored template photo and reports the rounded
 * similarity score. Preview frames are rotated and turned into 3-byte BGR image data; every second
 * frame posts a message to a main-thread handler. That handler detects the first face, finds its
 * points and compares them with the template's points. The template's points come from a Base64
 * string in preferences, prepared on a worker thread once the detector models are copied from
 * assets and loaded. Camera access depends on the permission check in onResume, and onPause
 * cancels the repeating autofocus messages and releases the camera.
 */
package com.zentaria.caa.ipebg.eprotal.activity;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.BitmapUtil;
import com.zentaria.baselib.utils.FileUtils;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.jalralio.faceCamera.CameraPreview;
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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives three kinds of camera callbacks: still pictures (onPictureTaken), shutter events
 * (onShutter) and preview frames (onPreviewFrame); only preview frames drive the face comparison.
 */
public class CameraNewActivity extends Activity implements Camera.PictureCallback, Camera.ShutterCallback, Camera.PreviewCallback{

    private static final String TAG_CAMERA = "CameraSurfaceView";
    private static final String TAG = "CameraNewActivity";
    /**
     * Intent extra read in onCreate as the pass threshold; when the extra is absent the threshold
     * becomes 0.4.
     */
    public static final String KEY_SIMILARITY = "similarity";

    /**
     * Handler message codes: 1001 repeats the autofocus step every 3000 ms, 1002 carries the saved
     * picture path in msg.obj, and 4 starts one comparison of the current frame with the template.
     */
    private static final int HANDLER_AUTO_FOCUS = 1001;
    private static final int HANDLER_IMAGE_SAVED = 1002;
    private static final int HANDLER_COMPARE_FACE = 4;
    public ImageView factoryImageView;//模板照片
    public ProgressBar progressBar;
    public TextView rateText,noText,stateText;//相似度
    public ProgressDialog progressDialog;

    public Bitmap headBitmap;//头像BitMap
    public Bitmap frameBitmap;//屏幕BitMap

    public Handler handler;

    public Camera camera;
    public CameraPreview cameraPreview;
    public PermissionUtils permissionUtils;

    public int screenWidth;

    /**
     * Gates the autofocus step in the handler; onPictureTaken sets it back to true whether or not
     * picture data arrived.
     */
    public boolean isCaptureReady = true;
    public int previewMode = 1;
    /**
     * openCamera opens a device only when this is 1 and a front-facing camera exists; with any
     * other value the camera stays null.
     */
    public int facingMode = 1; // 正反摄像头  0=后置  1=前置
    /**
     * Incremented once per processed frame and tested for evenness, so comparisons run on every
     * second frame: starting at 1, the first frame is skipped, the second compared, the third
     * skipped, and so on.
     */
    public int frameCounter = 1;
    public String imgPath, picturePath;
    public JalralioImageData headImageData;
    public JalralioImageData frameImageData;
    public FaceDetector2 faceDetector;
    public PointDetector2 pointDetector;
    public FaceRecognizer2 faceRecognizer;

    public JalralioRect[] headRects;
    public JalralioRect[] frameRects;
    public JalralioPointF[] headPoints;
    public JalralioPointF[] framePoints;

    /**
     * Holds the last successful score rounded to two decimals; it is what the "compare" extra
     * returns, even when it is below the threshold.
     */
    public Double similarity=0.0;
    /**
     * Replaced in onCreate by the intent value, so 0.6 applies only before onCreate has run.
     */
    public float threshold=0.6f;
    /**
     * Filled by collectImageFiles on the model-loading worker thread; paths are appended without
     * removing duplicates.
     */
    public List<String> imagePaths = new ArrayList<>();
    public boolean permissionGranted = false;

    static {
        // A load failure is only printed, so a missing native library surfaces later when the
        // detector objects are built inside loadModelsAsync's try block.
        try { System.loadLibrary("FaceRecognizerJni"); } catch (Throwable e) { e.printStackTrace(); } // 主要的算法
    }

    public ScreenSwitchUtils screenSwitchUtils;

    public boolean isPortrait = true;//竖屏
    /**
     * Set only in onPictureTaken from screenSwitchUtils; values 1, 2 and 3 pick extra rotations,
     * and any other value leaves the base rotation alone.
     */
    public int orientationState = 0;//表示自然方向

    public CameraNewActivity() {
        new HashMap<>();
    }

    /**
     * Handles request code 1, the code used in onResume. When everything is granted, it calls
     * onPause directly to cancel pending autofocus and release any open camera, then reschedules
     * autofocus and reopens the preview; otherwise it shows the denial dialog.
     */
    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionUtils.handleRequestResult(requestCode, grantResults, 1, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isAllGranted) {
                if (isAllGranted) {
                    permissionGranted = true;
                    onPause();

                    //获取权限后重新启动相关功能
                    scheduleAutoFocus();
                    initCameraPreview();
                } else {
                    CheckPermission.showPermissionDenied(CameraNewActivity.this);
                }
            }
        });
    }

    /**
     * Orientation tracking runs only while the activity is visible; onStop stops it, so
     * orientationState readings come from this window.
     */
    @Override
    public void onStart() {
        super.onStart();
        screenSwitchUtils.start(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        screenSwitchUtils.stop();
    }


    /**
     * Converts each preview frame to a Bitmap, rotates it to match the device orientation and
     * stores it as frameImageData. When the count is even and a template is ready, it posts a
     * comparison message to the handler.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.e("oo", "onPreviewFrame");
        camera.addCallbackBuffer(data);
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The preview arrives as NV21 bytes, so it is wrapped in a YuvImage, compressed to
            // JPEG at quality 100 over the full frame, and decoded back into a Bitmap.
            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
            Bitmap screenBitmap = Utils.bytesToBitmap(stream.toByteArray());

            // The net turn is the 270-degree base plus the orientation case: state 1 adds 90 (360,
            // upright), state 2 adds 270 (540, a 180 turn), and state 3 adds 180 (450, a 90 turn).
            screenBitmap = Utils.rotateBitmap(screenBitmap, 270);
            frameBitmap = screenBitmap;
            switch (orientationState) {
                case 1:
                    frameBitmap=Utils.rotateBitmap(screenBitmap, 90);
                    break;
                case 2:
                    frameBitmap=Utils.rotateBitmap(screenBitmap, 270);
                    break;
                case 3:
                    frameBitmap= Utils.rotateBitmap(screenBitmap, 180);
                    break;
            }
           if (frameBitmap == null) {
               Log.d("face", "bitmap is nlll");
               return;
           }
           if (faceDetector != null && pointDetector != null && faceRecognizer != null) {
               Log.d("face", "faceDetector is not nlll");
               // The frame is first shrunk under the BitmapUtil size limit; then a mutable
               // ARGB_8888 copy is made so bitmapToBgrBytes gets the 4-byte pixels it expects.
               frameBitmap = BitmapUtil.compressUnderLimit(frameBitmap);
               Bitmap rgbaBitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
               // The channel count of 3 matches the three bytes per pixel that bitmapToBgrBytes
               // produces.
               frameImageData = new JalralioImageData(rgbaBitmap.getWidth(), rgbaBitmap.getHeight(), 3);
               frameImageData.data = bitmapToBgrBytes(rgbaBitmap);
               // The handler reads the frameImageData field when the message runs, not a copy
               // taken here, so a later frame may be the one compared.
               if (frameCounter % 2 == 0) {
                   if (headImageData != null && headPoints != null) {
                       Log.d("face", "去對比");
                       Message message = new Message();
                       message.what = HANDLER_COMPARE_FACE;
                       handler.sendMessage(message);
                   }
               }
               frameCounter++;
           } else {
               Log.d("face", "faceDetector is null");
           }
           // Only the rotated frame is recycled here; frameImageData holds its own byte array
           // taken from the ARGB copy, so the queued comparison still has its pixels.
           if (frameBitmap != null) {
               frameBitmap.recycle();
           }
        }catch (Exception ex){
            String message=ex.getMessage();
        }
    }

    /**
     * Sets up the full-screen layout and shows the employee number and name from preferences. It
     * reads the threshold, starts model loading and builds the message handler; the camera itself
     * is opened later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_camera_face);
        progressBar = findViewById(R.id.act_camera_progressbar);
        rateText = findViewById(R.id.act_camera_rate);
        noText=findViewById(R.id.act_camera_No);
        TextView tv_user_name = findViewById(R.id.tv_user_name);
        factoryImageView = findViewById(R.id.act_camera_factoryimg);
        stateText = findViewById(R.id.act_camera_state);
        SPUtils sp =  SPUtils.getInstance(CameraNewActivity.this);
        String empNo=  sp.getString("empNo","");
        try {
            noText.setText(  empNo  );
        } catch (Exception e) {
            e.printStackTrace();
        }
        String userInfo = SPUtils.getInstance().getString("USER_INFO","");
        // USER_INFO is stored as JSON; the name is shown only when the string is non-empty and
        // parses into a LoginUserInfo.
        if (StringUtils.isNotEmpty(userInfo)){
            LoginUserInfo loginUserInfo =  JsonUtils.fromJsonToObject(userInfo,LoginUserInfo.class);
            if (loginUserInfo != null){
                tv_user_name.setText(loginUserInfo.getEmpName());
            }
        }
        threshold = getIntent().getFloatExtra(KEY_SIMILARITY,0.4f);
        // Must run before the refresh button can be used, because it creates the progressDialog
        // that refreshHeadImage shows.
        loadModelsAsync();//加载模型
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Backing out still reports RESULT_OK, with whatever similarity was last computed
                // (0.0 if no comparison succeeded).
                intent.putExtra("compare", similarity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        //重新下载照片
        findViewById(R.id.btn_refresh_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHeadImage();
            }
        });

        // 切换横竖屏工具类
        screenSwitchUtils = ScreenSwitchUtils.getInstance(getApplicationContext());
        //接受消息
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == HANDLER_AUTO_FOCUS) {
                    // Restarts the preview and triggers a focus only when the camera reports a
                    // non-empty flash mode. It then reschedules itself every 3000 ms whether or
                    // not it focused, until cancelAutoFocus removes the message.
                    if (camera != null && isCaptureReady && !TextUtils.isEmpty(camera.getParameters().getFlashMode())) {
                        camera.startPreview();
                        camera.autoFocus(null);
                    }
                    handler.sendEmptyMessageDelayed(HANDLER_AUTO_FOCUS, 3000);
                } else if (msg.what == HANDLER_IMAGE_SAVED) {
                    // A null saved path ends handling; a non-null path falls through with nothing
                    // more done here.
                    if (msg.obj == null) {
                        return;
                    }
                }else if (msg.what == HANDLER_COMPARE_FACE){
                    // Only the first detected face, frameRects[0], is compared; with no point data
                    // for it, the comparison stops without changing the state text.
                    frameRects = faceDetector.Detect(frameImageData);
                    if(frameRects.length > 0) {
                        Log.d("face", "获取到的屏幕图片里面有人脸");
                        Log.d("face","face  ok");
                        framePoints = pointDetector.Detect(frameImageData, frameRects[0]);
                        if (framePoints == null){
                            Log.d("face","鏡頭人臉獲取不到人臉特征值");
                            return;
                        }
                        try{
                            float compard= faceRecognizer.Compare(headImageData, headPoints, frameImageData, framePoints);
                            Log.d("face","人脸相似度"+compard);
                              // 四舍五入
                            BigDecimal decimal = new BigDecimal(compard);
                            similarity=Double.parseDouble(decimal.setScale(2, BigDecimal.ROUND_HALF_UP)+"");
                            rateText.setText((int)(similarity*100)+"%");
                            progressBar.setProgress((int)(similarity*100));
                            stateText.setText("识别中"+(int)(similarity*100)+"...");
                            Log.e("compare","相似度"+similarity);
                            Log.d("face","转换后的人脸相似度"+compard);
                        } catch(Exception e) {
                            // If Compare throws, similarity keeps its previous value, so the
                            // threshold check below uses the last successful score.
                            ToastUtils.show(CameraNewActivity.this,e.getMessage(),5);
                        }
                        // Success ends the activity one of two ways. Without an imgPath extra, it
                        // returns the score to the caller. With one, it opens the web view on the
                        // upload page built for the stored KEY_USER_NAME.
                        if(similarity >= threshold){
                            stateText.setText("识别成功");
                            if(imgPath==null){
                                CLogUtil.log(TAG,"識別成功1111");
                                Intent intent = new Intent();
                                intent.putExtra("compare", similarity);
                                setResult(RESULT_OK, intent);
                                finish();
                            }else{
                                CLogUtil.log(TAG,"識別成功222");
                                // Successive frames can pass the threshold before finish takes
                                // effect; the fast-click guard keeps those from launching the web
                                // view again within its time window.
                                if (TimeUtil.isFastClick()){
                                    return;
                                }
                                CLogUtil.log(TAG,"識別成功333");
                                Intent intent = new Intent(CameraNewActivity.this, ZentariaWebViewActivity.class);
                                SPUtils sp =  SPUtils.getInstance(CameraNewActivity.this);
                                String empCode=  sp.getString("KEY_USER_NAME","");
                                String url = null ;
                                try {
                                    // UTF-8 is a charset every Java platform must support, so this
                                    // catch is not expected to run; if it did, url would stay null
                                    // and still be passed.
                                    url = AppUtils.getCurrentServerUrl()+ "GPS_UploadView?TID=" + URLEncoder.encode(empCode,"UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("url", url);
                                CameraNewActivity.this.startActivity(intent);
                                finish();
                            }
                        }else {
                            Log.d("face","no face");
                            stateText.setText("识别失败");
                        }
                    }else{
                        Log.d("face","鏡頭人臉獲取不到人臉");
                    }
                }
            }
        };

        Log.d(TAG_CAMERA, "CameraSurfaceView onCreate currentThread : " + Thread.currentThread());

        // Without a camera only a toast is shown; onResume still goes on to check permissions and
        // open the preview.
        if (!Utils.hasCamera(CameraNewActivity.this)) {
            Toast.makeText(this, "设备没有摄像头", Toast.LENGTH_SHORT).show();
        }
    }//----------------------------CreateEnd-----------------------------

    /**
     * Pending autofocus messages are removed before the camera is released, so the handler loop
     * does not restart a released camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelAutoFocus();
        releaseCamera();
    }

    /**
     * Checks camera and storage permissions each time the activity resumes. If none are missing,
     * it opens the preview at once; otherwise it requests the missing ones with code 1 and lets
     * onRequestPermissionsResult continue.
     */
    @Override
    public void onResume() {
        super.onResume();
        permissionUtils = PermissionUtils.getInstance();
        String[][] permissions = {permissionUtils.cameraPermissions, permissionUtils.storagePermissions};
        String[] lackPermissions = permissionUtils.getDeniedPermissions(this, permissions);
        if (lackPermissions == null || lackPermissions.length == 0) {
            permissionGranted = true;
            initCameraPreview();
        } else {
            permissionGranted = false;
            permissionUtils.requestPermissions(this, lackPermissions, 1);
        }
    }
    /**
     * Reads the orientation at capture time, then decodes, rotates and saves the JPEG on a new
     * thread. processCapturedPicture is synchronized, so overlapping captures run one after
     * another.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data != null && data.length > 0) {
            Log.d(TAG_CAMERA, "CameraSurfaceView onPictureTaken data.length : " + data.length + "");
            isPortrait = screenSwitchUtils.isPortrait();
            orientationState = screenSwitchUtils.getOrientationState();
            Log.i("xxx", "robin==xx==isPortrait："+isPortrait);
            Log.i("xxx", "robin==xx==orientationState："+orientationState);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processCapturedPicture(data);
                }
            }).start();
            isCaptureReady = true;
        } else {
            isCaptureReady = true;
        }
    }

    @Override
    public void onShutter() {
        Log.d(TAG_CAMERA, "CameraSurfaceView onShutter");
    }

    /**
     * Cancelling first leaves at most one pending autofocus message; otherwise each call would
     * start another self-repeating 3000 ms loop.
     */
    public final void scheduleAutoFocus() {
        cancelAutoFocus();
        handler.sendEmptyMessageDelayed(HANDLER_AUTO_FOCUS, 3000);
    }

    public final void cancelAutoFocus() {
        handler.removeMessages(HANDLER_AUTO_FOCUS);
    }

    /**
     * The preview callback is cleared before stopping and releasing, so no frame reaches
     * onPreviewFrame for a released camera. Setting the field to null lets openCamera open a new
     * one.
     */
    public final void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens a front-facing camera when facingMode is 1 and attaches it to the preview view and the
     * frame callback. If no camera was opened, the setPreviewCallback call throws, and the
     * exception ends in initCameraPreview's catch, since this method is called only from there.
     */
    public final void openCamera() {
        try {
            if (camera == null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int count = Camera.getNumberOfCameras();
                for (int i = 0; i < count; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (facingMode == 1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动照相机失败，请检查设备并打开权限", Toast.LENGTH_SHORT).show();
        }
        cameraPreview.setCamera(camera);
        // Registering this activity is what makes onPreviewFrame receive frames and so drives the
        // whole comparison loop.
        camera.setPreviewCallback(this); //回调可以接

        scheduleAutoFocus();
    }



    /**
     * Rotates a captured JPEG, saves it, and posts the path with HANDLER_IMAGE_SAVED. For the
     * front camera the base turn is 90: state 1 adds 270 (net 0), state 2 adds 90 (net 180), state
     * 3 adds 180 (net 270). Otherwise the base is 270 with the same offsets as onPreviewFrame.
     */
    public final synchronized void processCapturedPicture(byte[] data) {

        //-----------------------------图片解析部分---------------------

         Bitmap picture = Utils.bytesToBitmap(data);

        if(facingMode == 1){
            frameBitmap= Utils.rotateBitmap(picture, 90);
            switch (orientationState) {
                case 1:
                    frameBitmap=Utils.rotateBitmap(frameBitmap, 270);
                    break;
                case 2:
                    frameBitmap=Utils.rotateBitmap(frameBitmap, 90);
                    break;
                case 3:
                    frameBitmap= Utils.rotateBitmap(frameBitmap, 180);
                    break;
            }
        }else {
            frameBitmap = Utils.rotateBitmap(picture, 270);
            switch (orientationState) {
                case 1:
                    frameBitmap=Utils.rotateBitmap(frameBitmap, 90);
                    break;
                case 2:
                    frameBitmap=Utils.rotateBitmap(frameBitmap, 270);
                    break;
                case 3:
                    frameBitmap= Utils.rotateBitmap(frameBitmap, 180);
                    break;
            }
        }

        // saveBitmapToFile recycles the bitmap it is given, so frameBitmap must not be drawn after
        // this call.
        String path = saveBitmapToFile(frameBitmap);
        Message message = handler.obtainMessage();
        message.what = HANDLER_IMAGE_SAVED;
        message.obj = path;
        message.sendToTarget();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the cache directory's "bitmap" folder,
     * overwriting picture.jpg on each capture. It returns the absolute path, or null after an I/O
     * failure, and recycles the bitmap in every case.
     */
    public final String saveBitmapToFile(Bitmap bitmap) {
        File dir = Utils.getDiskCacheDir(this, "bitmap");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "picture.jpg");
        try {
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        return null;
    }

    /**
     * Does nothing until permissionGranted is true; it records the screen width, finds the preview
     * view and opens the camera, and any exception is swallowed.
     */
    public final void initCameraPreview() {
        try {
            if (permissionGranted) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int height = display.getHeight(); // 屏幕高度的获取
                screenWidth = display.getWidth(); // 屏幕宽度的获取

                cameraPreview = findViewById(R.id.camera_preview);
                openCamera();
            }
        } catch (Exception e) {
            String message = e.getMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 2001 is resolved to a file path, which is only logged.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            Uri originalUri = data.getData();
            String imgPath = getImagePathFromUri(originalUri);
            Log.d("", "CameraSurfaceView imgPath : " + imgPath);
        }

        // Request 0 installs a picked file as the new template, replacing headImageData and
        // headPoints. When no face is found, headPoints becomes null and onPreviewFrame posts no
        // comparisons.
        if (requestCode == 0 && data != null){
            String path=GetPathFromUri4kitkat.getPath(CameraNewActivity.this, data.getData());
            picturePath = path;
            Log.i("loadimg","path="+path);
            headImageData=loadImageData(picturePath);
            headRects=faceDetector.Detect(headImageData);
            headPoints =headRects.length > 0 ? pointDetector.Detect(headImageData, headRects[0]) : null;
            // The preview image is loaded separately through XUtils.loadBitmap with a size of 400;
            // detection uses the full image decoded by loadImageData.
            Bitmap templateBitmap=XUtils.loadBitmap(picturePath,400);
            factoryImageView.setImageBitmap(templateBitmap);


        }


    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, using the first
     * row of a managed cursor; an empty column value gives null.
     */
    public final String getImagePathFromUri(Uri uri) {
        String imagePath = null;
        if (uri == null) {
            return null;
        }

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        if (!TextUtils.isEmpty(path)) {
            imagePath = path;
        }
        return imagePath;
    }
/**
 * 刷新头像
 * **/
public void refreshHeadImage() {
    // progressDialog is created in loadModelsAsync during onCreate, so this relies on that having
    // run.
    progressDialog.show();
   String empNo = SPUtils.getInstance().getString( "empNo", "");
    CLogUtil.log(TAG, "empNo=" + empNo);
    ZentariaHttpClient.getInstance().getAppRetrofitClient().getHeadImage(empNo, new OnAppResultListener<HttpResult>() {
        @Override
        public void onSuccess(HttpResult result) {
            CLogUtil.log(TAG, result == null ? "" : result.toString());
            progressDialog.dismiss();
            // A null result, null data or an empty data string counts as failure and leaves the
            // stored template unchanged.
            if (result == null || result.getData() == null || !StringUtils.isNotEmpty(result.getData().toString())) {
                ToastUtils.show(CameraNewActivity.this,getString(R.string.refresh_photo_fail),10);
                return;
            }
            String saveImg =  result.getData().toString();
            try {
                // The key includes the employee number; loadHeadImage reads this key only when the
                // intent has no imgPath extra, and otherwise it reads "selectimg".
                SPUtils.getInstance(CameraNewActivity.this).putString("KEY_HEADIMG_PICNEW_"+empNo, saveImg);
            }catch (Exception ex){
                ex.printStackTrace();

            }
            // 更新页面主页头像数据
            loadHeadImage();
        }

        @Override
        public void onError(Throwable e) {
            progressDialog.dismiss();
            ToastUtils.show(CameraNewActivity.this,getString(R.string.refresh_photo_fail),10);
        }
    });
}
    /**
     * Walks the directory tree depth-first, recursing into subfolders and appending every file
     * XUtils accepts as an image. A missing or unreadable directory yields a null listing and
     * simply returns.
     */
    public void collectImageFiles(String root) {
        if (TextUtils.isEmpty(root)) {
            return;
        }
        File rootFile = new File(root);
        File[] files = rootFile.listFiles();
        if (files == null || files.length < 1) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectImageFiles(file.getAbsolutePath());
            } else {
                if (XUtils.isImageFile(file.getAbsolutePath())) {
                    imagePaths.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog and, on a worker thread: collects image paths, copies the
     * model assets, builds or reuses the detectors, dismisses the dialog, and loads the template.
     * Order matters, since loadHeadImage needs the detectors assigned just before it.
     */
    public final void loadModelsAsync() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog = ProgressDialog.show(this, "初始化相关文件", "初始化中,请稍后……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] roots = new String[]{
                        "sdcard/facelib",
                };

                for (int i = 0; i < roots.length; ++i) {
                    collectImageFiles(roots[i]);
                }
                // A failed copy only produces a toast; construction of the detectors is still
                // attempted below.
                if (!areModelsReady()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "模型不存在，无法检测人脸", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                try {
                    // The three model objects are cached on the application object and built only
                    // when the face detector is absent, so later instances of this activity reuse
                    // them.
                    if(MyApplication.getInstance().getFaceDetector()==null){
                        MyApplication.getInstance().faceDetector=new FaceDetector2("/sdcard/JalralioFaceDetector2.0.ats");
                        MyApplication.getInstance().faceRecognizer=new FaceRecognizer2("/sdcard/JalralioFaceRecognizer2.0.ats");
                        MyApplication.getInstance().pointDetector=new PointDetector2("/sdcard/JalralioPointDetector2.0.pts5.ats");
                    }
                    faceDetector=MyApplication.getInstance().getFaceDetector();
                    faceRecognizer=MyApplication.getInstance().getFaceRecognizer();
                    pointDetector=MyApplication.getInstance().getPointDetector();
                } catch(Exception e) {
                    Log.e("face", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(CameraNewActivity.this,e.getMessage(),5);
                        }
                    });
                }
                progressDialog.dismiss();
                //加载模板头像
                loadHeadImage();
            }
        }).start();
    }

    /**
     * Each copy is assigned before the && test, so all three assets are checked and copied even
     * when an earlier one fails.
     */
    public final boolean areModelsReady() {
        boolean fd = copyAssetIfNeeded("JalralioFaceDetector2.0.ats");//复制到内存
        boolean fr = copyAssetIfNeeded("JalralioFaceRecognizer2.0.ats");//内存
        boolean pd = copyAssetIfNeeded("JalralioPointDetector2.0.pts5.ats");//内存
        return fd && fr && pd;
    }

    /**
     * Copies an asset to the root of external storage unless an intact copy is there. A copy
     * counts as intact when it is longer than 10 bytes and its MD5 equals the hash saved under
     * "fileMD5" plus the asset name. For example, the first run creates and copies the file and
     * stores its hash; later runs match and return true; a changed or truncated file no longer
     * matches and is copied again.
     */
    public final boolean copyAssetIfNeeded(String assetFileName) {
        //首先判斷存儲目錄下面是否已有該文件
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            String spKey="fileMD5"+assetFileName;
            String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(externalStorageDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }
            File outputFile = new File(file, assetFileName);
            if(!outputFile.exists()){
                // createNewFile returning false for a file that did not exist means it could not
                // be created, so the asset is reported as not ready.
                if (!outputFile.createNewFile()) {
                    return false;
                }
            }else {
                String storedMD5= SPUtils.getInstance(CameraNewActivity.this).getString(spKey, "");
               String outputFileMD5= FileUtils.getFileMD5(outputFile);
                if(outputFile.length()>10&& TextUtils.equals(storedMD5,outputFileMD5)){
                    Log.d("face","表示已经写入一次");
                    return true;
                }
            }
            inputStream = getAssets().open(assetFileName);
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            // The hash is stored only after a complete copy, so an interrupted copy leaves the old
            // or missing hash and is redone on the next run.
            String outputFileMD5= FileUtils.getFileMD5(outputFile);
            SPUtils.getInstance(CameraNewActivity.this).putString(spKey, outputFileMD5);
            Log.d("face","下載文件到手機內存");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /*
    加载模板照片
     */
    public JalralioImageData loadImageData(String path){
        // Decodes a template file and converts it to 3-channel BGR data through an ARGB_8888 copy,
        // as loadHeadImage does for the stored template.
        Bitmap decoded= BitmapFactory.decodeFile(path);
        Bitmap argbBitmap=decoded.copy(Bitmap.Config.ARGB_8888, true);
        JalralioImageData imageData=new JalralioImageData(argbBitmap.getWidth(),argbBitmap.getHeight(),3);
        imageData.data = bitmapToBgrBytes(argbBitmap);
        return imageData;
    }
    /**
     * An ARGB_8888 bitmap copies out as R, G, B, A bytes per pixel, so taking offsets 2, 1 and 0
     * reorders each pixel to B, G, R and drops alpha. For example, bytes 10, 20, 30, 255 become
     * 30, 20, 10, and a 100×50 bitmap gives 20000 input bytes and 15000 output bytes. Callers copy
     * to ARGB_8888 first, because this code assumes four bytes per pixel.
     */
    public byte[] bitmapToBgrBytes(Bitmap bitmap) {
        ByteBuffer buffer=ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] bytes = buffer.array();
        byte[] bgr = new byte[bytes.length / 4 * 3];
        for (int i = 0; i < bytes.length/4; i++) {

            bgr[i*3] = bytes[i*4+2];

            bgr[i*3+1] = bytes[i*4+1];

            bgr[i*3+2] = bytes[i*4+0];
        }
        return bgr;
    }

    /**
     * 加载模板头像
     */
    public final void loadHeadImage() {
        // Picks the template source from the intent. With an imgPath extra it uses the "selectimg"
        // preference; otherwise it uses the per-employee key written by refreshHeadImage. Either
        // way the string is Base64-decoded into headBitmap.
        String imgStr;
        imgPath=getIntent().getStringExtra("imgPath");
        if(imgPath!=null){
            Log.d(TAG,"获取头像图片成功");
            imgStr= SPUtils.getInstance(CameraNewActivity.this).getString("selectimg", "");
        }
        else{
            String empNo = SPUtils.getInstance().getString( "empNo", "");
            imgStr= SPUtils.getInstance(CameraNewActivity.this).getString("KEY_HEADIMG_PICNEW_"+empNo, "");
        }
        Log.d(TAG,"imgStr="+imgStr);
        try {
            headBitmap= BitmapUtil.decodeBytes(Base64.decode(imgStr,Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"bitmap is fault");
        }

        if (headBitmap!= null ) {
            // This method runs on the model-loading worker thread as well as from the refresh
            // callback, so the image view is updated through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    factoryImageView.setImageBitmap(headBitmap);
                }
            });
        } else {
            Log.d(TAG,"bitmap is not nlll");
            return;
        }
            Log.d(TAG,"获取头像图片成功");
        try {
            Bitmap argbBitmap=headBitmap.copy(Bitmap.Config.ARGB_8888, true);
            headImageData=new JalralioImageData(argbBitmap.getWidth(),argbBitmap.getHeight(),3);
            headImageData.data = bitmapToBgrBytes(argbBitmap);

            // Only the first face's points are kept; when there is no face or no point data, a
            // toast explains it, and onPreviewFrame posts no comparisons while headPoints is null.
            headRects=faceDetector.Detect(headImageData);
            if (headRects.length > 0){

                headPoints=pointDetector.Detect(headImageData, headRects[0]);
                if (headPoints == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(CameraNewActivity.this,"头像人脸获取不到特征值",5);
                        }
                    });
                }
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(CameraNewActivity.this,"头像获取不到人脸",5);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure in conversion or detection, including detectors that were never built,
            // becomes a single toast saying the template could not be parsed.
            e.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(CameraNewActivity.this,"头像解析失败",5);
                }
            });
            Log.d(TAG,"faceDetector is fault");
        }
    }


}
