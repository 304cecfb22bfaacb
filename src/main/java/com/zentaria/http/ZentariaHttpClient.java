/*
 * Gives one shared access point to the app's HTTP clients. getInstance caches the holder's eagerly
 * created object, and every accessor delegates to a client class's own static getInstance. The
 * getApi, getAppApi, getUploadApi, getLogApi and loadAppClient accessors all return the same
 * AppRetrofitClient.
 */
package com.zentaria.http;

import com.zentaria.http.app.AppRetrofitClient;
import com.zentaria.http.app.DownloadRetrofitClient;
import com.zentaria.http.download.DownloadUtil;
import com.zentaria.http.outer.OuterRetrofit;
import com.zentaria.http.stringclient.StringRetrofitClient;
import com.zentaria.http.uploadFile.RetrofitClient;

public class ZentariaHttpClient implements IHttpClientFactoryInterface {
	public static ZentariaHttpClient instance;
	/**
	 * 网络类型
	 */
	public enum NetWorkType{
		UNKNOWN,//未知
		INNER_NET,//内网
		OUTER_NET,//外网
		
	}
	
	/**
	 * The holder's field is set when that class is initialised, so every call here returns one
	 * object even if two threads fill the cache at once.
	 */
	public static ZentariaHttpClient getInstance() {
		if (instance == null) {
			instance = ZentariaHttpClientHolder.getInstance();
		}
		return instance;
	}
	
	public AppRetrofitClient getAppRetrofitClient() {
		return AppRetrofitClient.getInstance();
	}
	
	public OuterRetrofit loadOuterClient() {
		return OuterRetrofit.getInstance();
	}
	
	/**
	 * The url is handed on to DownloadRetrofitClient.getInstance, which decides what to do with
	 * it.
	 */
	public DownloadRetrofitClient getDownloadRetrofitClient(String url) {
		return DownloadRetrofitClient.getInstance(url);
	}
	
	public AppRetrofitClient loadAppClient() {
		return getAppRetrofitClient();
	}
	
	public StringRetrofitClient loadStringClient() {
		return StringRetrofitClient.getInstance();
	}
	
	public RetrofitClient loadFileUploadClient() {
		return RetrofitClient.getInstance();
	}
	
	public DownloadUtil loadFileDownloadClient() {
		return DownloadUtil.getInstance();
	}
	
	/**
	 * These four aliases do not create separate clients; each returns
	 * AppRetrofitClient.getInstance().
	 */
	public AppRetrofitClient getApi() { return getAppRetrofitClient(); }
	
	public AppRetrofitClient getAppApi() { return getAppRetrofitClient(); }
	
	public AppRetrofitClient getUploadApi() { return getAppRetrofitClient(); }
	
	public AppRetrofitClient getLogApi() { return getAppRetrofitClient(); }
	
	public static class ZentariaHttpClientHolder {
		public static ZentariaHttpClient instance = new ZentariaHttpClient();
		
		public static ZentariaHttpClient getInstance() {
			return instance;
		}
	}
}
