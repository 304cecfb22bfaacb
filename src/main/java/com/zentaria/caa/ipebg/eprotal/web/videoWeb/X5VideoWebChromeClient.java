/*
 * Extends the plain web chrome handling with HTML5 fullscreen video for a FoxVideoWebViewActivity.
 * onShowCustomView and onHideCustomView share the activity's customView, customViewCallback,
 * fullViewContainer and webView fields: show stores the player view and callback and switches to
 * landscape fullscreen, and hide reverses each step and clears customView. Confirm dialogs,
 * progress display, console logging and upload routing behave as in the non-video client. For any
 * other activity type, fullscreen and file choosing do nothing beyond the default handling.
 */
package com.zentaria.caa.ipebg.eprotal.web.videoWeb;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.permission.OnZentariaDialogClick;
import com.zentaria.baselib.permission.ZentariaAlertDialog;
import com.zentaria.caa.ipebg.eprotal.R;
import com.hannesdorfmann.mosby.mvp.MvpActivity;

public class X5VideoWebChromeClient extends WebChromeClient {
	public MvpActivity activity;
	public ProgressBar progressBar;
	
	public X5VideoWebChromeClient(MvpActivity activity,ProgressBar progressBar){
		this.activity = activity;
		this.progressBar = progressBar;
	}
	
	@Override
	public void onCloseWindow(WebView webView) {
		activity.finish();
		super.onCloseWindow(webView);
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
		CLogUtil.log("ConsoleMessage",lineNumber+ "======onConsoleMessage==="+ message);
		
		
	}
	
	@Override
	public void onHideCustomView() {
		// Fullscreen state lives only on FoxVideoWebViewActivity, so other activities get nothing
		// here.
		if(activity instanceof FoxVideoWebViewActivity){
			FoxVideoWebViewActivity activity = (FoxVideoWebViewActivity)this.activity;
			// A null customView means no fullscreen is active, so a repeated hide is a no-op.
			if (activity.customView == null) {
				return;
			}
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);     //切回竖屏
			activity.customView.setVisibility(View.GONE);
			activity.fullViewContainer.removeView(activity.customView);    //移除全屏视图
			// Clearing customView lets the next onShowCustomView accept a new view.
			activity.customView = null;
			activity.fullViewContainer.setVisibility(View.GONE);
			// The callback stored by onShowCustomView is told the view is gone only after it has
			// been removed from the container.
			activity.customViewCallback.onCustomViewHidden();
			activity.webView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * 替换confirm显示
	 */
	@Override
	public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
		ZentariaAlertDialog alertDialog = new ZentariaAlertDialog();
		alertDialog.show(activity, activity.getString(R.string.tip), message, new OnZentariaDialogClick() {
			@Override
			public void onClick(boolean isPositive, String... editText) {
				if (isPositive) {
					jsResult.confirm();
				} else {
					jsResult.cancel();
				}
			}
		});
		return true;
	}
	
	@Override
	public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
		return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
	}
	
	
	/**
	 * 拦截web进度变化
	 */
	@Override
	public void onProgressChanged(WebView webView, int newProgress) {
		// A null bar returns before the super call, exactly as in the non-video client.
		if(this.progressBar==null) {
			return;
		}
		//进度变化
		this.progressBar.setProgress(newProgress);
		//100%显示进度条消失
		if (newProgress == 100) {
			this.progressBar.setVisibility(View.GONE);
		} else {
			this.progressBar.setVisibility(View.VISIBLE);
		}
		super.onProgressChanged(webView, newProgress);
	}
	
	/**
	 * 获取title和图标
	 */
	@Override
	public void onReceivedIcon(WebView webView, Bitmap bitmap) {
		super.onReceivedIcon(webView, bitmap);
	}
	
	/**
	 * 获取title和图标
	 */
	@Override
	public void onReceivedTitle(WebView webView, String title) {
		super.onReceivedTitle(webView, title);
	}
	
	/**
	 * 打开全屏播放
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
		super.onShowCustomView(view, customViewCallback);
		// The window flag, landscape orientation and hidden webView are applied before the
		// duplicate check below, so they still apply when a second view is rejected.
		if(activity instanceof FoxVideoWebViewActivity){
			FoxVideoWebViewActivity activity = (FoxVideoWebViewActivity)this.activity;
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);          //更改屏幕标志
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);        //转为横屏
			activity.webView.setVisibility(View.GONE);
			// A view already on screen wins: the newly offered view is refused by calling its own
			// callback at once.
			if (activity.customView != null) {
				customViewCallback.onCustomViewHidden();
				return;
			}
			// The view and its callback are stored on the activity so onHideCustomView can remove
			// and notify them later.
			activity.customView = view;
			activity.fullViewContainer.addView(view);
			activity.customViewCallback = customViewCallback;
			activity.fullViewContainer.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * 在文件上传时被调用
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// The array callback goes to the activity's openFileChooser, and true is returned even
		// when no FoxVideoWebViewActivity handles it.
		if(activity instanceof FoxVideoWebViewActivity){
			((FoxVideoWebViewActivity)activity).openFileChooser(filePathCallback,fileChooserParams);
		}
		return true;
		
		
	}
	
	/**
	 * Like the two-arg form below, this feeds "" and then "filesystem" into the three-arg
	 * overload.
	 */
	public void openFileChooser(ValueCallback<Uri> valueCallback) {
		openFileChooser(valueCallback, "");
	}
	
	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
		openFileChooser(valueCallback, "", "filesystem");
	}
	
	/**
	 * 拦截整个web控制台输出信息
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		CLogUtil.log("ConsoleMessage","======ConsoleMessage===="+ consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}
	
	/**
	 * acceptType and capture are not used; only valueCallback reaches openPhotoChooser.
	 */
	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
		if(activity instanceof FoxVideoWebViewActivity){
			((FoxVideoWebViewActivity)activity).openPhotoChooser(valueCallback);
		}
		
	}
}
