/*
 * Hosts a web page in an X5WebView with an optional title bar, pull-to-refresh and load-more, and
 * acts as the native side for requests the page makes. The page's requests arrive as local
 * broadcasts, which the receiver handles only between onResume and onPause. Each action starts
 * native work such as locating, downloading, calling, face or password checks, decoding or saving
 * an image. Results go back into the page by loading javascript: URLs whose arguments are escaped
 * with JSONObject.quote. When a permission or another activity is needed, the work pauses on a
 * request code and resumes in onRequestPermissionsResult or onActivityResult, so fields such as
 * fileId, phone, picData and faceExtras must be set before that request is made.
 */
package com.zentaria.caa.ipebg.eprotal.web.videoWeb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.BitmapUtil;
import com.zentaria.baselib.utils.FoxLocationUtils;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.baselib.utils.GlobalesAppUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaWebActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.view.RefreshHeaderView;
import com.zentaria.caa.ipebg.eprotal.view.pop.OnCommonViewClickListener;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPasswordWin;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebJs;
import com.zentaria.caa.ipebg.eprotal.web.IWebView;
import com.zentaria.caa.ipebg.eprotal.web.WebPresenter;
import com.zentaria.caa.ipebg.eprotal.web.X5WebView;
import com.zentaria.caa.ipebg.eprotal.web.X5WebViewClient;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UserAccountBean;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter is WebPresenter from createPresenter; getPresenter, context and rootView used below
 * are inherited from ZentariaWebActivity.
 */
public class FoxVideoWebViewActivity extends ZentariaWebActivity<IWebView, WebPresenter> implements IWebView {
    public final String tag = "ZentariaWebViewActivity";
    public RefreshLayout refreshLayout;
    public X5WebView webView;

    /**
     * 竖屏时父容器
     */
    public FrameLayout fullViewContainer;
    /**
     * **************************************************************************************************
     * 视频全屏参数
     */

    /**
     * 视频视图
     */
    public View customView;
    /**
     * 视频回调
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept so exitFullScreen can ask the same chrome client to hide the full-screen video view.
     */
    public X5VideoWebChromeClient chromeClient;

    /**
     * Download request state, set by the two download broadcasts and read later by
     * checkStoragePermission or by the 105 and 109 permission handlers.
     */
    public String fileId;
    public String fileUrl;
    public String fileSuffix;
    public PermissionUtils permissionUtils;
    /**
     * Taken from the "refreshMsg" extra and handed back to the caller in the result intent when
     * the title back button closes this screen.
     */
    public String refreshMsg = "";
    /**
     * Starting URL after the outerUrl choice; the reload text view loads this again rather than
     * the current page.
     */
    public String homeUrl;
    /**
     * Pending single-Uri chooser callback from openPhotoChooser; the array form below comes from
     * openFileChooser, and each is cleared once answered.
     */
    public ValueCallback<Uri> fileCallback;
    public ValueCallback<Uri[]> fileCallbacks;
    public PopPhotoWin photoWin;
    /**
     * Number from the call broadcast, held so callPhone can use it after the 107 permission
     * request is granted.
     */
    public String phone = "";
    /**
     * Extras of the latest verify broadcast, forwarded to startWebView once face or password
     * verification passes.
     */
    public Bundle faceExtras;
    public LoginUserInfo loginUserInfo;
    public UserAccountBean userAccount;
    public PopPasswordWin passwordWin;
    /**
     * Anchor view for the photo popup.
     */
    public View webContainer;
    /**
     * Refreshed from the intent extras on every showWatermark call.
     */
    public String addWater;
    /**
     * Base64 image text held across the 108 storage permission request so saveImage can use it
     * afterwards.
     */
    public String picData;

    /**
     * Hides the reload prompt and loads homeUrl again.
     */
    private void reloadPage(TextView reloadTv, View v) {
        reloadTv.setVisibility(View.GONE);
        webView.loadUrl(homeUrl);
    }

