/*
 * Hosts the home page in an X5WebView whose URL is a stored base address plus the load-page path
 * and the stored TID and JID parameters. Stored authorization cookies are written on an executor
 * thread, and the page is then loaded back on the UI thread. Start-up first needs storage
 * permission: when it is held, or once request 300 is granted, the presenter checks the version,
 * and its onVersionChecked callback starts auto-login on an AsyncTask. Results of launched
 * activities and permission requests are routed by request code into the page through javascript:
 * URLs or into pending file-chooser callbacks. The fragment is also the presenter's view, showing
 * download progress, update prompts and auto-login failure dialogs that clear stored preferences
 * and open the login page.
 */
package com.zentaria.caa.ipebg.eprotal.main.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.ZentariaAlertDialog;
import com.zentaria.baselib.permission.OnZentariaDialogClick;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.listener.HomeEventListener;
import com.zentaria.caa.ipebg.eprotal.listener.OnUpdateListener;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaFragment;
import com.zentaria.caa.ipebg.eprotal.view.RefreshHeaderView;
import com.zentaria.caa.ipebg.eprotal.view.pop.OnCommonViewClickListener;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPhotoWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebMainJs;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.caa.ipebg.eprotal.web.X5WebChromeClient;
import com.zentaria.caa.ipebg.eprotal.web.X5WebView;
import com.zentaria.caa.ipebg.eprotal.web.X5WebViewClient;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.VersionBean;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;

public class HomeFragmentNew extends ZentariaFragment<HomeView, HomePresenter> implements HomeView, HomeEventListener {

	public final String tag = "HomeFragmentNew";

	public final int requestCode = 12234;

	/**
	 * Bound in initView; loadToken and onLogout check it for null because they can be called
	 * before the view exists.
	 */
	public X5WebView webView;

	/**
	 * Anchor view that the photo popup is shown against after request 102 is granted.
	 */
	public View mainWebContainer;

	public ArrayList<IndexFunctionBean> indexFunctions;

	/**
	 * Home URL to be loaded next; written on the UI thread by initView and reloadHomePage, and
	 * read on the executor thread by syncCookiesAndLoad.
	 */
	public String url="";

	/**
	 * Built anew on each grant of request 102; onActivityResult needs it for codes 501 and 502,
	 * and configuration changes are forwarded to it.
	 */
	public PopPhotoWin photoPopup;

	/**
	 * Pending single-file chooser callback; each value handed to it is followed by setting the
	 * field to null, so it is answered once.
	 */
	public ValueCallback<Uri> filePathCallback;

	/**
	 * Pending multi-file chooser callback, answered and cleared the same way as the single-file
	 * one.
	 */
	public ValueCallback<Uri[]> filePathCallbacks;

	public OnUpdateListener updateListener = new OnUpdateListener() {
	};
	/**
	 * Set in initData; onRequestPermissionsResult does nothing while it is still null.
	 */
	public PermissionUtils permissionUtils;

	public RefreshLayout refreshLayout;

	/**
	 * Permission passed to CheckPermission.requestPermission when request 107 comes back granted;
	 * starts empty.
	 */
	public String permissionName = "";

	/**
	 * Null whenever no download dialog is on screen; dismissProgress restores that state.
	 */
	public ProgressDialog progressDialog;


	public static HomeFragmentNew newInstance() {
		return new HomeFragmentNew();
	}

	@Override
	public HomePresenter createPresenter() {
		return new HomePresenter();
	}


