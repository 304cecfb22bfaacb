/*
 * Shows a QR code for downloading the app and hides a crash-log upload behind repeated taps on
 * that code. initView sets the version label, then fetchQrUrl requests the download address; on
 * success, showQrCode encodes it with the launcher icon into qrImage, so qrImage must be assigned
 * before the fetch. Image taps go through countClick, and a run of fast taps calls
 * uploadCrashLogs, which sends the stored log path with the user name and deletes the file once
 * the upload succeeds.
 */
package com.zentaria.caa.ipebg.eprotal.mine.about;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mine.qr.QrCodeUtil;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsPresenter;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.DownloaUrlBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The base class is used as a raw type here, and no SettingsView is implemented.
 */
public class QrDownActivity extends ZentariaActivity{

  public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
  public ImageView qrImage;
  public int clickCount = 0;

  @Override
  public int getLayoutId() {
    return R.layout.activity_scan_down;
  }

  @Override
  public int getLeftIconRes() {
    return R.mipmap.fft;
  }

  @Override
  public String getToolbarTitle() {
    return getString(R.string.scan_down);
  }

  @Override
  public void initView() {
    ((TextView) findViewById(R.id.fragment_bout_version)).setText(getString(R.string.version_tip) + "V" + CommonUtil.getVersionName(this));

    qrImage = (ImageView) findViewById(R.id.img_qr);
    fetchQrUrl();

    qrImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        countClick();

      }
    });
  }

  // Five quick taps on the QR image upload the latest crash log.
  public final void countClick() {
    // The count grows only while TimeUtil.isFastClick reports a quick tap. Any slow tap resets it
    // to 0.
    if(TimeUtil.isFastClick()) {
      clickCount++;
    }else {
      clickCount = 0;
    }

    // The check is for exactly 5, so the upload runs once per run of taps. After a slow tap resets
    // the count to 0, five fast taps bring it to 5 and start the upload. A sixth fast tap makes it
    // 6 and does nothing more until a slow tap resets it.
    if(clickCount == 5) {
      uploadCrashLogs();
    }
  }

  public final void uploadCrashLogs() {
    // A missing name becomes "" and is lowercased before being sent.
    String userName = SPUtils.getInstance().getString("KEY_USER_NAME", "");
    userName= userName.toLowerCase();

    String crashLogPath = SPUtils.getInstance().getString("KEY_CACHE_FILE_LASTEST", "");

    // Without a stored path there is no request; a toast is shown instead.
    if(StringUtils.isEmpty(crashLogPath)) {
      Toast.makeText(QrDownActivity.this, "沒有崩潰日志", Toast.LENGTH_SHORT).show();
      return;
    }

    CLogUtil.log("postRecordLogs","==postRecordLogs====");

    ZentariaHttpClient.getInstance().getLogApi().uploadCrashLog(userName,
            "YOUR_APP_KEY", crashLogPath, new OnAppResultListener<Object>() {
              @Override
              public void onSuccess(Object ts) {
                try{
                  CLogUtil.log("postRecordLogs","==onSuccess===="+ts);
                  // The log file is removed only after a successful upload, and the try block
                  // keeps a failed delete or toast from throwing out of the callback.
                  File file = new File(crashLogPath);
                  if(file.exists()) {
                    file.delete();
                  }

                  Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
                }catch(Exception ex){
                  ex.printStackTrace();
                }
              }

              @Override
              public void onError(Throwable throwable) {
                // On failure the error is only logged, and the file stays on disk for another
                // attempt.
                CLogUtil.log("postRecordLogs","==postRecordLogs==throwable=="+throwable.getLocalizedMessage());
              }
            });

  }

  @Override
  public void initData() {

  }

  public boolean needLogin() {
    return false;
  }

  @Override
  public void onLeftClick() {
    finish();
  }


  @Override
  public SettingsPresenter createPresenter() {
    return new SettingsPresenter();
  }

  public void showQrCode(final String url) {
      // The QR image is 400 px. The launcher icon is passed to encodeQrCode with it.
      int qrSize = 400;
      Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

      // The encoded bitmap replaces whatever the image showed before.
      Bitmap qrBitmap = QrCodeUtil.encodeQrCode(url, qrSize, logo);
      qrImage.setImageBitmap(qrBitmap);
  }

  public void fetchQrUrl() {

    ZentariaHttpClient.getInstance().getAppApi().getDownloadUrl(new OnAppResultListener<HttpResult<DownloaUrlBean>>() {
      @Override
      public void onSuccess(HttpResult<DownloaUrlBean> httpResult) {
        try {
          CLogUtil.log("QRDownLoad","httpResult="+new Gson().toJson(httpResult));
            // A missing data object or url throws inside the try block; the exception is caught
            // and printed, and the image stays empty.
            showQrCode(httpResult.getData().getUrl().toString());
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      @Override
      public void onError(Throwable throwable) {

      }
    });
  }
}