    @Override
    public WebPresenter createPresenter() {
        return new WebPresenter();
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void initView() {
        // FLAG_SECURE keeps the window contents out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        webContainer = findViewById(R.id.mainWebContainer);
        Bundle bundle = getIntent().getExtras();
        String name = "";
        String title = "";
        String url = "";
        String isClose = "";
        String jiepingFlag = "";
        String pullRefresh = "";
        String loadMore = "";
        // Each key is read only when present, so any missing extra keeps its empty-string default.
        if (bundle != null) {
            if (bundle.containsKey("name")) {
                name = bundle.getString("name", "");
            }
            if (bundle.containsKey("title")) {
                title = bundle.getString("title", "");
            }
            if (bundle.containsKey("url")) {
                url = bundle.getString("url");
            }
            if (bundle.containsKey("close")) {
                isClose = bundle.getString("close");
            }
            if (bundle.containsKey("jieping")) {
                jiepingFlag = bundle.getString("jieping");
            }
            if (bundle.containsKey("addWater")) {
                bundle.getString("addWater");
            }
            // "outerUrl" overrides "url" only when the stored "innerNet" value equals the
            // OUTER_NET ordinal; with no stored value the UNKNOWN default applies and "url" stays
            // in use.
            if (bundle.containsKey("outerUrl") &&SPUtils.getInstance(GlobalesAppUtil.appContext).getInt("innerNet", ZentariaHttpClient.NetWorkType.UNKNOWN.ordinal()) == ZentariaHttpClient.NetWorkType.OUTER_NET.ordinal()) {
                url = bundle.getString("outerUrl");
            }
            if (bundle.containsKey("pullRefresh")) {
                pullRefresh = bundle.getString("pullRefresh");
            }
            if (bundle.containsKey("loadMore")) {
                loadMore = bundle.getString("loadMore");
            }

            if (bundle.containsKey("refreshMsg")) {
                refreshMsg = bundle.getString("refreshMsg");
            }
        }
        CLogUtil.log(tag, "refreshMsg=" + refreshMsg);
        if (jiepingFlag != null && jiepingFlag.equals("Y")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        CLogUtil.log(tag, "url111=" + url);
        RelativeLayout toolbar = findViewById(R.id.act_toolbar_layout);
        TextView tv_title = toolbar.findViewById(R.id.act_toolbar_title);
        TextView backBtn = toolbar.findViewById(R.id.act_toolbar_left);
        TextView closeBtn = findViewById(R.id.act_web_titleClose);
        // Toolbar shows only when a non-empty title was passed; otherwise it is hidden.
        if (!TextUtils.isEmpty(title)) {
            toolbar.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // Any non-empty "close" value shows the close button.
        if (StringUtils.isEmpty(isClose)) {
            closeBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
        }
        ProgressBar progressBar = findViewById(R.id.pb);
        progressBar.setMax(100);
        // Progress starts at 10 of 100 so the bar is visible before loading begins; the bar is
        // then handed to the chrome client.
        progressBar.setProgress(10);

        fullViewContainer = findViewById(R.id.video_fullView);
        webView = findViewById(R.id.video_webview);
        TextView reloadTv = findViewById(R.id.act_webview_tv);
        // Set after the outerUrl choice, so a reload uses the same address as the first load.
        homeUrl = url;
        reloadTv.setOnClickListener(view -> reloadPage(reloadTv, view));

        // Exposes ZentariaWebJs to page scripts under the name "android".
        webView.addJavascriptInterface(new ZentariaWebJs(this), "android");
        webView.getSettings().setLoadWithOverviewMode(true);
        chromeClient = new X5VideoWebChromeClient(this, progressBar);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new X5WebViewClient(this, null));
        // Downloads are not saved here; MyWebViewDownLoadListener hands each URL to another app.
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        //控制标题的关闭按钮
        closeBtn.setOnClickListener(view -> onCloseClick(view));
        backBtn.setOnClickListener(view -> onBackClick(view));
        //加载链接
        String finalUrl = url;
        CLogUtil.log(tag, "url=" + url);
        ZentariaThreadExecutor.getInstance().execute(() -> checkUrlScheme(finalUrl));
        webView.loadUrl(url);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh is enabled only for exactly "Y"; any other value also turns off
        // over-scroll bounce.
        if (StringUtils.isNotEmpty(pullRefresh) && pullRefresh.equals("Y")) {
            RefreshHeaderView refreshHeader = new RefreshHeaderView(this);
            refreshLayout.setRefreshHeader(refreshHeader);
            refreshLayout.setEnableRefresh(true);
        } else {
            refreshLayout.setEnableOverScrollBounce(false);
            refreshLayout.setEnableRefresh(false);
        }
        // Load-more follows the same rule: exactly "Y" installs a footer, anything else disables
        // it and the bounce.
        if (StringUtils.isNotEmpty(loadMore) && loadMore.equals("Y")) {
            ClassicsFooter classicsFooter = new ClassicsFooter(this);
            classicsFooter.setPrimaryColorId(R.color.white);
            refreshLayout.setRefreshFooter(classicsFooter);
            refreshLayout.setEnableLoadMore(true);
        } else {
            refreshLayout.setEnableOverScrollBounce(false);
            refreshLayout.setEnableLoadMore(false);
        }
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // finishRefresh(1000) ends the indicator after a 1000 ms delay while the page
                // reloads on its own.
                refreshlayout.finishRefresh(1000);
                webView.reload();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {

                // Load-more only calls the page function loadMoreData_android; the indicator ends
                // after 500 ms whether or not the page has loaded anything.
                webView.loadUrl("javascript:loadMoreData_android()");
                refreshlayout.finishLoadMore(500);
            }
        });
        passwordWin = new PopPasswordWin(this);
        // Password check for the verify-by-password and face-fallback paths; an empty entry shows
        // a toast and keeps the popup open.
        passwordWin.setOnSureClickListener(pwd -> {
            if (StringUtils.isEmpty(pwd)) {
                ToastUtils.show(FoxVideoWebViewActivity.this, getString(R.string.no_pwd), 10);
                return;
            }
            // Stored user info and account are read again on each submit, so the latest saved
            // login is used.
            String userInfoStr = SPUtils.getInstance().getString("USER_INFO", "");
            if (StringUtils.isNotEmpty(userInfoStr)) {
                loginUserInfo = JsonUtils.fromJson(userInfoStr, LoginUserInfo.class);
            }
            String useraccountInfoStr = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");
            if (StringUtils.isNotEmpty(useraccountInfoStr)) {
                userAccount = JsonUtils.fromJson(useraccountInfoStr, UserAccountBean.class);
            }
            // Both stored objects must exist; then the stored "TID" must equal the account's TID
            // and the typed text must equal the stored password, with null account fields compared
            // as empty strings.
            if ((loginUserInfo != null) & (userAccount != null)) {
                String jID = SPUtils.getInstance().getString("TID", "");
                String tID = "";
                if (userAccount.getTID() != null) {
                    tID = userAccount.getTID();
                }
                String password = "";
                if (userAccount.getPassword() != null) {
                    password = userAccount.getPassword();
                }
                if (jID.equals(tID) && password.equals(pwd)) {
                    // On a match the next web view opens with the extras from the verify
                    // broadcast, and the popup is reset for its next use.
                    getPresenter().startWebView(FoxVideoWebViewActivity.this, faceExtras);
                    passwordWin.reset();
                } else {
                    ToastUtils.show(FoxVideoWebViewActivity.this, getString(R.string.incorrect_pwd), 10);
                }
            } else {
                ToastUtils.show(FoxVideoWebViewActivity.this, getString(R.string.no_login_tip), 10);
            }
        });
    }

