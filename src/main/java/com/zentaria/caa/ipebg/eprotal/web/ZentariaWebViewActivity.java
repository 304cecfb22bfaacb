/*
 * Hosts a web page in an X5WebView and acts as its native bridge, driven by local broadcasts whose
 * actions the receiver turns into native steps: locating, dialing, downloading, saving a picture,
 * or checking identity by face or password. Most steps first check runtime permissions. When some
 * are missing, the needed data is parked in a field and the step resumes from
 * onRequestPermissionsResult under a matching request code. Camera, scan and photo results return
 * through onActivityResult and reach the page by calling its JavaScript functions. A long press on
 * an image grabs the window, finds QR codes in it and opens http links in a new instance. The
 * receiver only listens between onResume and onPause.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.icu.text.SimpleDateFormat;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.AES256Cipher;
import com.zentaria.baselib.utils.ActivityUtils;
import com.zentaria.baselib.utils.BitmapUtil;
import com.zentaria.baselib.utils.DeviceUtils;
import com.zentaria.baselib.utils.FoxLocationUtils;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.baselib.utils.GlobalesAppUtil;
import com.zentaria.baselib.utils.ScreenUtil;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.dialog.QrCodeCircleDialog;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaWebActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.view.RefreshHeaderView;
import com.zentaria.caa.ipebg.eprotal.view.pop.OnCommonViewClickListener;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPasswordWin;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UserAccountBean;
import com.king.wechat.qrcode.WeChatQRCodeDetector;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

/**
 * Implements the IWebView side of WebPresenter. Launch extras decide the toolbar, close button,
 * pull refresh and load more, and showWatermark reads addWater each time it is asked.
 */
public class ZentariaWebViewActivity extends ZentariaWebActivity<IWebView, WebPresenter> implements IWebView {
    public final String TAG = "ZentariaWebViewActivity";
    public X5WebView webView;
    /**
     * Text from the refreshMsg extra, returned to the caller in the result intent when the toolbar
     * back view closes the page; the hardware back key closes without it.
     */
    public String refreshMsg = "";
    public PermissionUtils permissionUtils;
    /**
     * fileId, fileUrl and fileSuffix are set by the download broadcasts and read again when
     * storage permission is granted under 105 or 109, so they must keep their values until that
     * answer arrives.
     */
    public String fileId;//文件id
    public String fileUrl;//文件Url
    public String fileSuffix;//文件后缀
    public PopPasswordWin passwordPopup;//密码输入弹窗
    public LoginUserInfo loginUserInfo;
    public UserAccountBean userAccountBean;
    public RefreshLayout refreshLayout;
    /**
     * Shared by every verification flow: the latest verification broadcast overwrites it, and
     * whichever face or password check succeeds passes it to startWebView.
     */
    public Bundle faceExtras;//验证请求携带的参数
    /**
     * Lower-cased in initData and used only to tag the QR recognition log lines.
     */
    public String userName;//用户名（小写）

    public PopPhotoWin photoPopup;
    /**
     * Kept so dialPhone can still run after the call permission answer under 107.
     */
    public String phoneNumber = "";
    /**
     * When it equals pushHelper, leaving the page first starts MainActivity if no instance of it
     * exists.
     */
    public String comeFlag = "";
    /**
     * Base64 picture held until storage permission is answered under 108.
     */
    public String imageData;
    /**
     * URL chosen in initView; the reload view loads this again rather than whatever page is
     * current.
     */
    public String pageUrl;

    /**
     * Anchor view the photo picker popup is shown against.
     */
    public View mainContainer;
    public String addWaterFlag;

