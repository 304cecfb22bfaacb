/*
 * Shows the user's apps as an expandable grouped list, with a built "common apps" group always
 * placed first, and opens a tapped app after whatever check its validType asks for. The presenter
 * loads the list and calls showAppList, which stores the JSON under a tid-keyed preference so
 * getCommonApps and refreshCommonApps can rebuild the view from it. A tap goes through the adapter
 * listener to a password popup, a camera face check (request codes 201 and 202) or straight to
 * handleItemClick, which opens a web page or a native app. In edit mode, pending common-app codes
 * live under "handleAddItem_cache"+tid and are copied to the saved string "handleAddItem_"+tid
 * once the presenter reports success in updateState.
 */
package com.zentaria.caa.ipebg.eprotal.app.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.bean.AppInfo;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.ZentariaAlertDialog;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.EncodeUtils;
import com.zentaria.baselib.utils.PreferencesUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.app.adapter.ExpandableAdapter;
import com.zentaria.caa.ipebg.eprotal.app.adapter.GroupedRecyclerViewAdapter;
import com.zentaria.caa.ipebg.eprotal.listener.HomeEventListener;
import com.zentaria.caa.ipebg.eprotal.listener.OnItemLoadListener;
import com.zentaria.caa.ipebg.eprotal.listener.OnTitleListener;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaFragment;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPasswordWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.caa.ipebg.eprotal.web.videoWeb.FoxVideoWebViewActivity;
import com.zentaria.http.bean.AppRecordBean;
import com.zentaria.http.bean.ChildEntity;
import com.zentaria.http.bean.ExpandableGroupEntity;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UserAccountBean;
import com.foxcoon.view.viewholder.BaseViewHolder;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as its own view, title listener and home event listener, so the presenter from
 * createPresenter calls back into the AppView methods below.
 */
public class AppFragment extends ZentariaFragment<AppView, APPresenter> implements AppView, OnTitleListener, HomeEventListener {

    /**
     * Holds the displayed groups; its edit mode is switched together with the toolbar views.
     */
    public ExpandableAdapter adapter;
    public RecyclerView expandRecyclerView;

    /**
     * Cancel button of edit mode, shown and hidden together with groupToolbarRightView by
     * setTitleVisible.
     */
    public View groupToolbarLeftView;

    /**
     * Download progress dialog; null whenever it is not showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Read once in initData; it is the suffix of every per-user preference key used here and is
     * matched against the account TID in the password check.
     */
    public String tid;

    public PopPasswordWin passwordWin;
    public String empNo;
    public PermissionUtils permissionUtils;
    public String logTag = AppFragment.class.getSimpleName();
    /**
     * The app waiting for a face or password check, opened by handleItemClick once the check
     * passes.
     */
    public AppInfo selectedInfo;
    public UserAccountBean userAccountInfo;
    public LoginUserInfo loginUserInfo;

    /**
     * Save button of edit mode; while it is VISIBLE the adapter's onLoadSuccess and onLoadFailure
     * callbacks return at once, so its visibility doubles as the edit-mode flag.
     */
    public View groupToolbarRightView;

    public static AppFragment newInstance() {
        return new AppFragment();
    }

    @NotNull
    @Override
    public APPresenter createPresenter() {
        return new APPresenter();
    }

    @Override
    public void initData() {
        permissionUtils = PermissionUtils.getInstance();
        tid = SPUtils.getInstance().getString("TID", "");
        empNo = SPUtils.getInstance().getString("empNo", "");
    }

