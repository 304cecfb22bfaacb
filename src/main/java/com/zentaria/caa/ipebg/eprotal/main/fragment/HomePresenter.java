/*
 * Drives the home screen's network work and reports back through HomeView: a version check against
 * the installed version name, an auto-login with the stored JID, and an APK download with
 * FileDownloader that installs the file when complete. The fragment triggers checkVersion, whose
 * success path calls onVersionChecked, after which the view runs autoLogin. An update confirm
 * calls downloadApk, which shows progress, updates it from download callbacks and hands the saved
 * file to installApk. Callbacks check that a view is still attached before touching it, because
 * responses can arrive after the fragment is gone.
 */
package com.zentaria.caa.ipebg.eprotal.main.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.VersionBean;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.zentaria.http.utils.ErrorHandler;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class HomePresenter extends ZentariaPresenter<HomeView> {

	public String tag = HomePresenter.class.getSimpleName();

	/**
	 * 自动登录接口
	 */
	public void autoLogin() {
		// Without a stored JID, no request is sent and the view hears nothing.
		String jid = SPUtils.getInstance().getString("JID", "");
		if(StringUtils.isEmpty(jid))
			return;
		ZentariaHttpClient.getInstance().getApi().autoLogin(jid, new OnAppResultListener<HttpResult>() {
			@Override
			public void onSuccess(HttpResult bean) {
				if(bean != null){
					CLogUtil.log(tag, "autoLogin=" + new Gson().toJson(bean));
					if(bean.getState() != null){
						// The state is compared case-insensitively. Only a non-success state with
						// a non-empty message reaches the view; a null state or an empty message
						// is ignored.
						if(!"SUCCESS".equalsIgnoreCase(bean.getState())){
							if(!TextUtils.isEmpty(bean.getMsg())){
								String msg = bean.getMsg();
								if (HomePresenter.this.isViewAttached() && HomePresenter.this.getView() != null) {
									HomePresenter.this.getView().showAutoLoginError(msg);
								}
							}
						}
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				// A transport failure shows the fixed auto-login failure dialog instead.
				if (HomePresenter.this.isViewAttached() && HomePresenter.this.getView() != null) {
					HomePresenter.this.getView().showAutoLoginFailed();
				}
			}
		});
	}

	public void downloadApk(String url) {
		CLogUtil.log(tag, "downloadApk" + url);
		startDownload(url);
	}

	public final void installApk(final String apkFilePath) {
		File file = new File(apkFilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 由于没有在Activity环境下启动Activity,需设置上面的标签
		Uri apkUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 7.0以上要使用FileProvider
			// The authority must match the provider declared for the app, and the file must lie
			// under one of its configured paths, or getUriForFile throws IllegalArgumentException.
			apkUri = FileProvider.getUriForFile(AppUtils.getContext(), "com.zentaria.caa.ipebg.eprotal.fileProvider", file);
			// Lets the installer read the content uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		AppUtils.getContext().startActivity(intent);
	}

	public final void startDownload(final String url) {
		CLogUtil.log(tag, "startDownloadApk" + url);
		if (getView() != null && isViewAttached()) {
			getView().showProgress();
		}
		// The name is the text after the last '/', so ".../app.apk" gives "app.apk". With no '/',
		// lastIndexOf returns -1 and the whole string is used; any query string stays in the name.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String separator = File.separator; // 路径分隔符
		final String savePath = String.valueOf(Environment.getExternalStorageDirectory()) + separator + "Download" + "/apk" + separator + fileName;
		CLogUtil.log(tag, fileName + "===startDownloadApk=check=" + savePath);
		// Passing false marks savePath as a file path, not a directory. Progress callbacks are
		// capped at 300, and speed is measured at intervals of at least 400 ms.
		FileDownloader.getImpl()
				.create(url)
				.setPath(savePath, false)
				.setCallbackProgressTimes(300)
				.setMinIntervalUpdateSpeed(400)
				.setListener(new FileDownloadSampleListener() {
					@Override
					public void started(BaseDownloadTask task) {
						super.started(task);
					}

					@Override
					public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
						super.connected(task, etag, isContinue, soFarBytes, totalBytes);

					}

					@Override
					public void completed(BaseDownloadTask task) {
						super.completed(task);
						if (getView() != null && isViewAttached()) {
							getView().dismissProgress();
						}
						CLogUtil.log(tag, "======installlllll=====================");
						// Install runs only while a view is attached, so a download that finishes
						// after the fragment is gone is saved but not opened.
						if (HomePresenter.this.isViewAttached() & HomePresenter.this.getView() != null) {
							installApk(savePath);
						}
					}


					@Override
					public void error(BaseDownloadTask task, Throwable e) {
						super.error(task, e);
						if (getView() != null && isViewAttached()) {
							getView().dismissProgress();
						}
						ToastUtils.show(context, context.getString(R.string.download_error), 10);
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
					public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						super.progress(task, soFarBytes, totalBytes);
						// A total of -1 is skipped, so the dialog's maximum is never set to it.
						if (totalBytes != -1) {
							if (getView() != null && isViewAttached()) {
								getView().updateProgress(soFarBytes, totalBytes);
							}
						}
					}
				}).start();

	}

	/**
	 * APP版本更新监测
	 */
	public void checkVersion() {

		ZentariaHttpClient.getInstance().getApi().getVersion(new OnAppResultListener<HttpResult<VersionBean>>() {
			@Override
			public void onSuccess(HttpResult<VersionBean> bean) {
				// A null response returns before onVersionChecked, so auto-login does not run.
				if (bean == null) {
					return;
				}
				CLogUtil.log(tag, "getVersionCheck: " + new Gson().toJson(bean));
				// Unlike autoLogin, this needs the exact state "SUCCESS". Any difference from the
				// installed version name, older or newer, prompts an update; for example, server
				// "2.1" against installed "2.0".
				if ("SUCCESS".equals(bean.getState()) && bean.getData() != null) {//请求成功
					if (!TextUtils.isEmpty(bean.getData().getVersion())) {
						if (HomePresenter.this.isViewAttached() && HomePresenter.this.getView() != null) {
							if(!bean.getData().getVersion().equals(CommonUtil.getVersionName(AppUtils.getContext())))
								if (HomePresenter.this.getView() != null && HomePresenter.this.isViewAttached()) {
									HomePresenter.this.getView().showUpdateDialog(bean.getData());
								}
						}
					}
				}
				// Reached for every non-null response, even one with a failed state, so auto-login
				// still follows.
				if (HomePresenter.this.getView() != null && HomePresenter.this.isViewAttached()) {
					HomePresenter.this.getView().onVersionChecked();
				}
			}
			@Override
			public void onError(Throwable e) {
				// A transport error reports the message but skips onVersionChecked, so auto-login
				// does not run after it.
				if(getView()!=null){
					String error = ErrorHandler.getErrorMessage(e);
					getView().onError("獲取apk版本:" + error);
				}
			}
		});
	}

}