    /**
     * Pending answers for the page's file chooser; at most one is expected to be set, and each is
     * answered once and cleared by onPhotoResult or resetFileCallbacks.
     */
    public ValueCallback<Uri> fileCallback;
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Dispatches by action. An empty action is ignored, and any action matched by no branch, such
     * as cancelChooseFileAction, answers a pending file chooser with null.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filled only on the decode-failure path, for the toast text.
            String timeStr = "";
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if ("BRODCAST_ACTION_FACE".equals(action)) {
                return;
            }
            if ("BRODCAST_ACTION_DEVICEINFO".equals(action)) {
                CLogUtil.log(TAG, "deviceInfo=" + intent.getStringExtra("deviceInfo"));
                // Hands the device info extra to the page function loadDeviceInfo_android as a
                // single-quoted JavaScript string.
                webView.loadUrl("javascript:loadDeviceInfo_android('" + intent.getStringExtra("deviceInfo") + "')");
            } else if ("BRODCAST_ACTION_GPS_LOCATE".equals(action)) {
                requestLocation();
            } else if ("BRODCAST_ACTION_DOWN_FILE".equals(action)) {
                // Download by file id alone; the id is kept in the field so the 105 permission
                // answer can reuse it.
                fileId = intent.getStringExtra("fileId");
                CLogUtil.log(TAG, "fileId111=" + fileId);
                requestStoragePermission(action);
            } else if ("BRODCAST_ACTION_DOWN_FILE_COMMON".equals(action)) {
                // The common download also needs a URL and suffix; all three are kept for the 109
                // permission answer.
                fileId = intent.getStringExtra("fileId");
                fileUrl = intent.getStringExtra("fileUrl");
                fileSuffix = intent.getStringExtra("fileSuffix");
                CLogUtil.log(TAG, "fileId111=" + fileId);
                requestStoragePermission(action);
            } else if ("BRODCAST_ACTION_TOKENINFO".equals(action)) {
                webView.loadUrl("javascript:loadToken_android('" + intent.getStringExtra("JID") + "')");
            } else if ("BRODCAST_ACTION_CALLPHONE".equals(action)) {
                phoneNumber = intent.getStringExtra("phone");
                // ACTION_CALL places the call without user confirmation, so the phone permission
                // must be granted first; otherwise the request under 107 resumes dialing from its
                // callback.
                String[] perms = permissionUtils.getDeniedPermissions(ZentariaWebViewActivity.this,
                        permissionUtils.phonePermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(ZentariaWebViewActivity.this, perms, 107);
                } else {
                    dialPhone();
                }
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE")) {
                CLogUtil.log(TAG, "人脸识别");
                // The extras are kept for startWebView after the check. Storage and camera must
                // both be granted before the camera screen opens, and the face score comes back
                // under 101.
                faceExtras = intent.getExtras();
                String[] perms = permissionUtils.getDeniedPermissions(ZentariaWebViewActivity.this,
                        permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(ZentariaWebViewActivity.this, perms, 101);
                } else {
                    Intent cameraIntent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(cameraIntent, 101);
                }
            } else if (action.equals("BRODCAST_ACTION_VERIFY_PWD")) {
                faceExtras = intent.getExtras();
                passwordPopup.show(rootView);
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE_AND_PWD")) {
                // Same flow as face verification but under 104, where a failing score falls back
                // to the password popup instead of a toast.
                faceExtras = intent.getExtras();
                String[] perms = permissionUtils.getDeniedPermissions(ZentariaWebViewActivity.this,
                        permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(ZentariaWebViewActivity.this, perms, 104);
                } else {
                    Intent cameraIntent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(cameraIntent, 104);
                }
            } else if ("BRODCAST_ACTION_DECODEDATA".equals(action)) {
                // A non-empty dataStr must parse as a JSON object; a parse failure returns
                // silently. The object is reserialized and wrapped by JSONObject.quote, so the
                // page gets it as one JavaScript string literal.
                String dataStr = intent.getStringExtra("dataStr");
                if (StringUtils.isNotEmpty(dataStr)) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(dataStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object == null) {
                        return;
                    }
                    String json = object.toString();
                    System.out.println("dataStr=" + json);
                    webView.loadUrl("javascript:loadDataString_android(" + JSONObject.quote(json) + ")");
                } else {
                    // An empty dataStr is reported as a decryption failure that shows the device
                    // clock and time zone. timeStr stays empty below API 24 because
                    // android.icu.text.SimpleDateFormat only exists from API 24.
                    long millis = 0L;
                    String timeZone = "";
                    try {
                        timeZone = TimeZone.getDefault().toString();
                        millis = System.currentTimeMillis();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If reading the time zone throws, timeZone stays empty and the shorter
                    // message is shown.
                    if (StringUtils.isNotEmpty(timeZone)) {
                        ToastUtils.show(ZentariaWebViewActivity.this.getApplicationContext(),
                                "解密失败,获取系统时间：" + timeStr + ",currentTimeMillis:" + millis
                                        + ",当前时区:" + timeZone, Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(ZentariaWebViewActivity.this.getApplicationContext(), "解密失败~", Toast.LENGTH_LONG);
                    }
                }
            } else if ("BRODCAST_ACTION_SAVEPIC".equals(action)) {
                // The picture is kept in imageData so the 108 permission answer can save it later.
                imageData = intent.getStringExtra("dataStr");
                String[] perms = permissionUtils.getDeniedPermissions(ZentariaWebViewActivity.this,
                        permissionUtils.storagePermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(ZentariaWebViewActivity.this, perms, 108);
                } else {
                    saveImage(imageData);
                }
            } else if ("BROADCAST_ACTION_VERIFY_FACE_LOGIN".equals(action)) {
                CLogUtil.log(TAG, "人脸识别分数");
                // The employee number is stored in preferences so the 110 result can build its
                // encrypted payload. The device id is stored before the camera opens and cleared
                // when the 110 result returns RESULT_OK.
                faceExtras = intent.getExtras();
                if (faceExtras != null) {
                    String empNo = faceExtras.getString("empNo");
                    if (empNo != null) {
                        SPUtils.getInstance().putString("empNo", empNo);
                    }
                }
                String[] perms = permissionUtils.getDeniedPermissions(ZentariaWebViewActivity.this,
                        permissionUtils.storagePermissions, permissionUtils.cameraPermissions);
                if (perms != null && perms.length != 0) {
                    permissionUtils.requestPermissions(ZentariaWebViewActivity.this, perms, 110);
                } else {
                    SPUtils.getInstance().putString("KEY_FACE_LOGIN_DEVICEID",
                            DeviceUtils.getDeviceId(ZentariaWebViewActivity.this));
                    Intent cameraIntent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(cameraIntent, 110);
                }
            } else {
                //取消选择文件等其他广播
                resetFileCallbacks();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.main_web_view;
    }

    @Override
    public WebPresenter createPresenter() {
        return new WebPresenter();
    }

    @Override
    public void initData() {
        // The receiver branches and onRequestPermissionsResult use this; the latter returns early
        // while it is still null.
        permissionUtils = PermissionUtils.getInstance();
        userName = SPUtils.getInstance().getString("KEY_USER_NAME", "").toLowerCase();
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits go on; returning false for any other hit lets the WebView treat
                // the press as usual. An image with no URL still consumes the press.
                WebView.HitTestResult hr = webView.getHitTestResult();
                CLogUtil.log("WebQrCodeIdentify0", userName + "长按webview");
                if (hr.getType() != WebView.HitTestResult.IMAGE_TYPE && hr.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                    return false;

                String imgUrl = hr.getExtra();
                if (imgUrl == null || imgUrl.isEmpty()) {
                    return true;
                }
                CLogUtil.log("WebQrCodeIdentify1", userName + "图片url" + imgUrl);
                // The whole window is grabbed, not only the pressed image, so every QR code
                // visible on screen can be found.
                Bitmap bmp = captureScreen();
                recognizeQrCode(bmp);
                return true;
            }
        });

    }

    /**
     * 请求获取APP的地理位置权限
     * 已授权则开启定位
     */
    public void requestLocation() {
        // Location is started at once when nothing is denied; otherwise the request under 106
        // resumes it through onLocationPermissionResult.
        String[] perms = permissionUtils.getDeniedPermissions(getActivity(), permissionUtils.locationPermissions);
        if (null == perms || perms.length == 0) {//权限都已授权
            CLogUtil.log("onReceiveLocation", "======perms=======");
            startLocation();
        } else {//部分权限未获取
            permissionUtils.requestPermissions(getActivity(), perms, 106);
        }
    }

    /**
     * 判断用户是否打开了GPS
     *
     * @return
     */
    public final boolean isLocationEnabled() {
        int locationMode = 0;
        try {
            // A missing LOCATION_MODE setting counts as disabled; any mode other than
            // LOCATION_MODE_OFF counts as enabled.
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    /**
     * 检查存储权限，已授权则下载文件，否则申请权限
     */
    public void requestStoragePermission(String broadType) {
        // broadType picks both the presenter call and the request code. BRODCAST_ACTION_DOWN_FILE
        // uses downloadPdf with fileId and code 105; every other type uses downloadPdfFromUrl with
        // URL, id, suffix and the WebView, and code 109.
        String[] perms = permissionUtils.getDeniedPermissions(getActivity(), permissionUtils.storagePermissions);
        if (null == perms || perms.length == 0) {//权限都已授权
            CLogUtil.log("checkStoragePermission", "======perms=======");
            if ("BRODCAST_ACTION_DOWN_FILE".equals(broadType)) {
                getPresenter().downloadPdf(this, fileId);
            } else {
                getPresenter().downloadPdfFromUrl(this, fileUrl, fileId, fileSuffix, webView);
            }
        } else {//部分权限未获取
            if ("BRODCAST_ACTION_DOWN_FILE".equals(broadType)) {
                permissionUtils.requestPermissions(getActivity(), perms, 105);
            } else {
                permissionUtils.requestPermissions(getActivity(), perms, 109);
            }

        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void initView() {
        SPUtils sp = SPUtils.getInstance(AppUtils.getApp());
        // Logs only whether a JID token is stored, never its value.
        CLogUtil.log("getRequestToken", TextUtils.isEmpty(sp.getString("JID", "")) ? "empty" : "present");
        // FLAG_SECURE is set before any extra is read, so every page in this activity blocks
        // screenshots and screen recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        mainContainer = findViewById(R.id.mainWebContainer);

        String title = "", url = "", close = "", jiepingFlag = "";
        String pullRefresh = "", loadMore = "";
        // Every extra is optional. With no extras, an empty URL is loaded, the toolbar and close
        // button are hidden, and pull refresh and load more are off.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            comeFlag = b.getString("comeFlag", "");

            if (b.containsKey("name")) {
                b.getString("name", "");
            }

            if (b.containsKey("title")) {
                title = b.getString("title", "");
            }

            if (b.containsKey("url")) {
                url = b.getString("url");
            }

            if (b.containsKey("close")) {
                close = b.getString("close");
            }

            if (b.containsKey("jieping")) {
                jiepingFlag = b.getString("jieping");
            }

            if (b.containsKey("addWater")) {
                b.getString("addWater");
            }

            if (b.containsKey("outerUrl")) {
                // outerUrl replaces url only when the stored network type equals OUTER_NET; an
                // unknown or inner network keeps the plain url.
                if (SPUtils.getInstance(GlobalesAppUtil.appContext).getInt("innerNet", ZentariaHttpClient.NetWorkType.UNKNOWN.ordinal()) == ZentariaHttpClient.NetWorkType.OUTER_NET.ordinal()) {  //外网
                    url = b.getString("outerUrl");
                }
            }

            if (b.containsKey("pullRefresh")) {
                pullRefresh = b.getString("pullRefresh");
            }

            if (b.containsKey("loadMore")) {
                loadMore = b.getString("loadMore");
            }
            if (b.containsKey("refreshMsg")) {
                refreshMsg = b.getString("refreshMsg");
            }
        }
        CLogUtil.log(TAG, "refreshMsg=" + refreshMsg);
        //禁止截屏
        if (jiepingFlag != null && jiepingFlag.equals("Y")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        CLogUtil.log(TAG, "url111=" + url);
        RelativeLayout rl = findViewById(R.id.act_toolbar_layout);
        TextView tvTitle = rl.findViewById(R.id.act_toolbar_title);
        TextView tvTitleBack = rl.findViewById(R.id.act_toolbar_left);
        TextView tvClose = findViewById(R.id.act_web_titleClose);

        // An empty title hides the whole toolbar, back view included. The close button appears for
        // any non-empty close value.
        if (!TextUtils.isEmpty(title)) {
            rl.setVisibility(RelativeLayout.VISIBLE);
            tvTitle.setText(title);
        } else {
            rl.setVisibility(RelativeLayout.GONE);
        }

        if (StringUtils.isEmpty(close)) {
            tvClose.setVisibility(TextView.GONE);
        } else {
            tvClose.setVisibility(TextView.VISIBLE);
        }

        tvTitle.setOnClickListener(this::onTitleClick);


        // The bar starts at 10 of 100 and is handed to X5WebChromeClient, which receives the
        // page's progress.
        ProgressBar progressBar = findViewById(R.id.pb);// 进度条
        progressBar.setMax(100);
        progressBar.setProgress(10);
        webView = findViewById(R.id.video_webview);
        TextView tvReload = findViewById(R.id.act_webview_tv);
        pageUrl = url;

        tvReload.setOnClickListener(v -> reloadPage(tvReload, v));

        ZentariaWebJs webJs = new ZentariaWebJs(this);
        // Exposes ZentariaWebJs to page script under the name android.
        webView.addJavascriptInterface(webJs, "android");
        webView.setWebChromeClient(new X5WebChromeClient(this, progressBar));
        webView.setWebViewClient(new X5WebViewClient(this, null));

        webView.setDownloadListener(new MyWebViewDownLoadListener());

        tvClose.setOnClickListener(this::onCloseClick);
        tvTitleBack.setOnClickListener(this::onBackClick);
        CLogUtil.log(TAG, "url=" + url);

        String finalUrl = url;
        ZentariaThreadExecutor.getInstance().execute(() -> checkUrl(finalUrl));
        webView.loadUrl(url);

        refreshLayout = findViewById(R.id.refreshLayout);


        // Pull refresh and load more turn on only for the exact value Y; any other value also
        // turns off over-scroll bounce.
        if (StringUtils.isNotEmpty(pullRefresh) && pullRefresh.equals("Y")) {
            RefreshHeaderView refreshHeader = new RefreshHeaderView(this);
            refreshLayout.setRefreshHeader(refreshHeader);
            refreshLayout.setEnableRefresh(true);
        } else {
            refreshLayout.setEnableOverScrollBounce(false);
            refreshLayout.setEnableRefresh(false);
        }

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
            public void onRefresh(RefreshLayout refreshLayout) {
                // finishRefresh(1000) closes the header after a fixed delay, whether or not the
                // reload has finished.
                refreshLayout.finishRefresh(1000);
                webView.reload();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load more is left to the page: it calls loadMoreData_android, and the footer
                // closes after 500 ms without waiting for a reply.
                webView.loadUrl("javascript:loadMoreData_android()");
                refreshLayout.finishLoadMore(500);
            }
        });

        passwordPopup = new PopPasswordWin(this);
        passwordPopup.setOnSureClickListener(new PopPasswordWin.OnSureClickListener() {
            @Override
            public void onSure(String password) {
                // An empty entry is rejected before any stored data is read.
                if(StringUtils.isEmpty(password)){
                    ToastUtils.show(ZentariaWebViewActivity.this, getString(R.string.no_pwd), 10);
                    return;
                }
                SPUtils spUtil = SPUtils.getInstance();
                String userInfoSP = spUtil.getString("USER_INFO", "");
                if (StringUtils.isNotEmpty(userInfoSP)) {
                    // Both beans are kept in fields; when a preference is empty, the field keeps
                    // whatever an earlier call left in it.
                    loginUserInfo = JsonUtils.fromJson(userInfoSP, LoginUserInfo.class);
                }
                String userAccount = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");
                if (StringUtils.isNotEmpty(userAccount)) {
                    userAccountBean = JsonUtils.fromJson(userAccount, UserAccountBean.class);
                }

                // With either bean missing, only the no-login message is shown.
                boolean isSuccess = loginUserInfo != null & userAccountBean != null;
                if (isSuccess) {
                    boolean isCorrect;
                    String jid = SPUtils.getInstance().getString("TID", "");
                    String tid = "";
                    String pwd = "";
                    if (userAccountBean.getTID() != null) {
                        tid = userAccountBean.getTID();
                    }
                    if (userAccountBean.getPassword() != null) {
                        pwd = userAccountBean.getPassword();
                    }
                    // The entry passes only when the stored TID preference equals the account's
                    // TID and the account password equals the entry; null account values count as
                    // empty strings. Example: stored TID T1, account TID T1, password abc and
                    // entry abc opens startWebView with faceExtras.
                    isCorrect = jid.equals(tid) && pwd.equals(password);
                    if (isCorrect) {
                        getPresenter().startWebView(ZentariaWebViewActivity.this, faceExtras);
                        passwordPopup.reset();
                    } else {
                        ToastUtils.show(ZentariaWebViewActivity.this, getString(R.string.incorrect_pwd), 10);
                    }
                } else {
                    ToastUtils.show(ZentariaWebViewActivity.this, getString(R.string.no_login_tip), 10);
                }
            }
        });

    }

    /**
     * 是否加水印：addWater为Y时返回true
     *
     * @return
     */
    @Override
    public boolean showWatermark() {
        // Read fresh from the launching intent on each call; no extras means no watermark, and
        // only the exact value Y turns it on.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            return false;
        }
        if (b.containsKey("addWater")) {
            addWaterFlag = b.getString("addWater");
        } else {
            addWaterFlag = "";
        }

        return StringUtils.isNotEmpty(addWaterFlag) && addWaterFlag.equals("Y");
    }

    private static void checkUrl(String url) {
        if (!url.contains("http://")) {
            url.contains("https://");
        }
    }

    private void onTitleClick(View view) {
        presenter.handleTitleClick();
    }

    /**
     * 返回按钮点击
     *
     * @param v
     */

    private void onBackClick(View v) {
        // Steps back in WebView history unless the current URL contains 404, in which case the
        // page closes instead. For a pushHelper launch with no MainActivity alive, MainActivity is
        // started and the page finishes without a result.
        boolean canGoBack = false;
        String url = webView.getUrl();
        canGoBack = webView.canGoBack();
        if (canGoBack && !url.contains("404")) {
            webView.goBack();
        } else {
            if (TextUtils.equals("pushHelper", comeFlag)) {
                if (!ActivityUtils.isActivityExist(MainActivity.class.getSimpleName())) {
                    Intent intent = new Intent(ZentariaWebViewActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
            // Only this path returns refreshMsg to the caller with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("refreshMsg", refreshMsg);
            setResult(RESULT_OK, intent);

            finish();
        }
    }


    private void onCloseClick(View view) {
        // Unlike back, it never walks WebView history and finishes without setting a result.
        if (TextUtils.equals("pushHelper", comeFlag)) {
            if (!ActivityUtils.isActivityExist(MainActivity.class.getSimpleName())) {
                Intent intent = new Intent(ZentariaWebViewActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
        finish();
    }

    private void reloadPage(TextView tvReload, View view) {
        tvReload.setVisibility(TextView.GONE);
        webView.loadUrl(pageUrl);
    }

    /**
     * 转为灰度图
     */
    public static Bitmap toGrayscale(Bitmap source) {
        // RGB_565 has no alpha, and a zero-saturation color matrix draws each pixel in gray,
        // giving the detector a copy the same size as the source.
        Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0F);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        return gray;
    }

    /**
     * 截取当前窗口
     * From API 26 the copy ends later: its QR codes are read then, and null is returned now.
     */
    public final Bitmap captureScreen() {
        // Size comes from the decor view, so the capture spans the whole window; showQrCodes later
        // subtracts the status bar height from the centers it finds.
        View windowRoot = getWindow().getDecorView().getRootView();
        int width = windowRoot.getWidth();
        int height = windowRoot.getHeight();
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // new Handler() binds to the calling thread's looper, so this callback, and the QR
            // detection in it, runs on that thread. A copy that does not succeed is dropped
            // without notice.
            PixelCopy.request(getWindow(), copy, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    recognizeQrCode(copy);
                }
            }, new Handler());
            bitmap = null;
        } else {
            // The drawing cache is copied with createBitmap before the cache is switched off, so
            // the returned bitmap outlives the cache.
            windowRoot.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(windowRoot.getDrawingCache());
            windowRoot.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * 识别截图中的二维码
     */
    public final void recognizeQrCode(Bitmap bitmap) {
        // The input bitmap is recycled here, so callers must not touch it afterwards. Detection
        // runs synchronously between showLoading and hideLoading, and circles appear only when
        // both the corner list and the text list are non-empty.
        if (bitmap != null) {
            CLogUtil.log("WebQrCodeIdentify2", userName + "图片不为空");
            showLoading();
            Bitmap gray = toGrayscale(bitmap);
            bitmap.recycle();
            ArrayList<Mat> points = new ArrayList<>();
            // Fills points with one corner Mat per code, which showQrCodes reads as four rows of x
            // and y, and returns the decoded texts.
            List<String> results = WeChatQRCodeDetector.detectAndDecode(gray, points);
            gray.recycle();
            hideLoading();
            if (!points.isEmpty() && !results.isEmpty()) {
                CLogUtil.log("WebQrCodeIdentify3", userName + "识别成功" + results.size());
                showQrCodes(results, points);
            }
        }
    }

    public final void openDetailPage(String content) {
        // Only http and https content opens a new instance of this activity; close and a title are
        // set so the toolbar and close button appear. Any other decoded text is ignored.
        if (content.startsWith("http://") || content.startsWith("https://")) {
            Intent intent = new Intent(this, ZentariaWebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", content);
            bundle.putString("close", "true");
            bundle.putString("title", "详情");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public final void saveImage(String dataStr) {
        // A string that does not decode gives null and a failure toast. Storage permission is
        // checked by the callers before this runs.
        Bitmap bitmap = BitmapUtil.decodeBase64(dataStr);
        if (bitmap == null) {
            ToastUtils.show(this, "保存图片失败", 5);
            return;
        }
        BitmapUtil.saveToGallery(this, bitmap);
        ToastUtils.show(this, "保存图片成功", 5);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("11111keyCode" + keyCode);
        // Mirrors onBackClick for the back key, but the closing path sets RESULT_OK with no data,
        // so refreshMsg is not returned. Every back key down is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean canGoBack = false;
            String url = webView.getUrl();
            canGoBack = webView.canGoBack();
            if (canGoBack && !url.contains("404")) {
                System.out.println("22222keyCode" + keyCode);
                webView.goBack();//返回

            } else {
                if (TextUtils.equals("pushHelper", comeFlag)) {
                    if (!ActivityUtils.isActivityExist(MainActivity.class.getSimpleName())) {
                        Intent intent = new Intent(ZentariaWebViewActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                }
                System.out.println("3333keyCode" + keyCode);
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled camera or picker, answers a pending file
        // chooser with null so the page is not left waiting.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 103: {//扫码
                    // JSONObject.quote turns the scanned text into a JavaScript string literal for
                    // getScan, so quotes inside the content stay inside the string.
                    String result = data.getExtras().getString("qrContent");
                    CLogUtil.log(TAG, "qrContent=" + result);
                    webView.evaluateJavascript("getScan(" + JSONObject.quote(result) + ")", value -> {
                    });
                    break;
                }
                case 101: {//人脸识别
                    // A score of at least 0.65 passes: 0.7 opens startWebView with the saved
                    // extras, while 0.6 only shows the face_no_pass toast. 0.65f is a float
                    // widened to double, so an exact 0.65 still passes.
                    double compare = data.getExtras().getDouble("compare");
                    CLogUtil.log(TAG, "compareScore=" + compare);
                    String code;
                    if (compare >= 0.65f) {
                        code = "Y";//人脸识别通过
                    } else {
                        code = "N";//人脸识别失败
                    }
                    if (code.equals("Y")) {
                        getPresenter().startWebView(ZentariaWebViewActivity.this, faceExtras);
                    } else {
                        ToastUtils.show(this, getText(R.string.face_no_pass), 10);
                    }
                    break;
                }
                case 501:
                case 502: {//拍照或相册选图结果
                    // The popup turns camera or gallery results into a path and Uri; with no popup
                    // instance they are dropped.
                    if (photoPopup != null) {
                        photoPopup.handleActivityResult(requestCode, data, (path, uri) -> {
                            onPhotoResult(path, uri);
                        });
                    }
                    break;
                }
                case 104: {//人脸识别，未通过时改用密码验证
                    // Same threshold as 101, but a failing score opens the password popup so the
                    // user can still verify.
                    double compare = data.getExtras().getDouble("compare");
                    String code = "N";
                    if (compare >= 0.65f) {
                        code = "Y";//人脸识别验证通过
                    } else {
                        code = "N";//人脸识别失败
                    }
                    if (code.equals("Y")) {
                        getPresenter().startWebView(ZentariaWebViewActivity.this, faceExtras);
                    } else {
                        passwordPopup.show(rootView);
                    }
                    break;
                }
                case 110: {//人脸登录
                    double compare = data.getExtras().getDouble("compare");
                    CLogUtil.log(TAG, "compareScore=" + compare);
                    String code;
                    if (compare >= 0.65f) {
                        code = "Y";//人脸识别通过
                    } else {
                        code = "N";//人脸识别失败
                    }
                    SPUtils spUtils = SPUtils.getInstance();
                    // The device id stored before the camera opened is cleared whatever the score.
                    spUtils.putString("KEY_FACE_LOGIN_DEVICEID", "");
                    if (code.equals("Y")) {
                        String time = TimeUtil.getCurrentTime("yyyyMMddHHmmss");
                        // The payload is the stored empNo, an ampersand and a yyyyMMddHHmmss
                        // timestamp. It is encrypted with AES256Cipher, URL-encoded as UTF-8 and
                        // passed to loadFaceResult_android; if encryption throws, the error is
                        // only printed and the page gets no call.
                        String content = String.format("%s&%s", SPUtils.getInstance().getString("empNo", ""), time);
                        try {
                            String js = "loadFaceResult_android('" + URLEncoder.encode(AES256Cipher.encrypt(content,
                                    "YOUR_FACE_LOGIN_AES_KEY"), "UTF-8") + "')";
                            webView.evaluateJavascript(js, value -> {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A failing score calls loadFaceResult_android with an empty string.
                        webView.loadUrl("javascript:loadFaceResult_android('" + "" + "')");
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            resetFileCallbacks();

        }
    }

    private void onPhotoResult(String photoPath, Uri uri) {
        File file = new File(photoPath);
        // A path that does not exist is logged and ignored.
        if (!file.exists()) {
            CLogUtil.log(TAG, "==照片拍摄或获取失败==");
            return;
        }
        CLogUtil.log(TAG, "====" + photoPath);
        // With no chooser pending, the path goes to the page's getCamera. Otherwise the Uri
        // answers whichever callback is set, and that callback is then cleared so it is answered
        // only once.
        if (fileCallback == null && filePathCallback == null) { //图片文件回调处理
            webView.loadUrl("javascript:getCamera('" + photoPath + "')");
        } else { //普通文件选择回调处理
            if (fileCallback != null && filePathCallback == null) {
                fileCallback.onReceiveValue(uri);
                fileCallback = null;
            }

            if (fileCallback == null && filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
                filePathCallback = null;
            }
        }
    }

    /**
     * 打开选择图片弹窗
     */
    public void openFileChooser(ValueCallback<Uri> callback) {
        // Single-file chooser: the popup is reused across calls, and the callback is kept for
        // onPhotoResult or resetFileCallbacks.
        if (photoPopup == null) {
            photoPopup = new PopPhotoWin(this);
        }
        photoPopup.show(mainContainer, new OnCommonViewClickListener() {
        });
        fileCallback = callback;
    }

    /**
     * 检查权限后打开选择图片弹窗
     */
    public void showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Without storage and camera permission, the popup waits for the 102 answer, but the
        // callback is stored either way so that answer can serve or reset it. When granted, a
        // fresh popup is built that is told whether the page asked for capture.
        boolean captureEnabled = params.isCaptureEnabled();
        PermissionUtils utils = PermissionUtils.getInstance();
        String[] perms = utils.getDeniedPermissions(this, utils.storagePermissions, utils.cameraPermissions);
        if (perms != null && perms.length != 0) {
            utils.requestPermissions(this, perms, 102);
        } else {
            if (photoPopup != null) {
                photoPopup = null;
            }
            photoPopup = new PopPhotoWin(this, captureEnabled);
            photoPopup.show(mainContainer, new OnCommonViewClickListener() {
            });
        }
        filePathCallback = callback;
    }

    private void onLocationPermissionResult(boolean isGranted) {
        // Granted starts location, which still checks that location is switched on; denied shows
        // the location permission tip.
        if (isGranted) {
            CLogUtil.log("onReceiveLocation", "======isGranted=======");
            startLocation();
        } else {
            CheckPermission.showLocationPermissionTip(this);
        }
    }

    /**
     * 打开系统定位设置
     */

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        dialog.dismiss();
    }


    /**
     * 展示二维码圈圈
     *
     * @param results
     */
    public final void showQrCodes(List<String> results, ArrayList<Mat> corners) {
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        List<QrCodeInfo> currentQrCodes = new ArrayList<>(results.size());
        // results is indexed by corner position, so it must hold at least as many entries as
        // corners or get throws.
        for (int i = 0; i < corners.size(); i++) {
            Mat points = corners.get(i);
            double[] p1 = points.get(0, 0);
            double[] p2 = points.get(0, 1);
            double[] p3 = points.get(1, 0);
            double[] p4 = points.get(1, 1);
            double[] p5 = points.get(2, 0);
            double[] p6 = points.get(2, 1);
            double[] p7 = points.get(3, 0);
            double[] p8 = points.get(3, 1);

            Point lt = new Point((int) p1[0], (int) p2[0]);
            Point rt = new Point((int) p3[0], (int) p4[0]);
            Point lb = new Point((int) p5[0], (int) p6[0]);
            Point rb = new Point((int) p7[0], (int) p8[0]);

            // The center is the integer mean of the four rows, shifted up by the status bar
            // height; the radii are half the x gap between rows 0 and 1 and half the y gap between
            // rows 0 and 3. Example: rows (100,200), (300,200), (300,400), (100,400) with a 60 px
            // status bar give center (200, 240) and radii 100 and 100.
            int centerX = (lt.x + rt.x + lb.x + rb.x) / 4;
            int centerY = (lt.y + rt.y + lb.y + rb.y) / 4;

            QrCodeInfo info = new QrCodeInfo();
            info.setCenterX(centerX);
            info.setCenterY(centerY - statusBarHeight);
            info.setRadiusX((rt.x - lt.x) / 2);
            info.setRadiusY((rb.y - lt.y) / 2);
            info.setContent(results.get(i));
            currentQrCodes.add(info);
        }


        QrCodeCircleDialog dialog = new QrCodeCircleDialog(this, currentQrCodes);
        dialog.setOnCircleClickListener(new QrCodeCircleDialog.OnCircleClickListener() {
            @Override
            public void onCircleClick(String content) {
                // Tapping a circle closes the dialog, then opens its text if it is an http or
                // https link.
                dialog.dismiss();
                openDetailPage(content);
            }
        });
        dialog.show();
    }

    /**
     * 先判断用户是否开启了GPS，再开启定位功能
     */
    public final void startLocation() {
        boolean locationEnabled = isLocationEnabled();
        if (locationEnabled) {//判断GPS是否开启
            // Updates are requested with zero interval and distance. Each fix is geocoded, and
            // updates continue until an address with at least one line turns up; they are stopped
            // before the page receives anything.
            FoxLocationUtils.requestLocationUpdates(0L, 0L, new FoxLocationUtils.OnLocationChangeListener() {
                @Override
                public void onLocationChanged(Location loc) {

                    try {
                        Address address = FoxLocationUtils.getAddress(loc.getLatitude(), loc.getLongitude());
                        if (address == null) {
                            return;
                        }
                        if (address.getMaxAddressLineIndex() == -1) {
                            return;  //判断是否真的获取到了位置的就是做的这个-1的判断
                        }
                        FoxLocationUtils.stopLocation();

                        JSONObject object = new JSONObject();

                        String addr = "解析异常";
                        try {
                            addr = address.getAddressLine(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        object.put("address", addr);
                        object.put("latitude", loc.getLatitude() + "");
                        object.put("longitude", loc.getLongitude() + "");
                        // Address and coordinates go to loadLocation as one quoted JSON string,
                        // with the coordinates as strings.
                        webView.loadUrl("javascript:loadLocation(" + JSONObject.quote(object.toString()) + ")");
                        CLogUtil.log("onReceiveLocation", "stop" + object.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            });
        } else {
            // With location off, confirm opens the system location settings; cancel only closes
            // the dialog, and no location is sent.
            new AlertDialog.Builder(this).setMessage(getString(R.string.opengps)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, (dialog, which) -> {
                openLocationSettings(dialog, which);
            }).show();
        }
    }

    private void onCallPermissionResult(boolean isGranted) {
        if (isGranted) {
            dialPhone();
        } else {
            CheckPermission.showCallPermissionTip(this);
        }
    }

    private void onDownloadPermissionResult(boolean isGranted) {
        if (isGranted) {
            getPresenter().downloadPdf(this, fileId);
        } else {
            CheckPermission.showStoragePermissionTip(this);
        }
    }

    private void onCommonDownloadPermissionResult(boolean isGranted) {
        if (isGranted) {
            getPresenter().downloadPdfFromUrl(this, fileUrl, fileId, fileSuffix, webView);
        } else {
            CheckPermission.showStoragePermissionTip(this);
        }
    }

    public final void dialPhone() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        // The number comes from the last call broadcast and is put into a tel: URI as it stands.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }


    /**
     * 关闭文件选择框
     */
    public final void resetFileCallbacks() {
        // Each branch answers only when the other callback is unset. It passes null, which the
        // WebView treats as a cancelled choice, and clears the field so no callback is answered
        // twice.
        if (fileCallback != null && filePathCallback == null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (fileCallback == null && filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The popup is told of the change before the base class handles it.
        if (photoPopup != null) {
            photoPopup.onConfigurationChanged(configuration);
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onError(String message) {
        // Hides any loading indicator before the base class reports the error.
        hideLoading();
        super.onError(message);
    }

    @Override

    public void onPause() {

        super.onPause();

        // Unregistered on pause, so broadcasts sent while another screen such as the camera is on
        // top are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume. cancelChooseFileAction matches no branch of the
        // receiver and so reaches resetFileCallbacks.
        IntentFilter intentFilter = new IntentFilter("cancelChooseFileAction");
        intentFilter.addAction("BRODCAST_ACTION_DEVICEINFO");
        intentFilter.addAction("BRODCAST_ACTION_GPS_LOCATE");
        intentFilter.addAction("BRODCAST_ACTION_DOWN_FILE");
        intentFilter.addAction("BRODCAST_ACTION_TOKENINFO");
        intentFilter.addAction("BRODCAST_ACTION_CALLPHONE");
        intentFilter.addAction("BRODCAST_ACTION_VERIFY_FACE");
        intentFilter.addAction("BRODCAST_ACTION_VERIFY_PWD");
        intentFilter.addAction("BRODCAST_ACTION_VERIFY_FACE_AND_PWD");
        intentFilter.addAction("BRODCAST_ACTION_DECODEDATA");
        intentFilter.addAction("BRODCAST_ACTION_SAVEPIC");
        intentFilter.addAction("BRODCAST_ACTION_DOWN_FILE_COMMON");
        intentFilter.addAction("BROADCAST_ACTION_VERIFY_FACE_LOGIN");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates that are still running because no usable address arrived.
        FoxLocationUtils.stopLocation();
    }

    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtils == null) return;
        // Each call pairs a request code used in this class with the step to resume: 105 and 109
        // downloads, 106 location, 102 photo picker, 107 call, 101 and 104 face checks, 108
        // picture save, and 110 face login.
        permissionUtils.handleRequestResult(requestCode, grantResults, 105, (isGranted) -> {
            onDownloadPermissionResult(isGranted);
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 109, (isGranted) -> {
            onCommonDownloadPermissionResult(isGranted);
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 106, (isGranted) -> {
            onLocationPermissionResult(isGranted);
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 102, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    // A granted 102 builds the popup without the capture flag that showFileChooser
                    // passes.
                    photoPopup = new PopPhotoWin(ZentariaWebViewActivity.this);
                    photoPopup.show(mainContainer, new OnCommonViewClickListener() {
                    });

                } else {
                    // A denied 102 answers the stored chooser callback with null before showing
                    // the tip.
                    resetFileCallbacks();
                    CheckPermission.showCameraPermissionTip(ZentariaWebViewActivity.this);
                }
            }
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 107, (isGranted) -> {
            onCallPermissionResult(isGranted);
        });

        permissionUtils.handleRequestResult(requestCode, grantResults, 101, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    Intent intent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent, 101);
                } else {
                    CheckPermission.showCameraPermissionTip(ZentariaWebViewActivity.this);
                }
            }
        });

        permissionUtils.handleRequestResult(requestCode, grantResults, 104, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    Intent intent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent, 104);
                } else {
                    CheckPermission.showCameraPermissionTip(ZentariaWebViewActivity.this);
                }
            }
        });

        permissionUtils.handleRequestResult(requestCode, grantResults, 108, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    saveImage(imageData);
                } else {
                    CheckPermission.showStoragePermissionTip(ZentariaWebViewActivity.this);
                }
            }
        });
        permissionUtils.handleRequestResult(requestCode, grantResults, 110, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    // As on the broadcast path, the device id is stored before the camera opens
                    // and cleared by the 110 result.
                    String deviceId = DeviceUtils.getDeviceId(ZentariaWebViewActivity.this);
                    SPUtils spUtils = SPUtils.getInstance();
                    spUtils.putString("KEY_FACE_LOGIN_DEVICEID", deviceId);
                    Intent intent = new Intent(ZentariaWebViewActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent, 110);
                } else {
                    CheckPermission.showCameraPermissionTip(ZentariaWebViewActivity.this);
                }
            }
        });
    }

    public class MyWebViewDownLoadListener implements DownloadListener {
        /**
         * Private, so only the enclosing activity creates it.
         */
        private MyWebViewDownLoadListener() {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
            // Downloads leave the WebView: the URL goes to whatever app handles ACTION_VIEW, and
            // startActivity throws ActivityNotFoundException when no app does.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