	@Override
	public int getLayoutId() {
		return R.layout.home_layout;
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		IntentFilter filter = new IntentFilter("cancelChooseFileAction");
		filter.addAction("BRODCAST_ACTION_FACE");
		filter.addAction("BRODCAST_ACTION_DEVICEINFO");
		filter.addAction("BRODCAST_ACTION_GPS_LOCATE");

		indexFunctions = new ArrayList<IndexFunctionBean>();
		//请求版本更新检测结果
		permissionUtils = PermissionUtils.getInstance();
		// getDeniedPermissions yields the storage permissions not yet held. Null or empty means
		// all are held, so the version check starts now; otherwise the request goes out as code
		// 300, and onRequestPermissionsResult resumes the check when it is granted.
		String[] storagePermission = permissionUtils.getDeniedPermissions(getActivity(), permissionUtils.storagePermissions);
		if(storagePermission == null || storagePermission.length == 0)
			getPresenter().checkVersion();
		else
			permissionUtils.requestPermissions(getActivity(), storagePermission, 300);

	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void initView(View root) {
		// The flag goes on the host activity's window, so screenshots and recording stay blocked
		// for the whole activity, not only while this fragment shows.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		TextView tv_title = root.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.GONE);
		mainWebContainer = root.findViewById(R.id.mainWebContainer);
		webView = root.findViewById(R.id.webview);
		// The stored base is joined without a separator, so it must end in '/'. If it is empty,
		// the result has no scheme and syncCookiesAndLoad loads nothing.
		String initUrl = SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "api/index/loadPage.action";
		String finalUrl = homeUrl(initUrl);
		CLogUtil.log(tag, "finalUrl=" + initUrl);
		// Page scripts reach the bridge under the name "android". The cast means this only works
		// inside MainActivity and throws ClassCastException in any other host.
		webView.addJavascriptInterface(new ZentariaWebMainJs((MainActivity) getActivity(), ""), "android");
		webView.setWebChromeClient(new X5WebChromeClient((ZentariaActivity) getActivity(), null));
		webView.setWebViewClient(new X5WebViewClient((ZentariaActivity) getActivity(), null));
		webView.setDownloadListener(new MyWebViewDownLoadListener());

		refreshLayout = (RefreshLayout) root.findViewById(R.id.refreshLayout);
		RefreshHeaderView refreshHeaderView = new RefreshHeaderView(getActivity());
		refreshHeaderView.setBackgroundColor(getActivity().getColor(R.color.color1));
		refreshLayout.setRefreshHeader(refreshHeaderView);
		ClassicsFooter classicsFooter = new ClassicsFooter(getActivity());
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// The refresh animation is closed after a fixed 2000 ms delay, however long the
				// reload takes.
				refreshLayout.finishRefresh(2000);
				webView.reload();
			}

		});
		refreshLayout.setEnableLoadMore(false);

		// The field is assigned before the task is queued, so the executor thread reads this URL.
		url = finalUrl;
		ZentariaThreadExecutor.getInstance().execute(() -> syncCookiesAndLoad());
	}

	/**
	 * 同步cookie并加载首页
	 */
	private void syncCookiesAndLoad() {
		// Only a URL containing an http or https scheme is loaded; anything else, such as one
		// built from an empty base, is dropped silently.
		if (url.contains("http://") || url.contains("https://")) {
			// The stored "Authorization" value may hold several cookies separated by ';'.
			// setCookies writes each one before the load, so the first request carries them.
			setCookies(url, SPUtils.getInstance(getActivity()).getString("Authorization", ""));
			// WebView calls must run on the UI thread, so only the load is posted back.
			getActivity().runOnUiThread(() -> loadHomeUrl());
		}
	}

	/**
	 * 加载首页URL
	 */
	private void loadHomeUrl() {
		webView.loadUrl(url);
	}

	public void handleOneDayResume() {

	}

	/**
	 * Answers a pending chooser with null so the page's file input is released after a cancel or a
	 * denial. Each branch requires the other field to be null, so a callback is answered only when
	 * it is the sole one pending; if both are set, both stay.
	 */
	public final void resetFileCallbacks() {
		if(filePathCallback != null && filePathCallbacks == null){
			filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		}
		if(filePathCallback == null && filePathCallbacks != null){
			filePathCallbacks.onReceiveValue(null);
			filePathCallbacks = null;
		}
	}

	/**
	 * 处理相机拍照或相册选择结果
	 *
	 * @param filePath 文件路径
	 * @param uri 文件uri
	 */
	private void onCameraResult(String filePath, Uri uri) {
		// A missing file is only logged, and any pending chooser callback is left unanswered.
		if (new File(filePath).exists()) {
			CLogUtil.log(tag, "====" + filePath);
			// With no chooser waiting, the path is handed to the page's getCamera function
			// instead. Otherwise the sole pending callback receives the uri, wrapped in a
			// one-element array for the multi-file form.
			if (filePathCallback == null && filePathCallbacks == null) {
				webView.loadUrl("javascript:getCamera('" + filePath + "')");
			} else {
				if (filePathCallback != null && filePathCallbacks == null) {
					filePathCallback.onReceiveValue(uri);
					filePathCallback = null;
				}
				if (filePathCallback == null && filePathCallbacks != null) {
					filePathCallbacks.onReceiveValue(new Uri[]{uri});
					filePathCallbacks = null;
				}
			}
		} else {
			CLogUtil.log(tag, "==照片拍摄或获取失败==");
		}
	}


	/**
	 * 请求相机权限
	 *
	 * @param granted 是否授权
	 */
	private void requestCameraPermission(boolean granted) {
		// On grant, the permission named by permissionName is requested through CheckPermission
		// under code 107; on denial, the denial notice is shown.
		if (granted) {
			CheckPermission.requestPermission(getActivity(), permissionName, 107);
		} else {
			CheckPermission.showPermissionDenied(getActivity());
		}
	}

	@Override
	public void onVersionChecked() {
		// Called by the presenter after every non-null version response, so auto-login starts only
		// after the version check and can overlap a visible update dialog.
		new AutoLoginTask().execute();
	}


	/**
	 * Both update handlers ignore the dialog and the button index; the presenter shows progress,
	 * downloads and then installs.
	 */
	private void onForceUpdateConfirm(String downloadAddress, DialogInterface dialog, int which) {
		presenter.downloadApk(downloadAddress);
	}

	private void onUpdateConfirm(String downloadAddress, DialogInterface dialog, int which) {
		presenter.downloadApk(downloadAddress);
	}

	public static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}


	@Override
	public void onError(String msg) {
		// Stops a running pull-to-refresh so the spinner does not stay up after a failed request.
		refreshLayout.finishRefresh();
		super.onError(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, for every request code, releases pending chooser callbacks so the
		// page is not left waiting.
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == 103) {
				String qrContent = data.getExtras().getString("qrContent");
				// The scanned text is escaped because it goes inside a single-quoted JavaScript
				// literal.
				webView.loadUrl("javascript:loadScan('" + escapeJs(qrContent) + "')");
			} else if (requestCode == 101) {
				double compare = data.getExtras().getDouble("compare");
				String result = "N";
				// 0.65f widens to about 0.6499999762, so a score of exactly 0.65 gives "Y". For
				// example, 0.7 gives "Y" and 0.6 gives "N".
				if (compare >= 0.65f) {
					result = "Y";
				}
				webView.loadUrl("javascript:loadFace('" + result + "')");
			} else if (requestCode == 501 || requestCode == 502) {
				// The popup handles codes 501 and 502 and reports a file path and uri to
				// onCameraResult; without a popup the result is ignored.
				if (photoPopup != null)
					photoPopup.handleActivityResult(requestCode, data, (s, uri) -> onCameraResult(s, uri));
			}
		}else{
			resetFileCallbacks();
		}
	}

	/**
	 * 转义字符串, 使其可安全放入JavaScript单引号字符串中
	 */
	private static String escapeJs(String value) {
		// A null value yields the text null, which reaches the page inside the quotes as the
		// string "null".
		if (value == null) return "null";
		// Backslashes are doubled first, so the backslashes added by later replacements are not
		// doubled again. For example, it's becomes it\'s, and '%' becomes \x25, which JavaScript
		// reads back as '%'.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(permissionUtils == null) return;
		// The same result is offered to three handlers, each given the request code its callback
		// belongs to: 300 for storage, 102 for the photo popup and 107 for the camera.
		permissionUtils.handleRequestResult(requestCode, grantResults, 300, new PermissionUtils.permissionCallBack() {
			@Override
			public void onResult(boolean result) {
				// A storage grant resumes the version check that initData would have run; a denial
				// leaves it unstarted and shows a tip.
				if(result)
					getPresenter().checkVersion();
				else
					CheckPermission.showStoragePermissionTip(getActivity());
			}
		});
		permissionUtils.handleRequestResult(requestCode, grantResults, 102, new PermissionUtils.permissionCallBack() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					photoPopup = new PopPhotoWin(getActivity());
					photoPopup.show(mainWebContainer, new OnCommonViewClickListener() {

					});
				}else{
					// On denial, the pending chooser is answered with null before the notice
					// appears.
					resetFileCallbacks();
					CheckPermission.showPermissionDenied(getActivity());
				}
			}
		});
		permissionUtils.handleRequestResult(requestCode, grantResults, 107, (result) -> requestCameraPermission(result));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	public class MyWebViewDownLoadListener implements DownloadListener {
		private MyWebViewDownLoadListener() {
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
		                            long contentLength) {
			// The download URL is handed to whatever app handles ACTION_VIEW for it; startActivity
			// throws ActivityNotFoundException if no app does.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}


	public void onRefreshRequested() {

	}

	public void reloadHomePage() {
		// Rebuilds the URL from the current stored base, TID and JID, so values changed since
		// initView take effect, then loads through the same cookie path.
		url = homeUrl(SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "api/index/loadPage.action");
		ZentariaThreadExecutor.getInstance().execute(() -> syncCookiesAndLoad());
	}

	/**
	 * 首页地址，带存储的TID和JID
	 */
	private static String homeUrl(String pageUrl) {
		// Example: TID "a1" and JID "b2" append "?TID=a1&JID=b2"; missing values give
		// "?TID=&JID=".
		return pageUrl + "?TID=" + SPUtils.getInstance().getString("TID", "") + "&JID=" + SPUtils.getInstance().getString("JID", "");
	}


	/**
	 * Runs presenter.autoLogin off the UI thread. Any exception thrown while starting the call is
	 * caught and dropped, and the task always returns null, so results arrive only through the
	 * presenter's view callbacks.
	 */
	public class AutoLoginTask extends AsyncTask<Void, Void, String[]> {
		private AutoLoginTask() {
		}

		@Override
		public String[] doInBackground(Void... params) {
			try {
				getPresenter().autoLogin();
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		public void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}


	public void onPageLoadFailed(int webviewId) {

	}

	@Override
	public void showProgress() {
		// Any earlier dialog is closed first, so repeated downloads do not stack dialogs.
		dismissProgress();
		progressDialog = new ProgressDialog(this.getContext());
		// Not cancelable, so the user cannot close it while the download runs; only
		// dismissProgress removes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(getString(R.string.downloading));
		progressDialog.setMessage(getString(R.string.waiting));
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	@Override
	public void updateProgress(int soFarBytes, int totalBytes) {
		// The maximum is set on every update because the total is known only once the download
		// reports it; 512 of 2048 bytes shows 25 percent.
		progressDialog.setMax(totalBytes);
		progressDialog.setProgress(soFarBytes);
	}

	@Override
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// The popup is told about the new configuration before the base class handles it.
		if (photoPopup != null) photoPopup.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void showUpdateDialog(VersionBean updateBean) {
		String downloadAddress = updateBean.getDownloadAddress();
		String content = updateBean.getContent();
		String forceUpdate = updateBean.getForceUpdate();
		// Only the exact value "Y" forces the update. That dialog has a single confirm button and
		// cannot be cancelled, while any other value, including null, gives a dialog with confirm
		// and cancel.
		if (StringUtils.isNotEmpty(forceUpdate) && forceUpdate.equals("Y")) {
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.download_update))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.confirm), (dialog, which) -> onForceUpdateConfirm(downloadAddress, dialog, which))
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.download_update))
					.setMessage(content)
					.setCancelable(false)
					.setPositiveButton("", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							presenter.downloadApk(downloadAddress);
						}
					})
					.setPositiveButton(getString(R.string.confirm), (dialog, which) -> onUpdateConfirm(downloadAddress, dialog, which))
					.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which))
					.show();
		}
	}



	public  void loadToken(String token) {
		// Does nothing before initView has bound the web view; otherwise passes the token to the
		// page's loadToken_android function.
		if (webView != null)
			webView.loadUrl("javascript:loadToken_android('" + token + "')");
	}



	/**
	 * 设置cookies
	 */
	public final void setCookies(String url, String cookies) {
		// The log masks the cookie value and shows only whether it was empty.
		CLogUtil.log(tag, "cookie=" + (TextUtils.isEmpty(cookies) ? "" : "******"));
		if (!TextUtils.isEmpty(cookies)) {
			// Each ';'-separated piece becomes its own cookie, so "a=1;b=2" leads to two setCookie
			// calls.
			String[] cookieList = cookies.split(";");
			if (cookieList != null && cookieList.length > 0) {
				for (String cookie : cookieList)
					setCookie(getActivity(), url, cookie);
			}
		}
	}

	public void setCookie( Context context,  String url,  String value) {
		// createInstance must come before CookieSyncManager.getInstance, which throws otherwise;
		// sync then flushes the written cookie.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Fixed Domain and Path=/ attributes are appended, so the cookie covers every path of that
		// domain rather than only the given url.
		cookieManager.setCookie(url, value + ";Domain=hotspot.******;Path=/");// 替换成指定域名
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void showAutoLoginError(String error) {
		if (TextUtils.isEmpty(error)) {
			// An empty message falls back to the generic auto-login failure text.
			error = getResources().getString(R.string.auto_login_fail);
		}
		ZentariaAlertDialog zentariaAlertDialog = new ZentariaAlertDialog();
		zentariaAlertDialog.show(getActivity(), "提示", error, new OnZentariaDialogClick() {
			@Override
			public void onClick(boolean confirmed, String... args) {
				if (confirmed) {
					// Confirming wipes every stored preference, including the Authorization, TID
					// and JID values the home URL uses. It then opens the login page in a new
					// task, clearing activities above it; cancelling changes nothing.
					SPUtils.clear();
					Intent intent = new Intent(getActivity(), ZentariaWebViewActivity.class);
					Bundle extras = new Bundle();
					extras.putString("title", getString(R.string.login));
					extras.putString("url", AppUtils.getBaseUrl() + "appPage/login/login.html");
					intent.putExtras(extras);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void showAutoLoginFailed() {
		ZentariaAlertDialog zentariaAlertDialog = new ZentariaAlertDialog();
		zentariaAlertDialog.show(getActivity(), "提示", getString(R.string.auto_login_fail), new OnZentariaDialogClick() {
			@Override
			public void onClick(boolean confirmed, String... args) {
				if (confirmed) {
					SPUtils.getInstance();
					SPUtils.clear();
					Intent intent = new Intent(getActivity(), ZentariaWebViewActivity.class);
					Bundle extras = new Bundle();
					extras.putString("title", getString(R.string.login));
					extras.putString("url", AppUtils.getBaseUrl() + "appPage/login/login.html");
					intent.putExtras(extras);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onLogout() {
		if (webView != null) {
			// Uses the application base URL rather than the stored base, and loads it directly
			// without rewriting cookies.
			String indexUrl = AppUtils.getBaseUrl() + "api/index/loadPage.action";
			String finalUrl = homeUrl(indexUrl);
			webView.loadUrl(finalUrl);
		}
	}

}