    /**
     * 检测URL的scheme
     */
    public static void checkUrlScheme(String url) {
        if (url.contains("http://")) {
        } else if (url.contains("https://")) {
        }
    }

    @Override
    public void initData() {
        // onRequestPermissionsResult does nothing while this is still null.
        permissionUtils = PermissionUtils.getInstance();
    }

    @Override
    public boolean showWatermark() {
        // Reads the flag on every call; no extras means no watermark, and only the exact value "Y"
        // turns it on.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }
        if (bundle.containsKey("addWater")) {
            addWater = bundle.getString("addWater");
        } else {
            addWater = "";
        }
        return StringUtils.isNotEmpty(addWater) && addWater.equals("Y");
    }

    /**
     * 退出全屏
     */
    public void exitFullScreen() {
        // Hides the full-screen video through the chrome client, then forces portrait.
        chromeClient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }


    /**
     * 打开系统相机或系统相册 加载图片路径
     */
    public void openPhotoChooser(ValueCallback<Uri> filePathCallback) {
        // Reuses an existing popup; the callback is stored so onPhotoTaken or cancelFileChooser
        // can answer it after a 501 or 502 result.
        if (photoWin == null) {
            photoWin = new PopPhotoWin(this);
        }
        photoWin.show(webContainer, new OnCommonViewClickListener() {
        });
        fileCallback = filePathCallback;
    }

