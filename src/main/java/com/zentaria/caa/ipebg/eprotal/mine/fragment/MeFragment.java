/*
 * Shows the signed-in user's profile page, with account, name, department and avatar, plus one web
 * view per function entry returned by the server. It also lets the user change the avatar, scan a
 * code, open settings, about or an AI service page, and log out. Data is requested through
 * MePresenter, which calls back into showUserInfo, showFunctions and showAiBean. Loading starts
 * once per view lifetime, from whichever of setUserVisibleHint or onResume first sees the fragment
 * visible, guarded by loadDataFlag, which onDestroyView clears. Avatar changes pass through a
 * permission check, the PopPhotoWin popup and onActivityResult, then reach uploadAvatar on a
 * background executor, which posts UI updates back through headImage.
 */
package com.zentaria.caa.ipebg.eprotal.mine.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.BitmapUtil;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.baselib.utils.ImageUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.listener.HomeEventListener;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mine.about.AboutMeActivity;
import com.zentaria.caa.ipebg.eprotal.mine.qr.ScanQRCodeActivity;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaFragment;
import com.zentaria.caa.ipebg.eprotal.view.CircleImageView;
import com.zentaria.caa.ipebg.eprotal.view.RefreshHeaderView;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopCallBack;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.caa.ipebg.eprotal.web.X5WebChromeClient;
import com.zentaria.caa.ipebg.eprotal.web.X5WebView;
import com.zentaria.caa.ipebg.eprotal.web.X5WebViewClient;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.AiBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UploadPicBean;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MeFragment extends ZentariaFragment<MeView, MePresenter> implements MeView, HomeEventListener {

    /**
     * Web views built by loadWebViews, in the same order as functions; showFunctions clears both
     * lists together before each rebuild.
     */
    public List<WebView> webViews;
    public CircleImageView headImage;
    public TextView nameText;
    public TextView accountText;
    public TextView deptText;
    public TextView editImageText;
    public ImageView scanImage;
    /**
     * Created lazily on the first avatar action or permission grant, then kept so that
     * onActivityResult and onConfigurationChanged reach the same popup that was shown.
     */
    public PopPhotoWin popPhotoWin;
    public RefreshLayout refreshLayout;
    /**
     * Assigned only when an avatar control is tapped; until then onRequestPermissionsResult
     * ignores every result.
     */
    public PermissionUtils permissionUtils;
    /**
     * Holds the hosting activity, cast in initView, so the host must implement HomeEventListener
     * or initView throws ClassCastException.
     */
    public HomeEventListener homeListener;
    public String logTag = "MeFragment";
    public LinearLayout webViewLayout;
    public ArrayList<IndexFunctionBean> functions;
    /**
     * True once user info and functions have been requested for the current view; it stops
     * onResume and setUserVisibleHint from both loading, and onDestroyView resets it so a
     * recreated view loads again.
     */
    public boolean loadDataFlag = false;

    //fragment可见状态
    public boolean mVisible = false;

    @Override
    public int getLayoutId() {
        return R.layout.me_layout;
    }

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public void initData() {
        // Both lists must exist before the presenter delivers data, because showFunctions clears
        // and refills them in place.
        webViews = new ArrayList<>();
        functions = new ArrayList<>();
    }

    @Override
    public void initView(View contentView) {
        headImage = contentView.findViewById(R.id.img_head);
        nameText = contentView.findViewById(R.id.name);
        accountText = contentView.findViewById(R.id.tv_account);
        deptText = contentView.findViewById(R.id.tv_dept);
        scanImage = contentView.findViewById(R.id.img_scan);
        editImageText = contentView.findViewById(R.id.tv_edit_img);
        webViewLayout = contentView.findViewById(R.id.layout_group);
        homeListener = (HomeEventListener) getActivity();

        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the avatar requires a stored TID; with none, only a login toast is
                // shown and no permission or popup flow starts.
                if (StringUtils.isEmpty(SPUtils.getInstance().getString("TID", ""))) {
                    ToastUtils.show(getActivity(), getString(R.string.please_login), 5);
                    return;
                }
                permissionUtils = PermissionUtils.getInstance();
                // Camera and storage groups are checked in one call; the popup opens only when
                // nothing is denied (null or empty result), otherwise the denied permissions are
                // requested under code 102, which onRequestPermissionsResult matches.
                String[] permissions = permissionUtils.getDeniedPermissions(getActivity(),
                        new String[][]{permissionUtils.cameraPermissions, permissionUtils.storagePermissions});
                if (permissions == null || permissions.length == 0) {
                    if (popPhotoWin == null) {
                        popPhotoWin = new PopPhotoWin(getActivity());
                    }
                    popPhotoWin.show(headImage);
                } else {
                    permissionUtils.requestPermissions(getActivity(), permissions, 102);
                }
            }
        });

        editImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same camera-and-storage check and request code 102 as the avatar tap, anchored
                // to the same headImage.
                permissionUtils = PermissionUtils.getInstance();
                String[] permissions = permissionUtils.getDeniedPermissions(getActivity(),
                        new String[][]{permissionUtils.cameraPermissions, permissionUtils.storagePermissions});
                if (permissions == null || permissions.length == 0) {
                    if (popPhotoWin == null) {
                        popPhotoWin = new PopPhotoWin(getActivity());
                    }
                    popPhotoWin.show(headImage);
                } else {
                    permissionUtils.requestPermissions(getActivity(), permissions, 102);
                }
            }
        });

        contentView.findViewById(R.id.fragment_ai_server).setOnClickListener(v -> {
            // The presenter shows loading and, on success, calls showAiBean, which opens the
            // returned address in ZentariaWebViewActivity.
            presenter.loadAiServer();
        });

        contentView.findViewById(R.id.fragment_me_set).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        });

        contentView.findViewById(R.id.fragment_me_about).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AboutMeActivity.class));
        });

        contentView.findViewById(R.id.fragment_me_user).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("tag", "userInfo");
        });

        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScanQRCodeActivity.class);
                startActivity(intent);
            }
        });

        contentView.findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // MePresenter.logout reads TID synchronously and skips the request when it is
                    // empty, so it is called before clearSession runs; bindUserInfo(null) then
                    // blanks the visible profile.
                    presenter.logout();
                    bindUserInfo(null);
                    SPUtils.clearSession();
                    homeListener.onLogout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shown even when a step above throws, because the catch only prints the stack
                // trace.
                ToastUtils.show(getActivity(), getText(R.string.logout_sucess), 5);
            }
        });
        //刷新控件
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        // The header is built here, but the refresh listener itself is attached later by
        // setRefreshListener.
        RefreshHeaderView header = new RefreshHeaderView(getActivity());
        header.setBackgroundColor(getResources().getColor(R.color.color1));
        refreshLayout.setRefreshHeader(header);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 102 is acted on: a grant opens the photo popup as if permission had
        // already been held, and a refusal shows the denied-permission notice.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtils == null) {
            return;
        }
        permissionUtils.handleRequestResult(requestCode, grantResults, 102, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isPermission) {
                if (isPermission) {
                    if (popPhotoWin == null) {
                        popPhotoWin = new PopPhotoWin(getActivity());
                    }
                    popPhotoWin.show(headImage);
                } else {
                    CheckPermission.showPermissionDenied(getActivity());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CLogUtil.log(logTag, "加载数据-我的-onResume");
        // A stored login state of "N" calls onLogout, whose body in this class is empty.
        String loginState = SPUtils.getInstance().getString("KEY_LOGIN_STATE", "");
        if (loginState.equals("N")) {
            onLogout();
        }
        // Covers the case where the fragment was already marked visible but no load happened yet,
        // e.g. after onDestroyView cleared the flag while mVisible stayed true.
        if (!loadDataFlag) {
            CLogUtil.log(logTag, "加载数据-我的333");
            if (mVisible) {
                presenter.loadUserInfo();
                presenter.loadFunctions();
                loadDataFlag = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup is notified before the base class so its layout follows the new configuration.
        if (popPhotoWin != null) {
            popPhotoWin.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {// 当调用 startActivityForResult 发出的 intent 组件返回
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; the popup interprets requestCode and data and
        // reports back the chosen image path.
        if (resultCode == Activity.RESULT_OK) {
            if (popPhotoWin != null) {
                popPhotoWin.handleActivityResult(requestCode, data, new PopCallBack<String>() {
                    @Override
                    public void onResult(String imagePath, Uri imgUri) {
                        // Loading shown here is hidden either by the missing-file branch below or
                        // by every callback in uploadAvatar.
                        showLoading();
                        File image = new File(imagePath);
                        if (!image.exists()) {
                            Toast.makeText(getActivity(), getString(R.string.fail_capture), Toast.LENGTH_SHORT).show();
                            hideLoading();
                            return;
                        }
                        uploadAvatar(imagePath);
                    }
                });
            }
        }
    }

    @Override
    public MePresenter createPresenter() {
        return new MePresenter();
    }

    @Override
    public void onLogout() {
    }

    /**
     * Runs on ZentariaThreadExecutor: decodes a scaled bitmap, JPEG-compresses it, overwrites the
     * source file with those bytes and uploads them Base64-encoded together with the stored TID.
     * Each outcome posts back through headImage to hide loading; success also displays the
     * returned URL and stores it under KEY_HEADICON, which bindUserInfo reads.
     */
    public void uploadAvatar(String imagePath) {
        ZentariaThreadExecutor.getInstance().execute(() -> {
            Bitmap bm = BitmapUtil.decodeScaledFile(imagePath);
            //一、bitmap 转数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 10 on the 0–100 scale; the same byte array is both written to disk and sent,
            // so the local file matches what the server receives.
            bm.compress(Bitmap.CompressFormat.JPEG, 10, baos);

            //保存到本地
            try {
                File file = new File(imagePath);
                FileOutputStream fos;
                // Replaces the picked image file in place; a write failure is only printed, and
                // the upload still proceeds from the in-memory bytes.
                fos = new FileOutputStream(file);
                fos.write(baos.toByteArray());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String token = SPUtils.getInstance().getString("TID", "");
            // Base64.DEFAULT wraps its output with line breaks, so the sent string contains
            // newlines.
            String imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);//转base64
            ZentariaHttpClient.getInstance().getAppRetrofitClient().uploadHeadPic(token, imageBase64, new OnAppResultListener<HttpResult<UploadPicBean>>() {
                @Override
                public void onSuccess(HttpResult<UploadPicBean> httpResult) {
                    CLogUtil.log(logTag, "onSuccess: " + new Gson().toJson(httpResult));
                    if (httpResult.getState().equals("SUCCESS")) {
                        // post runs the block on the UI thread whatever thread delivers the
                        // callback, which the view calls below require.
                        headImage.post(() -> {
                            hideLoading();
                            ImageUtils.showUri(getContext(), httpResult.getData().getPicUrl(), headImage, R.mipmap.head_default);
                            // Saved so a later bindUserInfo shows the new avatar without another
                            // user-info request.
                            SPUtils.getInstance().putString("KEY_HEADICON", httpResult.getData().getPicUrl());
                        });
                    } else {
                        headImage.post(() -> {
                            hideLoading();
                            ToastUtils.show(getActivity(), httpResult.getMsg(), 5);
                        });
                    }

                }

                @Override
                public void onError(Throwable throwable) {
                    headImage.post(() -> {
                        hideLoading();
                        ToastUtils.show(getActivity(), getString(R.string.network_fail), 5);
                    });
                }
            });
        });
    }

    /**
     * 下拉刷新时重新加载用户信息和菜单
     */
    public void setRefreshListener() {//下拉刷新
        // Resets the stored KEY_WEBVIEW_ID to "0", then requests both datasets again; the spinner
        // is stopped by showFunctions or onError.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                SPUtils.getInstance().putString("KEY_WEBVIEW_ID", "0");
                presenter.loadUserInfo();
                presenter.loadFunctions();
            }
        });
    }

    /**
     * 加载Webviews
     */
    public void loadWebViews() {
        SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
        // One params object is shared by every web view created in the loop.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ids run from 1 to functions.size() while tags run from 0; loadTokenToWebView matches by
        // id, so the third function's view has tag 2 and id 3.
        int webViewId = 0;
        for (int i = 0; i < functions.size(); i++) {
            // The context must be a MainActivity and the activity a ZentariaActivity, or these
            // casts throw.
            X5WebChromeClient webChromeClient = new X5WebChromeClient((MainActivity) getContext(), null);
            X5WebViewClient webViewClient = new X5WebViewClient((MainActivity) getContext(), null);
            WebView aWebView = new X5WebView(getContext());
            // The bridge object becomes reachable from page script under the name android.
            aWebView.addJavascriptInterface(new ZentariaWebMainJs((ZentariaActivity) getActivity(), i + ""), "android");
            aWebView.setTag(i);
            aWebView.setLayoutParams(params);
            aWebView.setWebChromeClient(webChromeClient);
            aWebView.setWebViewClient(webViewClient);
            webViewId++;
            aWebView.setId(webViewId);

            // Each function's URL is resolved by AppUtils.resolveServerUrl before loading.
            String address = AppUtils.resolveServerUrl(functions.get(i).getUrl());
            System.out.println("meAddress=" + address);
            aWebView.loadUrl(address);
            // Views are added to the layout and to webViews in the same order, so child index i
            // and webViews index i refer to the same view.
            webViewLayout.addView(aWebView);
            webViews.add(aWebView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        CLogUtil.log(logTag, "加载数据-我的-setUserVisibleHint:" + isVisibleToUser + ",loadDataFlag=" + loadDataFlag);

        // Recorded before the load check so onResume can later tell whether the fragment is
        // visible.
        mVisible = isVisibleToUser;
        //加载数据
        if (!loadDataFlag) {
            CLogUtil.log(logTag, "加载数据我的444");
            // Same one-shot guard as onResume: only the first visible call per view lifetime
            // triggers loading.
            if (isVisibleToUser) {
                presenter.loadUserInfo();
                presenter.loadFunctions();
                loadDataFlag = true;
            }
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets a recreated view trigger a fresh load on its next visible or resumed call.
        loadDataFlag = false;
    }

    @Override
    public void onError(String msg) {
        hideLoading();
        // Stops the pull-to-refresh spinner for any presenter error before the base class handles
        // the message.
        refreshLayout.finishRefresh();
        super.onError(msg);
    }

    @Override
    public void showFunctions(ArrayList<IndexFunctionBean> functionList) {
        // Rebuilds from scratch, so a refresh does not duplicate web views, and ids restart at 1.
        webViews.clear();
        functions.clear();
        functions.addAll(functionList);
        webViewLayout.removeAllViews();
        loadWebViews();
        refreshLayout.finishRefresh();
    }

    @Override
    public void showUserInfo(LoginUserInfo userInfo) {
        // The employee number is stored under both KEY_USER_NAME and empNo; a null userInfo skips
        // storage but still blanks the profile through bindUserInfo.
        if (userInfo != null) {
            SPUtils.getInstance().putString("KEY_USER_NAME", userInfo.getEmpNo());//记录用户名
            SPUtils.getInstance().putString("empNo", userInfo.getEmpNo());
        }
        bindUserInfo(userInfo);
    }

    @Override
    public void showAiBean(AiBean bean) {
        hideLoading();
        // A null bean only hides loading and opens nothing.
        if (bean != null) {
            Intent intent = new Intent(getActivity(), ZentariaWebViewActivity.class);
            Bundle bd = new Bundle();
            bd.putString("title", bean.getAppName());
            bd.putString("url", bean.getAppAddress());
            intent.putExtras(bd);
            startActivity(intent);
        }

    }

    public final void bindUserInfo(LoginUserInfo userInfo) {
        // The null branch is also used by logout to clear the visible profile and restore the
        // default avatar.
        if (userInfo == null) {
            accountText.setText("");
            nameText.setText("");
            deptText.setText("");
            headImage.setBackground(getResources().getDrawable(R.mipmap.head_default));
        } else {
            accountText.setText(userInfo.getEmpNo());
            nameText.setText(userInfo.getEmpName());
            deptText.setText(userInfo.getDeptName());
            // The avatar URL comes from KEY_HEADICON rather than from userInfo; both
            // MePresenter.loadUserInfo and uploadAvatar write that key.
            String headUrl = SPUtils.getInstance().getString("KEY_HEADICON", "");
            ImageUtils.showUri(getContext(), headUrl, headImage, R.mipmap.head_default);
        }
    }


    /**
     * Finds the first child whose view id, as text, equals webviewId and calls that page's
     * loadToken_android with the token; e.g. webviewId "1" reaches the first function's web view,
     * because loadWebViews numbers ids from 1. Whenever the layout exists it also installs the
     * pull-to-refresh listener, even if no id matches.
     */
    public void loadTokenToWebView(String token, String webviewId) {

        System.out.println("BRODCAST_ACTION_TOKENINFO_MAIN1111");
        System.out.println("BRODCAST_ACTION_TOKENINFO_MAIN_webviewId=" + webviewId);

        if (webViewLayout != null) {
            System.out.println("BRODCAST_ACTION_TOKENINFO_MAIN222");

            int childCount = webViewLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // The cast relies on loadWebViews being the only code that adds children to this
                // layout.
                WebView webView = (WebView) webViewLayout.getChildAt(i);
                if (String.valueOf(webView.getId()).equals(webviewId)) {
                    // 令牌作为转义后的JS字符串传入
                    webView.loadUrl("javascript:loadToken_android(" + JSONObject.quote(token) + ")");
                    System.out.println("BRODCAST_ACTION_TOKENINFO_MAIN333");
                    break;
                }
            }
            // Each call replaces the previous listener, so repeated token deliveries leave exactly
            // one listener installed.
            setRefreshListener();
        }
    }
}
