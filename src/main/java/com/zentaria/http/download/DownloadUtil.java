/*
 * Downloads a file with a streaming form POST, writes it to disk and reports the result to an
 * OnFileProgressListener. Each call to downloadFileWithData builds a new Retrofit service from one
 * shared OkHttpClient.Builder. Before that, the builder is given a fresh
 * DownloadProgressInterceptor for the call's listener. FileUtil writes the response body on the io
 * scheduler, and the resulting File or error reaches the listener on the main thread.
 */
package com.zentaria.http.download;

import com.zentaria.baselib.FileUtil;
import com.zentaria.baselib.config.Constants;
import com.zentaria.http.interfaces.OnFileProgressListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 文件下载
 */

public class DownloadUtil {
    /**
     * Shared by every create call. It is derived from the DownloadHttpManger client so that
     * client's settings carry over, with the timeouts raised to 100 seconds.
     */
    private OkHttpClient.Builder mBuilder;
    private static final int DEFAULT_TIMEOUT = 100;

    private static class SingletonHolder {
        private static final DownloadUtil INSTANCE = new DownloadUtil();
    }

    public static DownloadUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DownloadUtil() {
        //创建OkHttpClient.Builder
        mBuilder = DownloadHttpManger.getInstance().okHttpClient.newBuilder()
                .addInterceptor(getHttpLoggingInterceptor())
                .retryOnConnectionFailure(true)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

    }

    private HttpLoggingInterceptor getHttpLoggingInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        if (Constants.isShowNetLog) {// 显示日志, release时最好设置level = HttpLoggingInterceptor.Level.NONE
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return httpLoggingInterceptor;
    }

    private <T> T create(Class<T> clz, OnFileProgressListener listener) {
        //自定义拦截器
        DownloadProgressInterceptor progressInterceptor = new DownloadProgressInterceptor(listener);
        //添加拦截器,可添加多个；
        if (mBuilder != null) {
            // Any earlier progress interceptor is removed first so the shared builder holds just
            // one. Without this, each download would add another, and listeners from earlier calls
            // would keep receiving progress.
            mBuilder.interceptors().removeIf(i -> i instanceof DownloadProgressInterceptor);
            mBuilder.addInterceptor(progressInterceptor);
        }
        //创建Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://portal.example/app/")
                .client(mBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        // The returned service resolves download's @Url against the base URL set above, so an
        // absolute url replaces it.
        return retrofit.create(clz);
    }

    interface DownloadService {
        //下载文件
        @Streaming
        @POST
        @FormUrlEncoded
        Observable<ResponseBody> download(@Url String url, @Field("transferId") String transferId, @Field("toUserName") String toUserName, @Field("fromUserName") String fromUserName, @Field("whichClient") String whichClient);
    }

    //保存文件
    private Observer<File> handleObservable(OnFileProgressListener listener) {
        // onSubscribe keeps no Disposable, and onComplete does nothing. Each callback that acts is
        // skipped when listener is null.
        return new Observer<File>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(File file) {
                // The file FileUtil wrote on the io thread is passed to the listener.
                if (listener != null) {
                    listener.onLoadSuccess(file);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // Failures from the request and from writing the file both arrive here,
                    // because the map step runs inside the same chain.
                    listener.onLoadFail(e);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * The request and the file write run on the io scheduler, and results are delivered on the
     * Android main thread.
     */
    public void downloadFileWithData(String url, String transferId, String toUserName, String fromUserName, String whichClient, String filePath, String fileName, OnFileProgressListener listener) {
        // Nothing is sent until subscribe. The map step turns the body into the File that FileUtil
        // writes, so filePath and fileName are used only after the response arrives.
        create(DownloadService.class, listener).download(url, transferId, toUserName, fromUserName, whichClient)
                .subscribeOn(Schedulers.io())
                .map(body -> FileUtil.writeFile(filePath, fileName, body.byteStream()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handleObservable(listener));
    }
}
