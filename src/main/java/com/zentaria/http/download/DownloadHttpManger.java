/*
 * Holds one shared OkHttpClient with 20-second connect, read and write timeouts, connection retry
 * and a logging interceptor. The instance is built lazily in a holder class and cached by
 * getInstance. DownloadUtil derives its own builder from this client.
 */
package com.zentaria.http.download;

import com.zentaria.baselib.config.Constants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class DownloadHttpManger {

    public OkHttpClient okHttpClient;
    private static DownloadHttpManger mInstance;
    private static final int DEFAULT_TIMEOUT = 20;

    public static DownloadHttpManger getInstance() {
        if (mInstance == null) {
            // Reading the holder field starts that class's initialization, which builds the
            // instance once.
            mInstance = OkHttpClientHolder.instance;
        }
        return mInstance;
    }

    private DownloadHttpManger() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.addInterceptor(getHttpLoggingInterceptor());
        builder.retryOnConnectionFailure(true);
        okHttpClient = builder.build();
    }

    private static class OkHttpClientHolder{
        private static DownloadHttpManger instance = new DownloadHttpManger();
    }

    /**
     * When isShowNetLog is false the interceptor keeps OkHttp's default level, NONE, which logs
     * nothing.
     */
    private HttpLoggingInterceptor getHttpLoggingInterceptor(){
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        if (Constants.isShowNetLog) {// 显示日志, release时最好设置level = HttpLoggingInterceptor.Level.NONE
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return httpLoggingInterceptor;
    }

}
