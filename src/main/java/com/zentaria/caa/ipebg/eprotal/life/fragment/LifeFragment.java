/*
 * Hosts an X5WebView that shows the life page, built from the current server URL plus a fixed
 * path, and connects it to native features. Pull-to-refresh reloads the page, and load-more calls
 * a page function. The page loads once per view, only when the fragment is both resumed and
 * visible; the two lifecycle callbacks share loadDataFlag and isVisibleToUser for this. The stored
 * Authorization value is written as cookies before loading. Results from scan, face and photo
 * activities return to the page through javascript: URLs, or to the pending file-chooser
 * callbacks, which are cleared once answered.
 */
package com.zentaria.caa.ipebg.eprotal.life.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaFragment;
import com.zentaria.caa.ipebg.eprotal.view.RefreshHeaderView;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopCallBack;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.IWebView;
import com.zentaria.caa.ipebg.eprotal.web.WebPresenter;
import com.zentaria.caa.ipebg.eprotal.web.X5WebChromeClient;
import com.zentaria.caa.ipebg.eprotal.web.X5WebView;
import com.zentaria.caa.ipebg.eprotal.web.X5WebViewClient;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;

public class LifeFragment extends ZentariaFragment<IWebView, WebPresenter> implements IWebView {
    public RefreshLayout refreshLayout;
    public PopPhotoWin popPhotoWin;
    public X5WebView webView;
    /**
     * Single-Uri file-chooser callback. When it and uploadMessageAboveL are both null, a picked
     * photo goes to the page's own getCamera function instead.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Uri-array file-chooser callback; it is nulled after each delivery so it fires at most once.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;
    public PermissionUtils permissionUtils;
    /**
     * Empty until initView runs, so the http/https checks in onResume and setUserVisibleHint skip
     * loading until then.
     */
    public String url = "";
    /**
     * True once a page load has been started; onDestroyView resets it so a recreated view loads
     * again.
     */
    public boolean loadDataFlag = false;
    /**
     * Last value passed to setUserVisibleHint, read by onResume to decide whether to load.
     */
    public boolean isVisibleToUser = false;

    public static LifeFragment newInstance() {
        return new LifeFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_web_view;
    }

