/*
 * Runs the settings screen's background work: a version check against the server, cache deletion
 * on a worker thread, and APK download followed by installation. The download path goes from
 * downloadApk to startDownload. Its FileDownloader listener drives the view's progress dialog and,
 * on completion, hands the saved file to installApk through startInstall.
 */
package com.zentaria.caa.ipebg.eprotal.mine.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.baselib.utils.FileUtils;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.VersionBean;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.zentaria.http.utils.ErrorHandler;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * 设置页的Presenter
 */
public class SettingsPresenter extends ZentariaPresenter<SettingsView> {
    public static String logTag = "SettingsPresenter";

    /**
     * 检查新版本
     */
    public void checkVersion() {
        ZentariaHttpClient.getInstance().getAppRetrofitClient().getVersion(new OnAppResultListener<HttpResult<VersionBean>>() {
            @Override
            public void onSuccess(HttpResult<VersionBean> httpResult) {
                // Only a SUCCESS state with a non-empty version is acted on; anything else is
                // silently ignored.
                if (httpResult.getState().equals("SUCCESS")) {
                    if (!TextUtils.isEmpty(httpResult.getData().getVersion())) {
                        // This is plain string equality with the installed version name. 1.2.0
                        // against 1.2.0 reports latest, while any difference, even a lower server
                        // version, counts as new.
                        if (httpResult.getData().getVersion().equals(CommonUtil.getAppVersionName(AppUtils.getContext()))) {
                            //版本号相同,应用已经是最新版本
                            if (null != getView() && isViewAttached()) {
                                getView().onLatestVersion();
                            }
                        } else {
                            //检查到新版本
                            if (null != getView() && isViewAttached()) {
                                getView().showNewVersion(httpResult.getData());
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (null != getView()) {
                    getView().onError(ErrorHandler.getErrorMessage(e));
                }
            }
        });
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Returns at once; the deletion of FileUtils.cacheDir happens on the executor thread.
        ZentariaThreadExecutor.getInstance().execute(
                () -> FileUtils.deleteFiles(FileUtils.cacheDir)
        );
    }

    /**
     * 下载安装包
     *
     * @param apkUrl 安装包url
     */
    public void downloadApk(String apkUrl) {
        CLogUtil.log(logTag, "downloadApk" + apkUrl);

        //下载新版本
        startDownload(apkUrl);
    }

    /**
     * 安装新版本
     *
     * @param apkPath 安装包路径
     */
    public final void installApk(String apkPath) {
        File file = new File(apkPath);
        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the install screen is started from the application context
        // rather than from an activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, a file URI passed to another app throws FileUriExposedException, so a
        // FileProvider content URI with a read grant is used instead. The authority string must
        // match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24，使用FileProvider兼容安装apk
            Uri contentUri = FileProvider.getUriForFile(AppUtils.getContext(), "com.zentaria.caa.ipebg.eprotal.fileProvider", file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        AppUtils.getContext().startActivity(install);
    }


    /**
     * 文件下载
     *
     * @param url 文件下载地址
     */
    public final void startDownload(String url) {

        CLogUtil.log(logTag, "startDownloadApk" + url);
        if (null != getView() && isViewAttached()) {
            getView().showDownloadDialog();
        }
        // The name is whatever follows the last slash: a/b/app.apk gives app.apk. With no slash,
        // lastIndexOf returns -1 and the whole URL becomes the name.
        String apkName = url.substring(url.lastIndexOf("/") + 1);
        // The listener captures this same path and later passes it to installApk, so the two must
        // agree.
        String apkPath = Environment.getExternalStorageDirectory() + File.separator + "Download/apk" + File.separator + apkName;
        CLogUtil.log(logTag, apkName + "===startDownloadApk=check=" + apkPath);
        BaseDownloadTask downLoadTask = FileDownloader.getImpl().create(url);
        // false marks apkPath as the target file, not a directory.
        downLoadTask.setPath(apkPath, false);
        // Caps progress callbacks at 300 over the whole download, and refreshes the speed no more
        // often than every 400 ms.
        downLoadTask.setCallbackProgressTimes(300);
        downLoadTask.setMinIntervalUpdateSpeed(400);
        downLoadTask.setListener(new FileDownloadSampleListener() {
            @Override
            public void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);
                if (null != getView() && isViewAttached()) {
                    getView().hideDownloadDialog();
                }
                // The toast is shown even when no view is attached, using the presenter's context.
                ToastUtils.show(context, context.getString(R.string.download_error), 10);
            }

            @Override
            public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);
            }

            @Override
            public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                // A total of -1 is never forwarded, so the view only receives progress with a
                // known size.
                if (totalBytes != -1) {
                    if (null != getView() && isViewAttached()) {
                        getView().updateDownloadProgress(soFarBytes, totalBytes);
                    }
                }
            }

            @Override
            public void started(BaseDownloadTask task) {
                super.started(task);
            }

            @Override
            public void completed(BaseDownloadTask task) {
                super.completed(task);
                if (null != getView() && isViewAttached()) {
                    getView().hideDownloadDialog();
                }
                //最终下载成功的文件存储到了 /xxxx/Download/
                CLogUtil.log(getLogTag(), "======installlllll=====================");
                // Installation starts only if the view is still attached when the download
                // completes; otherwise the file stays at apkPath.
                if (isViewAttached() & null != getView()) {
                    startInstall(SettingsPresenter.this, apkPath);
                }

            }

            @Override
            public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.pending(task, soFarBytes, totalBytes);
            }
        });
        downLoadTask.start();
    }

    /**
     * Static entry used by the completed callback to call installApk on the outer presenter.
     */
    public static void startInstall(SettingsPresenter sp, String apkPath) {
        sp.installApk(apkPath);
    }

    public static String getLogTag() {
        return logTag;
    }
}