    @Override
    public void initView(View view) {

        // Tapping the title asks the presenter to run checkAndUpload.
        view.findViewById(R.id.toolbarTitle).setOnClickListener(this::onTitleClick);

        expandRecyclerView = view.findViewById(R.id.expandRecyclerView);
        expandRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        groupToolbarLeftView = view.findViewById(R.id.groupToolbarLeftView);
        passwordWin = new PopPasswordWin(getActivity());

        // Stored user and account JSON are parsed only when present; otherwise the fields stay
        // null, and a null userAccountInfo later makes the password popup show the not-logged-in
        // tip.
        String userJson = SPUtils.getInstance().getString("USER_INFO", "");
        if (StringUtils.isNotEmpty(userJson)) {
            loginUserInfo = JsonUtils.fromJsonToObject(userJson, LoginUserInfo.class);
        }

        CLogUtil.log(logTag, "KEY_USER_INFO=" + userJson);

        String userAccountJson = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");
        if (StringUtils.isNotEmpty(userAccountJson)) {
            userAccountInfo = JsonUtils.fromJsonToObject(userAccountJson, UserAccountBean.class);
        }

        CLogUtil.log(logTag, "KEY_USERACCOUNT_INFO exists=" + StringUtils.isNotEmpty(userAccountJson));

        // Confirm handler of the password popup; an empty password only shows a toast and leaves
        // the popup open.
        passwordWin.setOnSureClickListener(new PopPasswordWin.OnSureClickListener() {
            @Override
            public void onSure(String password) {
                if (StringUtils.isEmpty(password)) {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.no_pwd), 10);
                    return;
                }

                // The account is read again on every confirm so an account stored after initView
                // is used; if the stored JSON is empty the earlier value is kept.
                String userAccountJson = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");
                if (StringUtils.isNotEmpty(userAccountJson)) {
                    userAccountInfo = JsonUtils.fromJsonToObject(userAccountJson, UserAccountBean.class);
                }

                CLogUtil.log(logTag, "KEY_USERACCOUNT_INFO exists=" + StringUtils.isNotEmpty(userAccountJson));

                if (userAccountInfo != null) {
                    String accountTid = userAccountInfo.getTID() != null ? userAccountInfo.getTID() : "";
                    String accountPwd = userAccountInfo.getPassword() != null ? userAccountInfo.getPassword() : "";

                    // Both the tid and the password must match. Example: tid "A1", account TID
                    // "A1", stored password "x": typing "x" opens selectedInfo and clears the
                    // popup, typing "y" shows the wrong-password toast.
                    if (tid.equals(accountTid) && accountPwd.equals(password)) {
                        handleItemClick(selectedInfo);
                        passwordWin.reset();
                    }else{
                        ToastUtils.show(getActivity(), getActivity().getString(R.string.incorrect_pwd), 10);
                    }
                } else {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.no_login_tip), 10);
                }


            }
        });

        // Left button cancels edit mode, right button saves it.
        groupToolbarLeftView.setOnClickListener(this::onGroupLeftClick);
        groupToolbarRightView = view.findViewById(R.id.groupToolbarRightView);
        groupToolbarRightView.setOnClickListener(this::onGroupRightClick);

        // The adapter reports taps through these three callbacks; the fragment is also passed as
        // its last argument.
        adapter = new ExpandableAdapter(getContext(), new ArrayList<>(), new OnItemLoadListener<AppInfo>() {
            @Override
            public void onLoadSuccess(AppInfo info) {
                String userAccountJson = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");
                // In edit mode a tap does nothing here; common-app changes arrive through
                // onLoadFinish instead.
                if (groupToolbarRightView.getVisibility() == View.VISIBLE) return;
                selectedInfo = info;
                //发送广播，判断token是否过期
                LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_REQUEST_TOEKN_VALID"));
                // Empty or "notValid" opens the app at once; "face", "password" and
                // "faceAndPassword" need a stored account first, and any other value does nothing
                // beyond the broadcast.
                if (StringUtils.isEmpty(info.getValidType()) || info.getValidType().equals("notValid")) {
                    //未配置参数的app模块
                    handleItemClick(info);
                } else if (info.getValidType().equals("face")) {
                    //开启人脸识别
                    if (StringUtils.isEmpty(userAccountJson)) {
                        ToastUtils.show(getActivity(), getString(R.string.please_login), 10);
                        return;
                    }
                    // If no camera or storage permission is denied the camera opens now; otherwise
                    // the request reuses code 201 so onRequestPermissionsResult can start the same
                    // camera flow.
                    String[] permissions = permissionUtils.getDeniedPermissions(getActivity(), permissionUtils.cameraPermissions, permissionUtils.storagePermissions);
                    if (permissions == null || permissions.length == 0) {
                        CLogUtil.log(logTag, "has carmera permission");

                        Intent intent = new Intent(getActivity(), MainCarmeraActivity.class);
                        // The stored face score is reset to "0" before each face-only check;
                        // onActivityResult reads it back.
                        SPUtils.getInstance().putString("KEY_FACE_SCORE", "0");
                        startActivityForResult(intent, 201);
                    } else {
                        permissionUtils.requestPermissions(getActivity(), permissions, 201);
                    }
                } else if (info.getValidType().equals("password")) {
                    //开启账号密码验证
                    if (StringUtils.isEmpty(userAccountJson)) {
                        ToastUtils.show(getActivity(), getString(R.string.please_login), 10);
                        return;
                    }

                    // The popup is anchored to the list; its confirm handler opens selectedInfo on
                    // a match.
                    passwordWin.show(expandRecyclerView);
                } else if (info.getValidType().equals("faceAndPassword")) {
                    //开启人脸识别
                    if (StringUtils.isEmpty(userAccountJson)) {
                        ToastUtils.show(getActivity(), getString(R.string.please_login), 10);
                        return;
                    }
                    // Same permission step as the face branch but with code 202, whose result
                    // falls back to the password popup when the score is too low.
                    String[] permissions = permissionUtils.getDeniedPermissions(getActivity(), permissionUtils.cameraPermissions, permissionUtils.storagePermissions);
                    if (permissions == null || permissions.length == 0) {
                        CLogUtil.log(logTag, "has carmera permission");

                        Intent intent = new Intent(getActivity(), MainCarmeraActivity.class);
                        startActivityForResult(intent, 202);
                    } else {
                        permissionUtils.requestPermissions(getActivity(), permissions, 202);
                    }
                }
            }

            @Override
            public void onLoadFailure(AppInfo info) {

                // Enters edit mode: shows both toolbar buttons and switches the adapter into
                // editing.
                if (groupToolbarRightView.getVisibility() == View.VISIBLE) return;
                setTitleVisible(true);
                adapter.setEditMode(true);

                // Copies the saved codes into the pending cache. updateState saves "-1" for an
                // empty set, and this maps it back to "", so editing starts from an empty list
                // rather than a "-1" entry.
                String tempKey = "handleAddItem_" + tid;
                String tempValue = PreferencesUtils.getString(getContext(), tempKey);
                String key = "handleAddItem_cache" + tid;
                String value = "-1".equals(tempValue)?"":tempValue;
                PreferencesUtils.putString(getContext(), key, value);
            }

            @Override
            public void onLoadFinish(AppInfo info) {
                // Adds or removes this app's code from the pending cache and redraws.
                toggleCommonApp(info);
            }
        }, this);
        // A group header tap expands or collapses that group.
        adapter.setOnHeaderClickListener(this::toggleGroupExpand);

        expandRecyclerView.setAdapter(adapter);
    }

    @Override
    public void hideLoading() {
        // Can be called when nothing is showing; the field is nulled so a later call does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showLoading() {
        // Any earlier dialog is dismissed first so only one progress dialog exists.
        hideLoading();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.downloading));
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Uses the base class's waiting indicator, separate from progressDialog; it covers refreshes
     * and the save request.
     */
    public void showWaitingDialog() {
        super.showLoading();
    }

    public void dismissWaitingDialog() {
        super.hideLoading();
    }

    @Override
    public void showRefreshing() {
        showWaitingDialog();
    }

    @Override
    public void hideRefreshing() {
        dismissWaitingDialog();
    }

    @Override
    public void updateProgress(int currentPosition, int totalSize) {
        // showLoading must have run first, or progressDialog is null here. Example:
        // updateProgress(30, 120) sets max 120 and progress 30.
        progressDialog.setMax(totalSize);
        progressDialog.setProgress(currentPosition);
    }

    public final void launchNativeApp(AppInfo info) {
        String packageName = info.getPackageName();
        // For this app's own package and for the location package nothing is launched.
        if (packageName.equals("com.zentaria.caa.ipebg.eprotal")) {
            //本app
            Bundle bundle = new Bundle();
        } else if (packageName.equals("com.ipebg.location")) {
            //不做处理
        } else {

            // Launch exceptions are printed and swallowed, so a failed launch leaves the screen
            // unchanged.
            if (getPresenter().isPackageInstalled(info.getPackageName())) {
                try {
                    getPresenter().launchApp(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showNotInstalledDialog(info);
            }
        }
    }

    /**
     * 显示没有安装app的提示框
     */
    public void showNotInstalledDialog(AppInfo info) {
        ZentariaAlertDialog zentariaAlertDialog = new ZentariaAlertDialog();
        // The callback acts only when the user confirms.
        zentariaAlertDialog.show(getContext(), getString(R.string.tip), getString(R.string.not_app_install), (isSure, data) -> onAlertConfirmed(info, isSure, data));
    }

    private void onAlertConfirmed(AppInfo info, boolean isSure, String[] data) {
        if (isSure) {
            getPresenter().installOrDownload(info);
        }
    }

    /**
     * 获取常用app
     */
    public final List<AppInfo> getCommonApps() {
        // The saved value is a ";"-separated list of app codes, such as "A;B;C".
        String commonAppsKey = "handleAddItem_" + tid;
        String currentTag = PreferencesUtils.getString(getContext(), commonAppsKey);
        List<AppInfo> allList = new ArrayList<>();

        String listStr = PreferencesUtils.getString(getContext(), "AppInfo_List_" + tid);
        // The full list comes from the JSON stored by showAppList for this tid.
        List<ExpandableGroupEntity> groupEntityList = JsonUtils.fromJsonToList(listStr, ExpandableGroupEntity[].class);
        for (ExpandableGroupEntity groupEntity : groupEntityList) {
            List<ChildEntity> childEntityList = groupEntity.getChildren();
            // Groups without children are skipped.
            if (childEntityList == null) continue;
            for (ChildEntity entity : childEntityList) {
                List<AppInfo> appInfoList = entity.getChildren();

                for (AppInfo info : appInfoList) {
                    // Each address is passed through resolveServerUrl and written back before the
                    // app is considered.
                    String address = AppUtils.resolveServerUrl(info.getAppAddress());
                    info.setAppAddress(address);
                    String code = info.getAppCode();
                    if (TextUtils.isEmpty(code)) continue;
                    // The code's position in the saved list becomes its sort value. Example: saved
                    // "A;B;C" and code "C" give index 2 and sort "2"; a code not in the list gives
                    // -1 and the app is left out.
                    int index = Arrays.asList(currentTag.split(";")).indexOf(code);
                    if (index != -1) {
                        info.setSort(index+"");
                        info.setIsAdd(0);
                        info.setIsCommon(1);
                        allList.add(info);
                    }
                }
            }
        }


        // Sorted so that higher sort values come first.
        Collections.sort(allList, AppFragment::compareByIndex);
        return allList;
    }

    /**
     * Parses each sort string as a double and truncates it, with empty values as -1, then returns
     * index2 - index1 for descending order. Example: sorts "0", "1", "2" end up ordered 2, 1, 0,
     * and an entry with an empty sort goes last.
     */
    public static int compareByIndex(AppInfo appInfo1, AppInfo appInfo2) {
        String t1 = appInfo1.getSort();
        String t2 = appInfo2.getSort();
        if (TextUtils.isEmpty(t1)) {
            t1 = "-1";
        }
        if (TextUtils.isEmpty(t2)) {
            t2 = "-1";
        }

        int index1 = (int)Double.parseDouble(t1);
        int index2 = (int)Double.parseDouble(t2);

        return index2 - index1;
    }
    //点击事件
    public final void handleItemClick(AppInfo info) {

        // A click record is sent for every tapped app, whatever its type, before it is opened.
        AppRecordBean recordBean = new AppRecordBean();
        recordBean.setDeviceType("ANDROID");
        recordBean.setModuleType("应用");
        recordBean.setModuleName(info.getAppName());
        recordBean.setModuleCode(info.getAppCode());
        getPresenter().saveClickRecord(recordBean);

        // empNo is re-read from preferences on every click.
        empNo = SPUtils.getInstance().getString("empNo", "");

        CLogUtil.log(logTag, "handleItemClick=" + new Gson().toJson(info));
        CLogUtil.log(logTag, "handleItemClick=" + info.getAppAddress());
        String type = info.getAppType();

        // Only "webapp" and "native" types open anything; other types stop after the click record.
        if (type.equals("webapp")) {
            String clientINFO = info.getSpoon();
            Bundle bundle = new Bundle();
            String url = info.getAppAddress().trim();
            if (url.contains("?")) {
                int n = url.indexOf("?");
                url = url.substring(0, n);
                url = url + "?";
            } else {
                url = url + "?";
            }

            Uri uri = Uri.parse(url);

            String ClientINFOstr = "";
            // Client info is added only when getSpoon is non-empty; it is encrypted by EncodeUtils
            // and then URL-encoded. If encryption throws, the value becomes null, and if only URL
            // encoding throws, the encrypted form is kept.
            if (!TextUtils.isEmpty(clientINFO)) {
                try {
                    ClientINFOstr = EncodeUtils.encrypt(clientINFO, ClientINFOstr);
                    try {
                        ClientINFOstr = URLEncoder.encode(ClientINFOstr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    ClientINFOstr = null;
                    e.printStackTrace();
                }
            }

            String currentYM = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
            // A URL containing the KEY_CURRENT_YM value is used as is; any other URL first goes
            // through resolveServerUrl. In both cases, without client info the untouched
            // appAddress, with its original query, is used instead.
            if (url.contains(currentYM)) {
                CLogUtil.log(logTag, "url1=" + url + ClientINFOstr);
                bundle.putString("url", TextUtils.isEmpty(ClientINFOstr) ? info.getAppAddress() : url + ClientINFOstr);
            } else {

                url = AppUtils.resolveServerUrl(url);
                CLogUtil.log(logTag, "url2=" + url + ClientINFOstr);
                bundle.putString("url", TextUtils.isEmpty(ClientINFOstr) ? info.getAppAddress() : url + ClientINFOstr);
            }

            // The title is passed only when isShowTitle is exactly "Y"; otherwise an empty title
            // is sent.
            if (!StringUtils.isNotEmpty(info.getIsShowTitle()) || !info.getIsShowTitle().equals("Y")) {
                bundle.putString("title", "");
            } else {
                bundle.putString("title", info.getAppName());
            }

            // The watermark extra is added only when showWatermark is exactly "Y".
            if (StringUtils.isNotEmpty(info.getShowWatermark()) && info.getShowWatermark().equals("Y")) {
                bundle.putString("addWater", info.getShowWatermark());
            }

            bundle.putString("close", "Y");

            Intent intent = new Intent(getActivity(), ZentariaWebViewActivity.class);

            // The app code "ehly" opens in the video web view with the same extras.
            if (TextUtils.equals("ehly",info.getAppCode())){
                //走video流程
                intent = new Intent(getActivity(), FoxVideoWebViewActivity.class);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (type.equals("native")) {
            launchNativeApp(info);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the face-only check started from onLoadSuccess or after a permission grant.
        if (requestCode == 201) {
            if (data == null || data.getExtras() == null) return;
            // Bundle.getDouble returns 0.0 when "compare" is missing, so a result without a score
            // counts as a failure.
            double compareScore = data.getExtras().getDouble("compare");
            CLogUtil.log(logTag, "compareScore" + compareScore);
            String oldScore = SPUtils.getInstance().getString("KEY_FACE_SCORE", "0");
            double tempOldScore = Double.parseDouble(oldScore);

            // Example: a score of 0.7 opens selectedInfo, while 0.6 shows the score-too-low toast.
            String faceResult = compareScore >= 0.65f ? "Y" : "N";
            if (faceResult.equals("Y")) {
                handleItemClick(selectedInfo);
            } else {
                ToastUtils.show(getActivity(), "分数不达标", 5);
            }
        } else if (requestCode == 202) {
            if (data == null || data.getExtras() == null) return;
            // Without a "compare" extra nothing happens, and the password popup is not shown
            // either.
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("compare")) {
                double compareScore = data.getExtras().getDouble("compare");
                String oldScore = SPUtils.getInstance().getString("KEY_FACE_SCORE", "0");
                double tempOldScore = Double.parseDouble(oldScore);

                String faceResult = compareScore >= 0.65f ? "Y" : "N";
                if (faceResult.equals("Y")) {
                    handleItemClick(selectedInfo);
                } else {
                    // A low score in the combined check falls back to the password popup, whose
                    // confirm handler can still open selectedInfo.
                    passwordWin.show(expandRecyclerView);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the flag lets the list load again once the recreated view becomes visible.
        loadDataFlag = false;
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CLogUtil.log(logTag, "requestCode=" + requestCode);
        // The handler runs once with 201 and once with 202 as the expected code; a grant restarts
        // the camera with that same code so onActivityResult takes the matching branch, and a
        // denial shows the camera-permission tip.
        permissionUtils.handleRequestResult(requestCode, grantResults, 201, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                CLogUtil.log(logTag, "isGranted=" + isGranted);
                if (isGranted) {
                    Intent intent = new Intent(getActivity(), MainCarmeraActivity.class);
                    startActivityForResult(intent, 201);
                } else {
                    CheckPermission.showCameraPermissionTip(getActivity());
                }
            }
        });

        permissionUtils.handleRequestResult(requestCode, grantResults, 202, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean isGranted) {
                CLogUtil.log(logTag, "isGranted=" + isGranted);
                if (isGranted) {
                    Intent intent = new Intent(getActivity(), MainCarmeraActivity.class);
                    startActivityForResult(intent, 202);
                } else {
                    CheckPermission.showCameraPermissionTip(getActivity());
                }
            }
        });
    }

    @Override
    public void onError(String msg) {
        super.onError(msg);
    }

    @Override
    public int getLayoutId() {
        return R.layout.expand_layout;
    }

    private void onTitleClick(View view) {
        // Uses the presenter field directly rather than getPresenter.
        presenter.checkAndUpload();
    }

    @Override
    public void setTitleVisible(boolean visible) {
        // Both toolbar buttons always change together; the right one's visibility is what the
        // adapter callbacks check for edit mode.
        if (visible) {
            groupToolbarRightView.setVisibility(View.VISIBLE);
            groupToolbarLeftView.setVisibility(View.VISIBLE);
        } else {
            groupToolbarRightView.setVisibility(View.GONE);
            groupToolbarLeftView.setVisibility(View.GONE);
        }
    }

    /**
     * visible mirrors the last setUserVisibleHint value; loadDataFlag makes onResume and
     * setUserVisibleHint load the list only once between view recreations.
     */
    public boolean visible = false;
    public boolean loadDataFlag = false;

    @Override
    public void onResume() {
        super.onResume();
        CLogUtil.log(logTag,"加载数据-应用-onResume");
        // A login state of "N" reloads the list through onLogout on every resume, besides the
        // one-time load below.
        String loginState = SPUtils.getInstance().getString("KEY_LOGIN_STATE", "");
        if (loginState.equals("N")){
            onLogout();
        }
        // Loads only when the page is visible and no load has been started yet.
        if (!loadDataFlag) {
            CLogUtil.log(logTag,"加载数据-APPList333");
            if (visible) {
                getPresenter().loadAppList();
                loadDataFlag = true;
            }
        }
    }


    @Override
    public void showAppList(List<ExpandableGroupEntity> list, boolean fromCache) {
        // Only fresh data is stored; cached data is shown as it is.
        if (!fromCache) {
            String json = JsonUtils.toJson(list);
            PreferencesUtils.putString(getContext(), "AppInfo_List_" + tid, json);
            for (ExpandableGroupEntity groupEntity : list) {
                List<ChildEntity> childEntityList = groupEntity.getChildren();

                for (ChildEntity entity : childEntityList) {
                    List<AppInfo> appInfoList = entity.getChildren();
                    for (AppInfo info : appInfoList) {
                        // Each app is also stored alone under "AppInfo_" plus its package name.
                        PreferencesUtils.putString(getContext(), "AppInfo_" + info.getPackageName(), info.toJson());
                    }
                }
            }
        }

        List<ExpandableGroupEntity> datas = new ArrayList<>();
        ExpandableGroupEntity commonGroupEntity = new ExpandableGroupEntity();
        commonGroupEntity.setText(getString(R.string.common_apps));
        commonGroupEntity.setExpand(true);

        List<ChildEntity> commonChilds = new ArrayList<>();
        ChildEntity commonChild = new ChildEntity();
        // getCommonApps reads the JSON stored just above, so storing must come first for the
        // common group to match the new list.
        commonChild.setChildren(getCommonApps());
        commonChilds.add(commonChild);
        commonGroupEntity.setChildren(commonChilds);

        // The common group is always at position 0, ahead of the loaded groups.
        datas.add(commonGroupEntity);
        datas.addAll(list);
        adapter.setGroups(datas);

    }

    private void toggleGroupExpand(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition) {
        // The cast holds because this listener is set only on this fragment's ExpandableAdapter.
        ExpandableAdapter expandableAdapter = (ExpandableAdapter) adapter;
        if (expandableAdapter.isExpand(groupPosition)) {
            expandableAdapter.collapseGroup(groupPosition);
        } else {
            expandableAdapter.expandGroup(groupPosition);
        }
    }

    private void onGroupLeftClick(View view) {
        // Cancelling discards the pending cache and redraws the common group from the saved codes
        // in non-edit mode.
        setTitleVisible(false);

        adapter.setEditMode(false);
        String key = "handleAddItem_cache" + tid;
        String value = "";
        PreferencesUtils.putString(getContext(), key, value);
        String commonAppsKey = "handleAddItem_" + tid;
        String currentTag = PreferencesUtils.getString(getContext(), commonAppsKey);
        refreshCommonApps(currentTag, false);
    }

    private void onGroupRightClick(View view) {
        // Saving sends the pending codes string to the presenter; the outcome arrives in
        // updateState.
        showWaitingDialog();
        String key = "handleAddItem_cache" + tid;
        String cacheStr = PreferencesUtils.getString(getContext(), key);
        getPresenter().notifyStatus(0, cacheStr, tid);
    }

    /**
     * Rebuilds the whole list from stored JSON, with a common group made from cacheTags; isOperate
     * true draws every item in edit state.
     */
    public final void refreshCommonApps(String cacheTags, boolean isOperate) {

        String listStr = PreferencesUtils.getString(getContext(), "AppInfo_List_" + tid);
        List<ExpandableGroupEntity> groupEntityList = JsonUtils.fromJsonToList(listStr, ExpandableGroupEntity[].class);

        List<AppInfo> allList = new ArrayList<>();

        for (ExpandableGroupEntity groupEntity : groupEntityList) {
            List<ChildEntity> childEntityList = groupEntity.getChildren();
            for (ChildEntity entity : childEntityList) {
                List<AppInfo> appInfoList = entity.getChildren();

                for (AppInfo info : appInfoList) {

                    // Every app in every group gets isAdd 1 while editing and 0 otherwise.
                    if (isOperate) {
                        info.setIsAdd(1);
                    } else {
                        info.setIsAdd(0);
                    }

                    String code = info.getAppCode();
                    if (TextUtils.isEmpty(code)) continue;
                    int index = Arrays.asList(cacheTags.split(";")).indexOf(code);
                    if (index != -1) {
                        // Matching apps are copied, so the common entry carries isCommon 1 and its
                        // sort value while the category entry keeps its own fields.
                        AppInfo newInfo = info.copy();
                        newInfo.setIsCommon(1);
                        newInfo.setSort(index + "");
                        if (isOperate) {
                            newInfo.setIsAdd(1);
                        } else {
                            newInfo.setIsAdd(0);
                        }
                        allList.add(newInfo);
                    }
                }
            }
        }

        // Same ordering as compareByIndex: higher position in cacheTags first, empty sort last.
        Collections.sort(allList, (appInfo1, appInfo2) -> {
            String t1 = appInfo1.getSort();
            String t2 = appInfo2.getSort();
            if (TextUtils.isEmpty(t1)) {
                t1 = "-1";
            }
            if (TextUtils.isEmpty(t2)) {
                t2 = "-1";
            }

            int index1 = (int)Double.parseDouble(t1);
            int index2 = (int)Double.parseDouble(t2);
            return index2 - index1;
        });

        List<ExpandableGroupEntity> datas = new ArrayList<>();
        ExpandableGroupEntity commonGroupEntity = new ExpandableGroupEntity();
        commonGroupEntity.setText(getString(R.string.common_apps));
        commonGroupEntity.setExpand(true);

        List<ChildEntity> commonChilds = new ArrayList<>();
        ChildEntity commonChild = new ChildEntity();
        commonChild.setChildren(allList);
        commonChilds.add(commonChild);
        commonGroupEntity.setChildren(commonChilds);

        datas.add(commonGroupEntity);
        // The stored groups follow the common group, as in showAppList.
        datas.addAll(groupEntityList);
        adapter.setGroups(datas);
    }

    /**
     * Flips one app's membership in the pending cache and redraws in edit mode.
     */
    public final void toggleCommonApp(AppInfo info) {
        String key = "handleAddItem_cache" + tid;
        String cacheStr = PreferencesUtils.getString(getContext(), key);
        String code = info.getAppCode();
        // Rebuilds the string without the tapped code. Example: cache "A;B;" and code "B" gives
        // "A;".
        List<String> cacheList = Arrays.asList(cacheStr.split(";"));
        Iterator<String> iter = cacheList.iterator();
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext()) {
            String item = iter.next();
            if (!item.equals(code)) {
                sb.append(item).append(";");
            }
        }

        // The code is appended again only when the tapped entry has isCommon 0, so tapping an
        // entry from the common group removes it. Example: cache "A;B;" and a code "C" with
        // isCommon 0 gives "A;B;C;".
        if (info.isCommon == 0) {
            sb.append(code)
                    .append(";");
        }
        PreferencesUtils.putString(getContext(), key, sb.toString());

        // Redraws with the new string, still in edit mode.
        refreshCommonApps(sb.toString(), true);
    }



    /**
     * 页面可见时加载应用列表
     */
    @Override
    public void setUserVisibleHint(boolean isUserVisibleHint) {
        super.setUserVisibleHint(isUserVisibleHint);
        CLogUtil.log(logTag,"加载数据-应用-setUserVisibleHint:"+isUserVisibleHint+",loadDataFlag="+loadDataFlag);
        // Recorded so onResume knows whether the page is showing.
        visible = isUserVisibleHint;
        // Loads the list the first time the page becomes visible after the view is created.
        if (!loadDataFlag) {
            CLogUtil.log(logTag,"加载数据APPList444");
            if (isUserVisibleHint) {
                getPresenter().loadAppList();
                loadDataFlag = true;
            }
        }
    }

    @Override
    public void updateState(boolean isSuccess, int index) {
        // The waiting indicator from onGroupRightClick is closed whatever the outcome.
        dismissWaitingDialog();
        if (isSuccess) {
            ToastUtils.show(getActivity(), getString(R.string.save_success), 5);

            setTitleVisible(false);
            adapter.setEditMode(false);
            String key = "handleAddItem_cache" + tid;
            String cacheStr = PreferencesUtils.getString(getContext(), key);
            String tempKey = "handleAddItem_" + tid;
            // An empty pending set is saved as "-1" so the saved string is never empty;
            // onLoadFailure turns it back into "" when editing starts.
            if (TextUtils.isEmpty(cacheStr)) cacheStr = "-1";
            PreferencesUtils.putString(getContext(), tempKey, cacheStr);
            // Redraws with the newly saved codes in non-edit mode.
            refreshCommonApps(cacheStr, false);
        } else {
            // On failure edit mode stays on, so the user can retry or cancel.
            ToastUtils.show(getActivity(), getString(R.string.save_fail), 5);
        }

    }

    @Override
    public void onLogout() {
        CLogUtil.log(logTag,"加载数据APPList222");
        // Reloads the list regardless of loadDataFlag.
        getPresenter().loadAppList();
    }
}
