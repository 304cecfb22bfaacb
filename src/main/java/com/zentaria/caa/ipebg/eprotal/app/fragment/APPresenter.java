/*
 * Runs the app-catalogue screen for an AppView. loadAppList shows a cached list, fetches a fresh
 * one by TID, and turns the nested JSON into groups of AppInfo rows through parseExpandableGroups
 * and parseAppInfos. For one entry, launchApp starts another app's component with account extras.
 * installOrDownload reuses an APK under external Download/apk that passes the MD5 check, or hands
 * off to downloadApk and then installApk. Click records and the hidden file upload use the shared
 * SPUtils store, and view calls inside network and download callbacks check isViewAttached and
 * getView first.
 */
package com.zentaria.caa.ipebg.eprotal.app.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.bean.AppInfo;
import com.zentaria.baselib.utils.MD5Utils;
import com.zentaria.baselib.utils.PreferencesUtils;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.AppRecordBean;
import com.zentaria.http.bean.ChildEntity;
import com.zentaria.http.bean.ExpandableGroupEntity;
import com.zentaria.http.bean.UserAccountBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.zentaria.http.utils.ErrorHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPresenter extends ZentariaPresenter<AppView> {

    /**
     * Tag passed to CLogUtil for this presenter's log lines.
     */
    public String logTag = "APPresenter";
    /**
     * Number of fast taps in a row, counted by checkAndUpload; any tap that TimeUtil does not
     * report as fast resets it to zero.
     */
    public int fastClickCount = 0;

    /**
     * The file name is the text after the last slash, so "a/b/tool.apk" gives "tool.apk". With no
     * slash, lastIndexOf returns -1, +1 gives index 0, and the whole address is used as the name.
     */
    public void installOrDownload(AppInfo appInfo) {
        String appAddress = appInfo.getAppAddress();
        String fileName = appAddress.substring(appAddress.lastIndexOf("/") + 1);
        // This path must match the one built in downloadApk, because a finished download is found
        // here on the next call.
        String saveFile = Environment.getExternalStorageDirectory() + File.separator + "Download/apk" + File.separator + fileName;
        File saveFilePath = new File(saveFile);
        // A copy that fails the hash check is deleted, so the exists check below falls through to
        // a fresh download. When the server sent no MD5, matchesMd5 accepts any existing file.
        if (saveFilePath.exists() && !matchesMd5(saveFilePath.getAbsolutePath(), appInfo.getMd5())) {
            saveFilePath.delete();
        }
        if (saveFilePath.exists()) {
            try {
                installApk(saveFilePath.getAbsolutePath(), appInfo.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
                // Install failures are only logged; the view is not told.
                CLogUtil.log("downloadApk", "path=" + saveFilePath.getAbsolutePath() + "error:" + e.getMessage());
            }
        } else {
            downloadApk(appInfo);
        }
    }

    /**
     * Shows cached data first, then replaces it with the server result. The cache key is
     * "AppInfo_List_" plus the stored TID, so each TID has its own list. This method only reads
     * that cache and never writes it.
     */
    public void loadAppList() {
        CLogUtil.log(logTag, "加载数据APPList");
        getView().showRefreshing();
        //加载APPList
        String tid = SPUtils.getInstance().getString("TID", "");
        String appListStr = PreferencesUtils.getString(context, "AppInfo_List_" + tid);
        if (!TextUtils.isEmpty(appListStr)) {
            if (getView() != null && isViewAttached()) {
                List<ExpandableGroupEntity> dataAppList = JsonUtils.toList(appListStr, ExpandableGroupEntity[].class);
                // isCached is true for this early list from preferences; the fresh list below is
                // passed with false.
                getView().showAppList(dataAppList, true);
            }
        }
        CLogUtil.log(logTag, "TID=" + tid);
        ZentariaHttpClient.getInstance().getAppApi().getApps(tid, new OnAppResultListener<Object>() {

            @Override
            public void onSuccess(Object data) {
                try {
                    CLogUtil.log(logTag, "getAppsActionQiantao" + new Gson().toJson(data));

                    if (isViewAttached() && getView() != null) {
                        String appInfoJson = new GsonBuilder()
                                .disableHtmlEscaping().create()
                                .toJson(data);
                        CLogUtil.log(logTag, "appInfoJson" + appInfoJson);
                        // A missing key anywhere in the nested response throws here and goes to
                        // the catch, which reports an error message instead of a list.
                        List<ExpandableGroupEntity> dataAppList = parseExpandableGroups(appInfoJson);
                        getView().showAppList(dataAppList, false);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isViewAttached() && getView() != null) {
                        getView().onError(ErrorHandler.getErrorMessage(e));
                    }
                }
                // Runs after both a successful parse and a parse failure, so the success path
                // always stops the refresh indicator.
                if (isViewAttached() && getView() != null) {
                    getView().hideRefreshing();
                }
            }

            @Override
            public void onError(Throwable t) {
                if (isViewAttached() && getView() != null) {
                    String error = ErrorHandler.getErrorMessage(t);
                    getView().onError(error);
                    getView().hideRefreshing();
                }
            }
        });
    }

    /**
     * Returns "" for an absent key, while a key that is present still goes through getString.
     */
    private String optString(JSONObject jsonObject, String key) throws JSONException {
        String value = "";
        if (jsonObject.has(key)) {
            value = jsonObject.getString(key);
        }
        return value;
    }

    /**
     * Builds one AppInfo per array element, and any field absent from the object becomes "". The
     * package name is read from the "peckage" key.
     */
    private List<AppInfo> parseAppInfos(JSONArray appListArray) throws Exception {
        List<AppInfo> appList = new ArrayList<>();
        AppInfo info = null;
        for (int i = 0; i < appListArray.length(); i++) {
            JSONObject appObj = appListArray.getJSONObject(i);
            info = new AppInfo();
            info.setAppCode(optString(appObj, "appCode"));
            // The raw address is passed through AppUtils.resolveAddress before it is stored.
            // installOrDownload and downloadApk use this resolved value.
            String address = AppUtils.resolveAddress(optString(appObj, "appAddress"));
            info.setAppAddress(address);
            CLogUtil.log(logTag, "appAddress=" + address);
            info.setAppType(optString(appObj, "appType"));
            info.setMd5(optString(appObj, "md5"));
            info.setSpoon(optString(appObj, "spoon"));
            info.setEntry(optString(appObj, "entry"));
            info.setPackageName(optString(appObj, "peckage"));
            info.setAppCode(optString(appObj, "appCode"));
            info.setDevice(optString(appObj, "device"));
            info.setAppName(optString(appObj, "appName"));
            info.setIcon(optString(appObj, "icon"));
            info.setShowWatermark(optString(appObj, "showWatermark"));
            info.setPasswordValid(optString(appObj, "passwordValid"));
            info.setDeviceNo(optString(appObj, "deviceNo"));
            CLogUtil.log(logTag, "deviceNo=" + optString(appObj, "deviceNo"));
            info.setMatchExpress(optString(appObj, "matchExpress"));
            // The first non-empty matchExpress seen fills KEY_FACE_SCORE only while that
            // preference is empty; later apps never overwrite it.
            if (StringUtils.isNotEmpty(info.getMatchExpress())) {
                String score = SPUtils.getInstance().getString("KEY_FACE_SCORE", "");
                if (StringUtils.isEmpty(score))
                    SPUtils.getInstance().putString("KEY_FACE_SCORE", info.getMatchExpress());
            }
            info.setValidType(optString(appObj, "validType"));
            info.setIsShowTitle(optString(appObj, "isShowTitle"));
            appList.add(info);
        }
        return appList;
    }

    /**
     * Employee number from preferences, upper-cased; "" when unset.
     */
    private String getEmpNo() {
        return SPUtils.getInstance().getString("empNo", "").toUpperCase();
    }

    /**
     * An empty or null expected hash skips verification and counts as a match. Otherwise the
     * comparison ignores case and surrounding spaces, so " ABC12 " matches "abc12".
     */
    private boolean matchesMd5(String path, String expectedMd5) {
        if (TextUtils.isEmpty(expectedMd5)) {
            return true;
        }
        String actualMd5 = String.valueOf(MD5Utils.getFileMd5(path));
        return expectedMd5.trim().equalsIgnoreCase(actualMd5.trim());
    }

    /**
     * Starts the target app by explicit component with account extras. The token is the password
     * of the stored account, or "" when no account is stored. Parsing failures and
     * ActivityNotFoundException from startActivity propagate to the caller.
     */
    public void launchApp(AppInfo appInfo) throws Exception {
        Bundle bundle = new Bundle();
        SPUtils sputils = SPUtils.getInstance();
        String accountJson = sputils.getString("KEY_USERACCOUNT_INFO", "");
        String token = "";
        if (StringUtils.isNotEmpty(accountJson)) {
            UserAccountBean account = JsonUtils.fromJson(accountJson, UserAccountBean.class);
            token = account.getPassword();
        }
        // This one package gets its own extras and a fixed entry Activity that replaces the entry
        // from the server.
        if (("com.zentaria.ipebg.gpsclock").equals(appInfo.getPackageName())) {
            //时间戳
            String empNo = getEmpNo();
            String timeStamp = null;
            try {
                // The formatted text ends with a zone offset, but sdf1 parses only up to the
                // milliseconds and ignores the rest, so the same local time comes back. That time
                // is then rewritten as a 17-digit yyyyMMddHHmmssSSS string. On ParseException
                // timeStamp stays null, and the key ends in "null".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                String date = sdf.format(Calendar.getInstance().getTime());
                Date endTime = sdf1.parse(date);
                timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            bundle.putString("key", "iPortalIpeg" + timeStamp);
            bundle.putString("userName", empNo);
            bundle.putString("pwd", token);
            bundle.putString("channel", "eprotal");
            // This changes the caller's AppInfo, so that object keeps this entry after the call.
            appInfo.setEntry("com.zentaria.ipebg.gpsclock.mvp.activity.SplashActivity");
        } else {
            bundle.putString("userNO", getEmpNo());
            if (!TextUtils.isEmpty(token)) {
                bundle.putString("userToken", token);
            } else {
                bundle.putString("userToken", token);
            }
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(appInfo.getPackageName(), appInfo.getEntry()));
        intent.putExtras(bundle);
        // NEW_TASK lets startActivity run from a context that is not an Activity, and puts the
        // target in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void installApk(String apkPath, String packageName) {
        // 执行安装apk动作
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri contentUri = FileProvider.getUriForFile(AppUtils.getContext(),
                    "com.zentaria.caa.ipebg.eprotal.fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        }
        AppUtils.getContext().startActivity(intent);
    }

    /**
     * Collects the name of every installed package and checks membership; flags 0 asks for no
     * extra details. A null list counts as not installed.
     */
    public boolean isPackageInstalled(String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> packageInfos = packageManager
                .getInstalledPackages(0);
        final List<String> appsPackages = new ArrayList<>();
        if (packageInfos != null)
        for (int i = 0; i < packageInfos.size(); i++)
            appsPackages.add(packageInfos.get(i).packageName);
        return appsPackages.contains(packageName);
    }

    /**
     * Expects {"data":[{"text","children":[{"text","appList","children":[{"appList"}]}]}]}. Each
     * data entry becomes a group, and only the first group is expanded. getJSONArray and getString
     * throw on any missing key, so one malformed node fails the whole parse.
     */
    private List<ExpandableGroupEntity> parseExpandableGroups(String strJson) throws Exception {
        JSONObject jObject;
        List<ExpandableGroupEntity> dataLists = new ArrayList<>();
        jObject = new JSONObject(strJson);
        JSONArray dataArray = jObject.getJSONArray("data");

        int mSize = dataArray.length();
        for (int j = 0; j < mSize; j++) {

            ExpandableGroupEntity groupEntity = new ExpandableGroupEntity();

            JSONObject dataMenuByDevice = dataArray.getJSONObject(j);
            groupEntity.setText(dataMenuByDevice.getString("text"));

            if (j == 0) {
                groupEntity.setExpand(true);
            } else {
                groupEntity.setExpand(false);
            }

            JSONArray children = dataMenuByDevice.getJSONArray("children");

            List<ChildEntity> childEntities = new ArrayList<>();
            for (int k = 0; k < children.length(); k++) {

                JSONObject childrenObj = children.getJSONObject(k);

                ChildEntity childEntity = new ChildEntity();
                //No title
                JSONArray appList = childrenObj.getJSONArray("appList");
                List<AppInfo> apps = parseAppInfos(appList);
                // A child's own appList becomes one untitled row only when it is non-empty.
                if (apps.size() > 0) {
                    childEntity.setChildren(apps);
                    childEntities.add(childEntity);
                }
                //has title
                JSONArray children2 = childrenObj.getJSONArray("children");
                // A child with no nested sections stops here, so its "text" is never read.
                if (children2.length() == 0)
                    continue;

                String title = childrenObj.getString("text");

                for (int i = 0; i < children2.length(); i++) {
                    childEntity = new ChildEntity();
                    List<AppInfo> titledApps = new ArrayList<>();
                    // Only the first nested section gets a synthetic TITLE_TYPE entry that carries
                    // the parent's text. For example, nested sections of 3 and 1 apps yield rows
                    // of 4 (title plus 3) and 1.
                    if (i == 0) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setAppName(title);
                        appInfo.setAppType("TITLE_TYPE");
                        titledApps.add(appInfo);
                    }
                    JSONArray appList2 = children2.getJSONObject(i).getJSONArray("appList");
                    titledApps.addAll(parseAppInfos(appList2));
                    childEntity.setChildren(titledApps);
                    childEntities.add(childEntity);
                }
            }
            groupEntity.setChildren(childEntities);
            dataLists.add(groupEntity);
        }
        return dataLists;
    }

    /**
     * 上传文件，成功后删除本地文件
     */
    private void uploadApkFile() {
        // The account is the stored user name in lower case; the file path comes from
        // getLogRecord.
        String account = SPUtils.getInstance().getString("KEY_USER_NAME", "").toLowerCase();
        String apkPath = getLogRecord();
        ZentariaHttpClient.getInstance().getUploadApi().uploadFile(account, "YOUR_UPLOAD_KEY", apkPath,
                new OnAppResultListener<Object>() {

                    @Override
                    public void onSuccess(Object data) {
                        try {
                            // The local file is removed only after the server accepts it. onError
                            // does nothing, so the file stays and the next trigger sends it again.
                            File file = new File(apkPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            ToastUtils.show(AppUtils.getContext(), "上傳成功!", 5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
    }

    /**
     * The upload fires on exactly the fifth fast tap in a row. Later fast taps keep raising the
     * count past 5 without repeating the upload, until a slow tap resets it to zero.
     */
    public void checkAndUpload() {
        boolean isFastClick = TimeUtil.isFastClick();
        if (isFastClick) {
            fastClickCount++;
            if (fastClickCount == 5) {
                uploadApkFile();
            }
        } else {
            fastClickCount = 0;
        }
    }

    /**
     * Marks success for status, passed as the position; data and tid are not used.
     */
    public void notifyStatus(int status, String data, String tid) {
        if (isViewAttached() & getView() != null) {
            getView().updateState(true, status);
        }
    }


    /**
     * 记录App应用点击率
     */
    public void saveClickRecord(AppRecordBean appClickRate) {
        // Stamps the record with the stored user type ("" when there is no account or no type) and
        // the current epoch milliseconds as text. It then appends the record to the JSON list
        // under APP_RECORD_INFOS and sends the whole list.
        try {
            Gson gson = new Gson();
            CLogUtil.log(logTag, "saveClickRate=" + gson.toJson(appClickRate));
            //userType
            String userType = "";
            String userAccountInfo = SPUtils.getInstance(AppUtils.getContext()).getString("KEY_USERACCOUNT_INFO","");

            if (StringUtils.isNotEmpty(userAccountInfo)) {
                UserAccountBean user = gson.fromJson(userAccountInfo, new TypeToken<UserAccountBean>() {
                }.getType());
                if (user != null && StringUtils.isNotEmpty(user.getUserType())) {
                    userType = user.getUserType();
                }
            }
            appClickRate.setUserType(userType);
            //currentTime
            long currentTime = System.currentTimeMillis();
            appClickRate.setCurrentTime("" + currentTime);
            String userRecordsJson = SPUtils.getInstance().getString("APP_RECORD_INFOS", "");
            ArrayList<AppRecordBean> saveList = null;
            if (StringUtils.isNotEmpty(userRecordsJson)) {
                saveList = gson.fromJson(userRecordsJson, new TypeToken<ArrayList<AppRecordBean>>() {
                }.getType());
                if (saveList != null) {
                    saveList.add(appClickRate);
                }
            } else {
                saveList = new ArrayList<>();
                saveList.add(appClickRate);
            }
            SPUtils.getInstance().putString("APP_RECORD_INFOS", gson.toJson(saveList));
            CLogUtil.log(logTag, "saveClickRate=" + gson.toJson(saveList));
            // The saved records go to the server; once it has them they are dropped.
            ZentariaHttpClient.getInstance().getAppApi().getApplications(saveList, new OnAppResultListener<HttpResult<String>>() {
                @Override
                public void onSuccess(HttpResult<String> result) {
                    // Any other state, or a network error, leaves the list stored, so the next
                    // click sends the old records again together with the new one.
                    if (result != null && "SUCCESS".equals(result.getState())) {
                        SPUtils.getInstance().remove("APP_RECORD_INFOS");
                    }
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 下载apk，完成后安装
    private void downloadApk(AppInfo appInfo) {
        if (getView() != null && isViewAttached()) {
            getView().showLoading();
        }
        String appAddress = appInfo.getAppAddress();
        String fileName = appAddress.substring(appAddress.lastIndexOf("/") + 1);
        CLogUtil.log("fileMd5", appInfo.getAppAddress() + "=====downloadUrl====" + appInfo.getMd5());
        // Same location that installOrDownload checks for a reusable copy.
        String apkPath = Environment.getExternalStorageDirectory() + File.separator + "Download/apk" + File.separator + fileName;
        CLogUtil.log("fileMd5", fileName + "===startDownloadApk=check=" + apkPath);
        // The false argument means apkPath is the file itself, not a directory. Progress callbacks
        // are capped at 300 per download, and speed is recalculated at most every 400 ms.
        FileDownloader.getImpl().create(appInfo.getAppAddress())
                .setPath(apkPath, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    public void started(BaseDownloadTask task) {
                        super.started(task);
                    }

                    @Override
                    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.pending(task, soFarBytes, totalBytes);
                    }

                    @Override
                    public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.paused(task, soFarBytes, totalBytes);
                    }

                    @Override
                    public void completed(BaseDownloadTask task) {
                        super.completed(task);
                        if (getView() != null && isViewAttached()) {
                            getView().hideLoading();
                        }
                        CLogUtil.log("fileMd5", MD5Utils.getFileMd5(apkPath) + "==BaseDownloadTask====appInfo.getMd5()=====" + appInfo.getMd5());
                        // A bad hash deletes the file so that installOrDownload will not reuse it,
                        // and shows the same error as a failed transfer.
                        if (!matchesMd5(apkPath, appInfo.getMd5())) {
                            File apkFile = new File(apkPath);
                            if (apkFile.exists()) {
                                apkFile.delete();
                            }
                            ToastUtils.show(context, context.getString(R.string.download_error), 10);
                            return;
                        }
                        installApk(apkPath, appInfo.getPackageName());
                    }

                    @Override
                    public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                    }

                    @Override
                    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);
                        // FileDownloader reports -1 when the total length is unknown, and then no
                        // progress is shown.
                        if (totalBytes != -1) {
                            if (getView() != null && isViewAttached()) {
                                getView().updateProgress(soFarBytes, totalBytes);
                            }
                        }
                    }

                    @Override
                    public void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        // A failed download only hides the loading view and shows an error;
                        // nothing retries it.
                        if (getView() != null && isViewAttached()) {
                            getView().hideLoading();
                        }
                        ToastUtils.show(context, context.getString(R.string.download_error), 10);
                    }
                }).start();
    }
}
