package com.zentaria.http;

import com.zentaria.http.app.AppRetrofitClient;
import com.zentaria.http.app.DownloadRetrofitClient;
import com.zentaria.http.outer.OuterRetrofit;

/**
 * Single entry point that hands out the app, outer and download Retrofit clients.
 */
public class ZentariaHttpClient {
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
	 * The holder creates the one instance when its class loads, so this always returns that same
	 * object.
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
	
	public OuterRetrofit getOuterRetrofit() {
		return OuterRetrofit.getInstance();
	}
	
	public DownloadRetrofitClient getDownloadRetrofitClient(String url) {
		return DownloadRetrofitClient.getInstance(url);
	}
	
	public static class ZentariaHttpClientHolder {
		public static ZentariaHttpClient instance = new ZentariaHttpClient();
		
		public static ZentariaHttpClient getInstance() {
			return instance;
		}
	}
}