    @Override
    public WebPresenter createPresenter() {
        return new WebPresenter();
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void initView(View view) {
        // FLAG_SECURE applies to the whole host activity window, so its content is blocked from
        // screenshots and screen recording, not only this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.life));

        view.findViewById(R.id.mainWebContainer);

        webView = view.findViewById(R.id.webview);
        url = AppUtils.getCurrentServerUrl() + "appPage/shenghuo/shenghuo.html";
        // The cast means the host activity must be a MainActivity, or a ClassCastException is
        // thrown here.
        ZentariaWebMainJs myJavascriptInterface = new ZentariaWebMainJs((MainActivity) getActivity(), "");

        // Exposes the interface to page scripts as the global object named android.
        webView.addJavascriptInterface(myJavascriptInterface, "android");
        X5WebChromeClient x5WebChromeClient = new X5WebChromeClient((MainActivity) getActivity(), null);
        webView.setWebChromeClient(x5WebChromeClient);
        webView.setWebViewClient(new X5WebViewClient((MainActivity) getActivity(), null));
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        refreshLayout = view.findViewById(R.id.refreshLayout);

        RefreshHeaderView refreshHeader = new RefreshHeaderView(getActivity());
        refreshLayout.setRefreshHeader(refreshHeader);

        ClassicsFooter footor = new ClassicsFooter(getActivity());
        footor.setPrimaryColorId(R.color.white);
        refreshHeader.setBackgroundColor(getActivity().getColor(R.color.color1));
        refreshLayout.setRefreshFooter(footor);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Closes the header after 1000 ms whether or not the reload has finished.
                refreshlayout.finishRefresh(1000);
                getWebView(LifeFragment.this).reload();//刷新页面
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Evaluates the page's loadMoreData_android function; the footer is closed after
                // 500 ms regardless of what the page does.
                getWebView(LifeFragment.this).loadUrl("javascript:loadMoreData_android()");//底部刷新，加载新数据
                refreshLayout.finishLoadMore(500);
            }
        });
    }

    /**
     * Static accessor used by the anonymous refresh listeners to reach the current webView field.
     */
    public static X5WebView getWebView(LifeFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void initData() {
        IntentFilter filter = new IntentFilter("cancelChooseFileAction");
        filter.addAction("BRODCAST_ACTION_FACE");
        filter.addAction("BRODCAST_ACTION_DEVICEINFO");
        filter.addAction("BRODCAST_ACTION_GPS_LOCATE");
        filter.addAction("BRODCAST_ACTION_TOKENINFO");
    }

    /**
     * Inner class, so startActivity runs on the enclosing fragment.
     */
    public class MyWebViewDownLoadListener implements DownloadListener {

        private MyWebViewDownLoadListener() {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are handed to any app that can view the URL; if no app can, nothing opens.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the page's loadToken_android with the token inside single quotes; it does nothing
     * before initView has set webView.
     */
    public void loadToken(String token) {
        if(webView != null) {
            webView.loadUrl("javascript:loadToken_android('" + token + "')");
        }
    }

    /**
     * 转义后可安全放入 JS 单引号字符串
     */
    private static String escapeJsString(String value) {
        // A null result concatenates into the script as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are dispatched by request code; any other result cancels pending
        // chooser callbacks.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 103) {
                String qrContent = data.getExtras().getString("qrContent");
                // Scan result: qrContent is escaped before going into loadScan's single-quoted
                // argument.
                webView.loadUrl("javascript:loadScan('" + escapeJsString(qrContent) + "')");
            } else if (requestCode == 101) {
                // Face result: Bundle.getDouble returns 0.0 when the key is absent, which yields
                // N. The float 0.65f widens to about 0.6499999762, so 0.65 gives Y, 0.7 gives Y
                // and 0.6 gives N.
                double compare = data.getExtras().getDouble("compare");
                String flag = "N";
                if (compare>= 0.65f) {
                    flag = "Y";
                }
                webView.loadUrl("javascript:loadFace('" + flag + "')");
            } else if (requestCode == 102) {
                // Photo result is handled only while a popup exists; it supplies both the file
                // path and the content Uri.
                if (popPhotoWin != null) {
                    popPhotoWin.handleActivityResult(requestCode, data, new PopCallBack<String>() {
                        @Override
                        public void onResult(String imgPath, Uri photoUri) {
                            File file = new File(imgPath);
                            // A missing file is logged, and the method returns without notifying
                            // the page or any callback.
                            if (!file.exists()) {
                                CLogUtil.log("HomeFragmentNew", "==照片拍摄或获取失败==");
                                return;
                            }
                            CLogUtil.log("HomeFragmentNew", "====" + imgPath);
                            // With no chooser callback pending, the page receives the raw file
                            // path through getCamera. Otherwise the photo Uri goes to whichever
                            // callback is set.
                            if (uploadMessage == null && uploadMessageAboveL == null) {//走自定义上传
                                webView.loadUrl("javascript:getCamera('" + imgPath + "')");
                            } else {//走系统上传
                                if (uploadMessage != null && uploadMessageAboveL == null) {
                                    uploadMessage.onReceiveValue(photoUri);
                                    uploadMessage = null;
                                }
                                // Runs after the first block may have nulled uploadMessage. When
                                // both callbacks are set, neither condition holds and neither is
                                // answered.
                                if (uploadMessage == null && uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[]{photoUri});
                                    uploadMessageAboveL = null;
                                }
                            }
                        }
                    });
                }
            }
        } else {
            cancelFileChooser();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup is given the new configuration before the fragment's own handling runs.
        if (popPhotoWin != null) {
            popPhotoWin.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 取消Web端发起的图片上传请求
     */
    public final void cancelFileChooser() {
        // Delivering null tells the WebView no file was chosen. Each callback is then nulled so it
        // is never answered twice.
        if (uploadMessage != null && uploadMessageAboveL == null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (uploadMessage == null && uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadDataFlag = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtils == null) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CLogUtil.log("HomeFragmentNew", "加载数据-生活-onResume");
        //onResume()和setUserVisibleHint()是可能有先后顺序的，即onResume()可能在setUserVisibleHint()之前执行。
        if (!loadDataFlag) {
            CLogUtil.log("HomeFragmentNew", "加载数据-生活333");
            //也可以开始加载数据了
            if (isVisibleToUser) {
                // Cookies are written on a background executor, and loadUrl is then posted to the
                // UI thread, so the cookies exist before the request starts.
                ZentariaThreadExecutor.getInstance().execute(() -> {
                    if (url.contains("http://") || url.contains("https://")) {
                        setCookiesForUrl(url, SPUtils.getInstance(getActivity()).getString("Authorization", ""));
                        getActivity().runOnUiThread(() -> webView.loadUrl(url));
                        loadDataFlag = true;
                    }
                });
                // Set at once, even if the task finds no http or https URL, so repeated resume
                // calls never start a second load before onDestroyView.
                loadDataFlag = true;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        CLogUtil.log("HomeFragmentNew", "加载数据-生活-setUserVisibleHint:" + isVisibleToUser + ",loadDataFlag=" + loadDataFlag);
        // Stored so that a later onResume can start the load if it did not happen here.
        this.isVisibleToUser = isVisibleToUser;
        if (!loadDataFlag) {
            CLogUtil.log("HomeFragmentNew", "加载数据生活444");
            if (isVisibleToUser) {
                // Unlike onResume, the cookie writing runs on the calling thread before the load
                // is posted.
                if (url.contains("http://") || url.contains("https://")) {
                    setCookiesForUrl(url, SPUtils.getInstance(getActivity()).getString("Authorization", ""));
                    getActivity().runOnUiThread(() -> webView.loadUrl(url));
                    loadDataFlag = true;
                }
                // Marks the load as started once visible, whether or not the URL check passed.
                loadDataFlag = true;
            }
        }
    }

    /**
     * Writes one name=value pair for the URL with fixed Domain and Path=/ attributes appended,
     * then flushes the cookie store through the CookieSyncManager sync call. Example: a=1 becomes
     * a=1 followed by those two attributes.
     */
    public void syncCookies(Context context, String url, String cookies) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        //指定Domain
        String cookieStr = cookies + ";Domain=web.example;Path=/";
        cookieManager.setCookie(url, cookieStr);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 把Cookies全都填充进去
     *
     * @param url     :根url
     * @param cookies :以分号分隔的Cookies
     */
    public final void setCookiesForUrl(String url, String cookies) {
        // An empty or missing Authorization value writes no cookies. a=1;b=2 results in two
        // syncCookies calls, one per pair; the pieces are not trimmed.
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookiePairs = cookies.split(";");
            if (cookiePairs != null && cookiePairs.length > 0) {
                for (String cookiePair : cookiePairs) {
                    syncCookies(getActivity(), url, cookiePair);
                }
            }
        }
    }
}
