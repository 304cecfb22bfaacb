package com.zentaria.caa.ipebg.eprotal.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.hannesdorfmann.mosby.mvp.MvpActivity;

public class X5WebViewClient extends WebViewClient{
	public MvpActivity activity;
	
	/**
	 * Only the activity is kept; it is used to start intents and show toasts.
	 */
	public X5WebViewClient(MvpActivity activity,TextView titleView){
		this.activity =activity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
		super.onPageStarted(webView, url, bitmap);
		CLogUtil.log("X5WebViewClient","onPageStarted"+url);
	}

	@Override
	public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
		CLogUtil.log("X5WebViewClient","onReceivedError: ");
		super.onReceivedError(webView, webResourceRequest, webResourceError);
		int code = webResourceError.getErrorCode();
		System.out.println("onReceivedHttpError code = " + code);
		System.out.println("webviewstatusCode="+code);
		// Only these three codes act; every other error code is just printed.
		switch (code) {
			case ERROR_TIMEOUT: // connection timed out
			case ERROR_HOST_LOOKUP: // server or proxy hostname lookup failed
			case ERROR_CONNECT:
				// about:blank is loaded first so the failed page is dropped before the local 404
				// page appears.
				webView.loadUrl("about:blank");
				webView.loadUrl("file:///android_asset/404.html");
				AppUtils.switchServer();
				break;
		}
	}
	
	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
		// Cancelling refuses the certificate error, so that load stops instead of continuing.
		if (sslErrorHandler != null ){
			sslErrorHandler.cancel();
		}
		CLogUtil.log("X5WebViewClient","sslError:"+sslError.toString());
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
		
		return super.shouldInterceptRequest(webView, url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		CLogUtil.log("X5WebViewClient","shouldOverrideUrlLoading: "+url);
		if (url.startsWith("intent://")) {
			// A malformed intent URI or a missing target app lands in the catch and shows a toast,
			// and the URL is still claimed.
			try {
				Intent intent = null;
				// BROWSABLE plus a null component and selector limit the parsed intent to activities
				// that accept browsable links, whatever component the URL named.
				intent = Intent.parseUri(url,
						Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show(activity, activity.getString(R.string.app_not_find), 5);
			}
			return true;
		}else if (isCustomScheme(url)) {
			openExternalApp(url);
			return true;
		}else if(url.startsWith("http")){
			if(url.contains("cbf=NB")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			}else{
				webView.loadUrl(url);
			}
		}
		
		// URLs matching no branch, such as ftp: or tel:, also return true here, so they are
		// neither loaded nor launched.
		return true;
	}
	
	public final boolean isCustomScheme(String url) {
		if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
			return true;
		}
		return false;
	}
	
	public final void openExternalApp(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the external app start in its own task from this activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			ToastUtils.show(activity, activity.getString(R.string.app_tips_app_not_found), Toast.LENGTH_SHORT);
		}
	}
}
