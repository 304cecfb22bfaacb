/*
 * Camera screen that scans a QR code and acts on the presenter's verdict. A CaptureHelper owns the
 * camera preview, viewfinder and torch, and this activity drives it through its lifecycle and
 * touch events. Every decoded string goes to QrPresenter with the optional key extra. The
 * presenter answers through the QrView methods here, which show a toast, open a web page or return
 * the text to the calling screen.
 */
package com.zentaria.caa.ipebg.eprotal.mine.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.king.zxing.CaptureHelper;
import com.king.zxing.ViewfinderView;

/**
 * 我的扫码界面
 */
public class ScanQRCodeActivity extends ZentariaActivity<QrView, QrPresenter> implements QrView {

    public CaptureHelper captureHelper;
    public PermissionUtils permissionUtils;
    /**
     * Value of the key extra, or null when it is absent. It is read at scan time, so the value set
     * in initData reaches the capture callback.
     */
    public String extraKey;

    @Override
    public void initView() {
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        ViewfinderView viewfinderView = findViewById(R.id.viewfinderView);
        View ivTorch = findViewById(R.id.ivTorch);
        captureHelper = new CaptureHelper(this, surfaceView, viewfinderView, ivTorch);
        captureHelper.playBeep(true);
        captureHelper.vibrate(true);
        //初始化
        captureHelper.onCreate();
        // Each decode is forwarded to the presenter, and returning true tells the helper that the
        // result was handled here.
        captureHelper.setOnCaptureCallback(result -> {
            presenter.handleScanResult(result, extraKey);
            return true;
        });
    }

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.containsKey("key")) {
            extraKey = bundle.getString("key");
        }
        permissionUtils = PermissionUtils.getInstance();
        // Only permissions still denied are requested, under code 1, which
        // onRequestPermissionsResult passes back to handleRequestResult.
        String[] permissions = permissionUtils.getDeniedPermissions(context, permissionUtils.cameraPermissions);
        if (null != permissions && permissions.length != 0) {
            permissionUtils.requestPermissions((Activity) context, permissions, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 1000 also closes the scanner.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureHelper.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureHelper.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionUtils.handleRequestResult(requestCode, grantResults, 1,
                isGranted -> {
                    if (!isGranted) {
                        CheckPermission.showPermissionDenied(ScanQRCodeActivity.this);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper's camera work follows onResume, onPause and onDestroy, so each of these must
        // keep forwarding to it.
        captureHelper.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the helper first, then to normal activity handling.
        captureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public QrPresenter createPresenter() {
        return new QrPresenter();
    }

    @Override
    public void onInvalidQrCode() {
        ToastUtils.show(this, getString(R.string.qr_invalid), 10);
    }

    @Override
    public int getLayoutId() {
        return R.layout.news_scan_qrcode_activity;
    }

    @Override
    public int getLeftIconRes() {
        return R.mipmap.icon_back;
    }

    @Override
    public boolean showWatermark() {
        return false;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.scan);
    }

    /**
     * 打开H5
     *
     * @param url 网页地址
     */
    @Override
    public void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        Intent intent = new Intent(this, ZentariaWebViewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing after the web page starts keeps the scanner off the back stack.
        finish();
    }

    @Override
    public void onScanSuccess(String result) {
        Intent intent = new Intent();
        intent.putExtra("qrContent", result);
        // The scanned text is returned under qrContent with RESULT_OK, for callers that started
        // this screen for a result.
        setResult(RESULT_OK, intent);
        finish();
    }
}
