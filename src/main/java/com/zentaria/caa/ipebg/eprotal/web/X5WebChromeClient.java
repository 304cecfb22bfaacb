/*
 * Bridges WebView browser-chrome events to the hosting MvpActivity: closing the window finishes
 * the activity, JavaScript confirm() dialogs become native alert dialogs, and load progress drives
 * an optional ProgressBar. File uploads are forwarded to the activity only when it is a
 * ZentariaWebViewActivity, which receives the WebView's callback and must answer it. Console
 * output is only logged before the default handling runs.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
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

public class X5WebChromeClient extends WebChromeClient {
	public MvpActivity activity;
	public ProgressBar progressBar;
	
	/**
	 * progressBar may be null; onProgressChanged checks for that before touching it.
	 */
	public X5WebChromeClient(MvpActivity activity,ProgressBar progressBar){
		this.activity =activity;
		this.progressBar = progressBar;
	}
	
	@Override
	public void onCloseWindow(WebView webView) {
		// The activity is finished before the default handling runs, so a page calling
		// window.close() closes the whole screen.
		activity.finish();
		super.onCloseWindow(webView);
	}
	
	/**
	 * 拦截整个web控制台输出信息
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		CLogUtil.log("ConsoleMessage","======ConsoleMessage===="+ consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
		CLogUtil.log("ConsoleMessage",lineNumber+ "======onConsoleMessage==="+ message);
	}
	
	/**
	 * 替换confirm显示
	 */
	@Override
	public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
		ZentariaAlertDialog alertDialog = new ZentariaAlertDialog();
		// The dialog's single click handler settles jsResult exactly once: the positive button
		// confirms and any other choice cancels.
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
		// Returning true tells the WebView this client owns the confirm, so the page waits until
		// jsResult is confirmed or cancelled.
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
		// With no bar this returns before super.onProgressChanged, so the default handling is
		// skipped too.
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
	 * 在文件上传时被调用
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// Returning true claims the upload request, but only a ZentariaWebViewActivity is handed
		// filePathCallback to answer it.
		if(activity instanceof ZentariaWebViewActivity){
			((ZentariaWebViewActivity) activity).showFileChooser(filePathCallback,fileChooserParams);
		}
		return true;
		
		
	}
	
	/**
	 * The overloads chain one-arg to two-arg to three-arg, passing "" and then "filesystem"; an
	 * acceptType given to the two-arg form is not passed on.
	 */
	public void openFileChooser(ValueCallback<Uri> valueCallback) {
		openFileChooser(valueCallback, "");
	}
	
	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
		openFileChooser(valueCallback, "", "filesystem");
	}
	
	/**
	 * Only the single-value callback reaches the activity; for any other activity type nothing
	 * happens.
	 */
	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
		if(activity instanceof ZentariaWebViewActivity){
			((ZentariaWebViewActivity) activity).openFileChooser(valueCallback);
		}
	}
	
}
