/*
 * Builds a Retrofit client for download requests whose server address arrives as a full URL rather
 * than from stored settings. getInstance keeps one cached instance and rebuilds it only when the
 * requested address differs from the current base URL. Calls go through AppHttpManager's shared
 * OkHttpClient and use the same listener wiring as AppRetrofitClient.
 */
package com.zentaria.http.app;

import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadRetrofitClient {
    public Retrofit retrofit;

    public static DownloadRetrofitClient instance;

    public static DownloadRetrofitClient getInstance(String baseUrl) {
        // The comparison uses the address with "downLoadMobileFile" removed, matching how the
        // constructor stores it, so passing the same address twice reuses the instance.
        if (instance == null || !instance.retrofit.baseUrl().toString().equals(baseUrl.replace("downLoadMobileFile", ""))) {
            instance = new DownloadRetrofitClient(baseUrl);
        }
        return instance;
    }

    public DownloadRetrofitClient(String baseUrl) {
        // Removing the endpoint name leaves its parent path; for example,
        // "base/downLoadMobileFile" becomes "base/", and downloadFile's relative path adds the
        // name back. Retrofit requires this base to end with a slash.
        baseUrl = baseUrl.replace("downLoadMobileFile", "");
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(AppHttpManager.getInstance().okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    public final <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }

    public final <T> Observer createObserver(OnAppResultListener<T> resultListener) {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(T value) {
                if (null != resultListener) {
                    resultListener.onSuccess(value);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (resultListener != null && e != null) {
                    resultListener.onError(e);
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    public void getDownloadFileNew(String fileId, OnAppResultListener<HttpResult> listener) {
        // Posts fileId as the fileId form field, and the reply is delivered on the main thread.
        createService(APIService.class).downloadFile(fileId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }
}