    /**
     * 打开系统相机或系统相册 加载图片路径
     */
    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The capture flag comes from the page's chooser parameters and is passed to the popup
        // built below.
        boolean capture = fileChooserParams.isCaptureEnabled();
        PermissionUtils permissionUtils = PermissionUtils.getInstance();
        String[] perms = permissionUtils.getDeniedPermissions(this, permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
        // With storage or camera permission denied, the popup waits for the 102 handler, which
        // builds it without the capture flag.
        if (perms != null && perms.length != 0) {
            permissionUtils.requestPermissions(this, perms, 102);
        } else {
            // The popup is rebuilt on every call so each one carries the current capture flag.
            if (photoWin != null) {
                photoWin = null;
            }
            photoWin = new PopPhotoWin(this, capture);
            photoWin.show(webContainer, new OnCommonViewClickListener() {
            });
        }
        // Stored on both paths so either the popup result or a cancel can answer the page later.
        fileCallbacks = filePathCallback;
    }

    /**
     * 启动定位
     */
    public final void startLocate() {
        //判断GPS是否正常启动
        if (isLocationEnabled()) {
            // Updates requested with zero minimum time and distance; the listener keeps receiving
            // fixes until one geocodes to an address with at least one line, then stops updates
            // and sends that single result.
            FoxLocationUtils.requestLocationUpdates(0, 0, new FoxLocationUtils.OnLocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        Address fullAddress = FoxLocationUtils.getAddress(location.getLatitude(), location.getLongitude());
                        if (fullAddress == null) {
                            return;
                        }
                        // An index of -1 means the address has no lines, so this fix is skipped
                        // and updates continue.
                        if (fullAddress.getMaxAddressLineIndex() == -1) {
                            return;
                        }
                        FoxLocationUtils.stopLocation();
                        JSONObject locationJson = new JSONObject();
                        String address = "解析异常";
                        try {
                            address = fullAddress.getAddressLine(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        locationJson.put("address", address);
                        locationJson.put("latitude", location.getLatitude() + "");
                        locationJson.put("longitude", location.getLongitude() + "");
                        // quote turns the JSON text into a JavaScript string literal, so
                        // loadLocation receives a string that it must parse itself.
                        webView.loadUrl("javascript:loadLocation(" + JSONObject.quote(locationJson.toString()) + ")");
                        CLogUtil.log("onReceiveLocation", "stop" + locationJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            });
        } else {
            // With location off, a dialog offers to open the system location settings; cancel just
            // closes it.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.opengps))
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, (dialogInterface, which) -> openLocationSettings(dialogInterface, which))
                    .show();
        }
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        // Only opens the settings screen; locating is not restarted when the user returns.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * 检测系统是否开启了GPS
     */
    public final boolean isLocationEnabled() {
        // A missing LOCATION_MODE setting counts as disabled; any mode other than
        // LOCATION_MODE_OFF counts as enabled.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(this.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public boolean hasCustomView() {
        // True while customView holds a full-screen video view; the back key uses this to leave
        // full screen first.
        return customView != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result, for any request code, answers a pending file chooser with null and
        // stops here.
        if (!(resultCode == RESULT_OK)) {
            cancelFileChooser();
            return;
        }
        if (requestCode == 103) {
            // Scanner result is passed to the page's getScan as an escaped string.
            String qrContent = intent.getExtras().getString("qrContent");
            CLogUtil.log(tag, "qrContent=" + qrContent);
            // 扫描内容以转义后的JS字符串传入页面
            webView.loadUrl("javascript:getScan(" + JSONObject.quote(qrContent) + ")");
        } else if (requestCode == 101) {
            // The score passes at 0.65 or above: 0.7 opens the next web view with faceExtras, 0.6
            // shows a toast and stops.
            double compareScore = intent.getExtras().getDouble("compare");
            CLogUtil.log(tag, "compareScore=" + compareScore);
            if (!(compareScore >= 0.65f ? "Y" : "N").equals("Y")) {
                ToastUtils.show(this, getText(R.string.face_no_pass), 10);
                return;
            }
            getPresenter().startWebView(this, faceExtras);
        } else if (requestCode == 104) {
            double compareScore = intent.getExtras().getDouble("compare");
            // Same 0.65 threshold, but a failed face check falls back to the password popup
            // instead of stopping.
            if ((compareScore >= 0.65f ? "Y" : "N").equals("Y")) {
                getPresenter().startWebView(this, faceExtras);
            } else {
                passwordWin.show(rootView);
            }
        } else if (requestCode ==501 || requestCode == 502) {
            //photo
            if (photoWin != null) {
                photoWin.handleActivityResult(requestCode, intent, (path, file) -> onPhotoTaken(path, file));
            }
        }
    }

    private void onPhotoTaken(String path, Uri uri) {
        File file = new File(path);
        // A path that does not exist on disk is logged and dropped, leaving any pending chooser
        // callback unanswered.
        if (!file.exists()) {
            CLogUtil.log(tag, "==照片拍摄或获取失败==");
            return;
        }
        CLogUtil.log(tag, "====" + path);
        // With no pending chooser, the page itself asked for a photo, so its path goes to
        // getCamera.
        if (fileCallback == null && fileCallbacks == null) {
            webView.loadUrl("javascript:getCamera(" + JSONObject.quote(path) + ")");
            return;
        }
        // Only a lone pending callback is answered, then cleared so it is not answered twice.
        if ((fileCallback != null) && (fileCallbacks == null)) {
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        }
        if ((fileCallback == null) && (fileCallbacks != null)) {
            fileCallbacks.onReceiveValue(new Uri[]{uri});
            fileCallbacks = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup is told first, before the base class handles the change inside the try.
        if (photoWin != null) {
            photoWin.onConfigurationChanged(newConfig);
        }
        try {
            super.onConfigurationChanged(newConfig);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // land 横竖屏切换方法回调
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // port 横竖屏切换方法回调
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_web_view;
    }

    @Override
    public void onDestroy() {
        // Stops location updates, clears the full-screen container, then blanks the page before
        // stopping it, detaching both clients and destroying the view.
        super.onDestroy();
        FoxLocationUtils.stopLocation();
        fullViewContainer.removeAllViews();
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    public void onError(String error) {
        // Loading indicator is hidden before the base class reports the error.
        hideLoading();
        super.onError(error);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("11111keyCode" + keyCode);
        // Only a back key-down is handled here; other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Leaving full-screen video takes priority over page navigation.
            if (hasCustomView()) {
                exitFullScreen();
                return true;
            }
            String url = webView.getUrl();
            // With no page history, or a current URL containing "404", the page is blanked and the
            // activity closes with RESULT_OK but without the refreshMsg extra.
            if (!webView.canGoBack() || url.contains("404")) {
                System.out.println("3333keyCode" + keyCode);
                webView.loadUrl("about:blank");
                setResult(RESULT_OK);
                finish();

            } else {
                System.out.println("22222keyCode" + keyCode);
                if (hasCustomView()) {
                    exitFullScreen();
                    return true;
                } else {
                    webView.goBack();
                }
            }
            // Back is consumed on every path inside this branch.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onGpsLocate() {
        // Missing location permission is requested with 106, whose handler calls startLocate on
        // grant.
        String[] perms = permissionUtils.getDeniedPermissions(context, permissionUtils.locationPermissions);
        if (perms != null && perms.length != 0) {
            permissionUtils.requestPermissions((Activity) context, perms, 106);
        } else {
            CLogUtil.log("onReceiveLocation", "======perms=======");
            startLocate();
        }
    }


    @Override
    public void onPause() {
        // Unregistering here means broadcasts sent while paused are not handled; the web view and
        // its timers pause as well.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            webView.onPause();
            webView.pauseTimers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtils == null) {
            return;
        }
        // Each handler pairs one request code used in this class with the work it resumes, matched
        // against the incoming requestCode.
        permissionUtils.handleRequestResult(requestCode, grantResults, 105, isGranted -> handleStoragePermission(isGranted));
        permissionUtils.handleRequestResult(requestCode, grantResults, 109, isGranted -> handleFileDownloadPermission(isGranted));
        permissionUtils.handleRequestResult(requestCode, grantResults, 106, isGranted -> handleLocationPermission(isGranted));
        permissionUtils.handleRequestResult(requestCode, grantResults, 102, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                // 102 comes from openFileChooser; on denial the pending chooser gets null so the
                // page's file input completes.
                if (isGranted) {
                    photoWin = new PopPhotoWin(FoxVideoWebViewActivity.this);
                    photoWin.show(webContainer, new OnCommonViewClickListener() {
                    });
                } else {
                    cancelFileChooser();
                    CheckPermission.showCameraPermissionTip(FoxVideoWebViewActivity.this);
                }
            }
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 107, isGranted -> handleCallPermission(isGranted));
        permissionUtils.handleRequestResult(requestCode, grantResults, 101, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    // 101 resumes face verification by opening the camera activity with the same
                    // code.
                    Intent intent = new Intent(FoxVideoWebViewActivity.this, MainCarmeraActivity.class);
                    FoxVideoWebViewActivity.this.startActivityForResult(intent, 101);
                } else {
                    CheckPermission.showCameraPermissionTip(FoxVideoWebViewActivity.this);
                }
            }
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 104, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    // 104 resumes face-then-password verification.
                    Intent intent = new Intent(FoxVideoWebViewActivity.this, MainCarmeraActivity.class);
                    FoxVideoWebViewActivity.this.startActivityForResult(intent, 104);
                } else {
                    CheckPermission.showCameraPermissionTip(FoxVideoWebViewActivity.this);
                }
            }
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 108, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    // 108 saves the image text held from the save broadcast.
                    saveImage(picData);
                } else {
                    CheckPermission.showStoragePermissionTip(FoxVideoWebViewActivity.this);
                }
            }
        });
    }

    private void handleStoragePermission(boolean isGranted) {
        // 105 resumes a download by id only.
        if (isGranted) {
            getPresenter().downloadPdf(this, fileId);
        } else {
            CheckPermission.showStoragePermissionTip(this);
        }
    }

    private void handleFileDownloadPermission(boolean isGranted) {
        // 109 resumes a download that carries URL, id and suffix, and passes the web view to the
        // presenter.
        if (isGranted) {
            getPresenter().downloadPdfFromUrl(this, fileUrl, fileId, fileSuffix, webView);
        } else {
            CheckPermission.showStoragePermissionTip(this);
        }
    }

    private void handleLocationPermission(boolean isGranted) {
        if (isGranted) {
            CLogUtil.log("onReceiveLocation", "======isGranted=======");
            startLocate();
        } else {
            CheckPermission.showLocationPermissionTip(this);
        }
    }

    private void handleCallPermission(boolean isGranted) {
        // 107 places the call to the number stored from the call broadcast.
        if (isGranted) {
            callPhone();
        } else {
            CheckPermission.showCallPermissionTip(this);
        }
    }

    /**
     * 广播接收
     */

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if ("BRODCAST_ACTION_FACE".equals(action)) {
            } else if ("BRODCAST_ACTION_DEVICEINFO".equals(action)) {
                CLogUtil.log(tag, "deviceInfo=" + intent.getStringExtra("deviceInfo"));
                // Device info goes to loadDeviceInfo_android as an escaped string.
                webView.loadUrl("javascript:loadDeviceInfo_android(" + JSONObject.quote(intent.getStringExtra("deviceInfo")) + ")");
            } else if ("BRODCAST_ACTION_GPS_LOCATE".equals(action)) {
                onGpsLocate();
            } else if ("BRODCAST_ACTION_DOWN_FILE".equals(action)) {
                // This action sets only fileId, so checkStoragePermission takes the id-only
                // download path.
                fileId = intent.getStringExtra("fileId");
                CLogUtil.log(tag, "fileId111=" + fileId);
                checkStoragePermission(action);
            } else if ("BRODCAST_ACTION_DOWN_FILE_COMMON".equals(action)) {
                // This action also sets URL and suffix, so any action other than
                // BRODCAST_ACTION_DOWN_FILE takes the URL download path.
                fileId = intent.getStringExtra("fileId");
                fileUrl = intent.getStringExtra("fileUrl");
                fileSuffix = intent.getStringExtra("fileSuffix");
                CLogUtil.log(tag, "fileId111=" + fileId);
                checkStoragePermission(action);
            } else if ("BRODCAST_ACTION_TOKENINFO".equals(action)) {
                // The "JID" extra is passed to loadToken_android as an escaped string.
                webView.loadUrl("javascript:loadToken_android(" + JSONObject.quote(intent.getStringExtra("JID")) + ")");
            } else if ("BRODCAST_ACTION_CALLPHONE".equals(action)) {
                // Stored before the permission check so both the immediate and the 107 path call
                // the same number.
                phone = intent.getStringExtra("phone");
                String[] perms = permissionUtils.getDeniedPermissions(FoxVideoWebViewActivity.this, permissionUtils.phonePermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(FoxVideoWebViewActivity.this, perms, 107);
                } else {
                    callPhone();
                }
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE")) {
                CLogUtil.log(tag, "人脸识别");
                // Extras are kept for startWebView after the camera result passes the 0.65
                // threshold.
                faceExtras = intent.getExtras();
                String[] perms = permissionUtils.getDeniedPermissions(FoxVideoWebViewActivity.this, permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(FoxVideoWebViewActivity.this, perms, 101);
                } else {
                    Intent carmera_intent = new Intent(FoxVideoWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(carmera_intent, 101);
                }
            } else if (action.equals("BRODCAST_ACTION_VERIFY_PWD")) {
                faceExtras = intent.getExtras();
                // Password-only verification shows the popup directly, with no permission needed.
                passwordWin.show(rootView);
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE_AND_PWD")) {
                // Face first; the 104 result falls back to the password popup on a low score.
                faceExtras = intent.getExtras();
                String[] perms = permissionUtils.getDeniedPermissions(FoxVideoWebViewActivity.this, permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(FoxVideoWebViewActivity.this, perms, 104);
                } else {
                    Intent carmera_intent = new Intent(FoxVideoWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(carmera_intent, 104);
                }
            } else if ("BRODCAST_ACTION_DECODEDATA".equals(action)) {
                String dataStr = intent.getStringExtra("dataStr");
                // Non-empty data must parse as JSON; a parse failure returns without telling the
                // page, and valid data is re-serialized before being quoted into
                // loadDataString_android.
                if (StringUtils.isNotEmpty(dataStr)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(dataStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject == null) {
                        return;
                    }
                    dataStr = jsonObject.toString();
                    System.out.println("dataStr=" + dataStr);
                    webView.loadUrl("javascript:loadDataString_android(" + JSONObject.quote(dataStr) + ")");
                } else {
                    // Empty data shows a toast with the device time, millisecond clock and time
                    // zone.
                    String timeZone = "";
                    String timeStr = "";
                    long currentTimeMillis = 0;
                    try {
                        timeZone = TimeZone.getDefault().toString();//获取时区
                        currentTimeMillis = System.currentTimeMillis();//获取长整形时间
                        // android.icu SimpleDateFormat needs API 24, so older devices show an
                        // empty time string.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            @SuppressLint("SimpleDateFormat")
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            timeStr = simpleDateFormat.format(new Date(currentTimeMillis));//时间戳转简单明了时间
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // timeZone is non-empty whenever reading the default time zone succeeded,
                    // which picks the detailed toast.
                    if (StringUtils.isNotEmpty(timeZone)) {
                        ToastUtils.show(getApplicationContext(), "解密失败,获取系统时间：" + timeStr + ",currentTimeMillis:" + currentTimeMillis + ",当前时区:" + timeZone, Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(getApplicationContext(), "解密失败~", Toast.LENGTH_LONG);
                    }
                }
            } else if ("BRODCAST_ACTION_SAVEPIC".equals(action)) {
                // Storage permission is checked before decoding; a denied request waits for code
                // 108.
                picData = intent.getStringExtra("dataStr");
                String[] perms = permissionUtils.getDeniedPermissions(FoxVideoWebViewActivity.this, permissionUtils.storagePermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(FoxVideoWebViewActivity.this, perms, 108);
                } else {
                    saveImage(picData);
                }
            } else {
                // Of the registered actions only "cancelChooseFileAction" reaches here, and it
                // answers any pending chooser with null.
                cancelFileChooser();
            }
        }
    };

    /**
     * BRODCAST_ACTION_DOWN_FILE uses code 105 and the id-only download; any other action uses 109
     * and the URL download.
     */
    public void checkStoragePermission(String action) {
        String[] perms = permissionUtils.getDeniedPermissions(context, permissionUtils.storagePermissions);
        if (perms != null && perms.length != 0) {
            if ("BRODCAST_ACTION_DOWN_FILE".equals(action)) {
                permissionUtils.requestPermissions((Activity) context, perms, 105);
            } else {
                permissionUtils.requestPermissions((Activity) context, perms, 109);
            }
        } else {
            CLogUtil.log("checkStoragePermission", "======perms=======");
            if ("BRODCAST_ACTION_DOWN_FILE".equals(action)) {
                getPresenter().downloadPdf(FoxVideoWebViewActivity.this, fileId);
            } else {
                getPresenter().downloadPdfFromUrl(this, fileUrl, fileId, fileSuffix, webView);
            }
        }
    }

    @Override
    public void onResume() {
        // Registers the receiver for every page action plus the chooser cancel, resumes the web
        // view, and forces portrait unless landscape was already requested.
        super.onResume();
        IntentFilter filter = new IntentFilter("cancelChooseFileAction");
        filter.addAction("BRODCAST_ACTION_DEVICEINFO");
        filter.addAction("BRODCAST_ACTION_GPS_LOCATE");
        filter.addAction("BRODCAST_ACTION_DOWN_FILE");
        filter.addAction("BRODCAST_ACTION_TOKENINFO");
        filter.addAction("BRODCAST_ACTION_CALLPHONE");
        filter.addAction("BRODCAST_ACTION_VERIFY_FACE");
        filter.addAction("BRODCAST_ACTION_VERIFY_PWD");
        filter.addAction("BRODCAST_ACTION_VERIFY_FACE_AND_PWD");
        filter.addAction("BRODCAST_ACTION_DECODEDATA");
        filter.addAction("BRODCAST_ACTION_SAVEPIC");
        filter.addAction("BRODCAST_ACTION_DOWN_FILE_COMMON");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            webView.onResume();
            webView.resumeTimers();
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * ACTION_CALL dials at once without a confirmation screen, so callers check the phone
     * permission (code 107) first.
     */
    public final void callPhone() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Answers whichever single callback is pending with null so the page's file input completes,
     * then clears it; when both are set, neither branch runs.
     */
    public final void cancelFileChooser() {
        if (fileCallback != null && fileCallbacks == null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (fileCallback == null && fileCallbacks != null) {
            fileCallbacks.onReceiveValue(null);
            fileCallbacks = null;
        }
    }

    //监听下载
    public class MyWebViewDownLoadListener implements DownloadListener {
        private MyWebViewDownLoadListener() {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 关闭界面按钮点击
     */
    private void onCloseClick(View view) {
        finish();
    }

    /**
     * 返回按钮点击事件
     */
    private void onBackClick(View view) {
        String url = webView.getUrl();
        if (!webView.canGoBack() || url.contains("404")) {
            Intent intent = new Intent();
            intent.putExtra("refreshMsg", refreshMsg);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            webView.goBack();
        }
    }

    /**
     * Decodes the base64 text; a null bitmap shows a failure toast, otherwise the image goes to
     * the gallery and a success toast shows.
     */
    public final void saveImage(String imgBase64) {
        Bitmap bitmap = BitmapUtil.decodeBase64(imgBase64);
        if (bitmap == null) {
            ToastUtils.show(FoxVideoWebViewActivity.this, "保存图片失败", 5);
        } else {
            BitmapUtil.saveToGallery(this,bitmap);
            ToastUtils.show(FoxVideoWebViewActivity.this, "保存图片成功", 5);
        }
    }
}
