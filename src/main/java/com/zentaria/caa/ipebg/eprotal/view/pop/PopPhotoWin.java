/*
 * Bottom menu offering to take a photo with the camera or pick an image, with the album choice
 * hidden through the second constructor. Take-photo builds a time-stamped file name under the
 * external Pictures directory, keeps the full path in photoPath and starts the camera with request
 * code 501. Album starts a content picker with 502, and cancel sends the local broadcast
 * cancelChooseFileAction. Each branch ends by dismissing the menu. The host activity passes its
 * result into handleActivityResult, which reads the photoPath stored at launch and reports path
 * and Uri through a PopCallBack, so the same instance must be kept from launch to result.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.caa.ipebg.eprotal.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PopPhotoWin implements View.OnClickListener {
    public Activity activity;

    public PopupWindowUtils popupWindow;
    public View menuView;

    public TextView takePhotoView;
    public TextView albumView;

    public TextView cancelView;

    public PopPhotoWin(Activity activity) {
        this.activity = activity;
        initViews();
        if (null == popupWindow) {
            popupWindow = new PopupWindowUtils(activity).setContentView(menuView);
        }
    }
    /**
     * Read by initViews, so it must be set before initViews runs, which is why the second
     * constructor assigns it first; changing it later does not touch the built views.
     */
    public boolean albumHidden = false;
    public PopPhotoWin(Activity activity, boolean albumHidden) {
        this.activity = activity;
        this.albumHidden = albumHidden;
        initViews();
        if (null == popupWindow) {
            popupWindow = new PopupWindowUtils(activity).setContentView(menuView);
        }
    }

    public void onConfigurationChanged(Configuration newConfig){
        //强制竖屏
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            newConfig.setTo(newConfig);
        }
    }

    /**
     * Reuses the shared menu layout and overrides the labels of its first two items with the
     * camera and album texts.
     */
    public final void initViews() {
        menuView = View.inflate(activity, R.layout.pop_menu, null);
        takePhotoView = menuView.findViewById(R.id.tv_new);
        takePhotoView.setText("拍照");
        albumView = menuView.findViewById(R.id.tv_photo);

        // Hidden with GONE rather than only disabled, so the album row takes no space in the menu.
        if (albumHidden) {
            // 必须设置setVisibility，setEnabled只是设置不让点击，但是还可见
            albumView.setVisibility(View.GONE);
        } else {
            albumView.setText("从相册选择");
            albumView.setVisibility(View.VISIBLE);
        }

        cancelView = menuView.findViewById(R.id.tv_cancel);
        takePhotoView.setOnClickListener(this);
        albumView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * Computed once, when the class loads, from the primary external storage root, and ends in a
     * slash.
     */
    public static String picturesPath = Environment.getExternalStorageDirectory() + "/Pictures/";
    public File picturesDir = new File(picturesPath);

    // 图片路径
    public String photoPath;

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == takePhotoView) {

            // Created on demand so the camera has a directory to write the new file into.
            if (!picturesDir.isDirectory()) {
                picturesDir.mkdirs();
            }
            // A tap at 14:05:09 gives a name of the form IMG_yyyyMMdd_140509.jpg; two taps within
            // one second produce the same name.
            String imageFileName = createImageFileName();
            photoPath = picturesPath + "/" + imageFileName;



            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri outputUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The media store refuses a given _data path (scoped storage); the app's FileProvider
                // shares <external>/Pictures with the camera instead.
                outputUri = FileProvider.getUriForFile(activity, "com.zentaria.caa.ipebg.eprotal.fileProvider", new File(photoPath));
                // Without this grant the camera app could not write to the provider Uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                // Below API 23 a plain file Uri is handed over instead.
                outputUri = Uri.fromFile(new File(photoPath));
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

            // 501 is the code handleActivityResult matches for camera results.
            activity.startActivityForResult(intent, 501);

        } else if (view == albumView){
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // 502 marks picker results; any image MIME type is offered.
            activity.startActivityForResult(intent, 502);
        } else if (view == cancelView) {
            // A local broadcast keeps the notice inside this app, for whatever receiver waits on a
            // file choice.
            intent = new Intent("cancelChooseFileAction");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        // Reached after every tap, including taps on views that match none of the branches.
        popupWindow.dismiss();
    }

    /**
     * 通过时间命名
     */
    public final String createImageFileName() {
        Date date = new Date(System.currentTimeMillis()); //获取当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The pattern yields IMG_ followed by an eight-digit date, an underscore, six time digits
        // and .jpg, formatted in the default locale.
        return "IMG_" + format.format(date) + ".jpg";
    }

    public void show(View anchor) {
            popupWindow.show(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void show(View anchor, OnCommonViewClickListener listener) {
            // Same placement as show, but touches above the menu also broadcast a cancel.
            popupWindow.showWithTouchListener(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, listener);

    }

    /**
     *
     * @param requestCode 501 拍照，502 相册
     * @param data 返回的数据
     * @param callBack 图片路径：photoPath
     */
    public void handleActivityResult(int requestCode, Intent data, PopCallBack<String> callBack) {
        // Without a callback the result is dropped and photoPath stays as it was.
        if (null == callBack) return;
        try {
            switch (requestCode) {
                case 501:

                    // When the camera returns no Uri, one is built from the path stored at launch,
                    // so the caller always gets a Uri.
                    if (null == data || null == data.getData()) {
                        callBack.onResult(photoPath, Uri.fromFile(new File(photoPath)));
                    } else {
                        callBack.onResult(photoPath, data.getData());
                    }
                    break;
                case 502:
                    // For the picker the path is resolved from the content Uri and replaces the
                    // stored camera path.
                    photoPath = CommonUtil.getRealPathFromUri(activity, data.getData());

                    callBack.onResult(photoPath, data.getData());
                    break;
            }
        } catch (Exception e){
            // Any exception is only logged, and the callback is then not called.
            e.printStackTrace();
        }
    }
}
