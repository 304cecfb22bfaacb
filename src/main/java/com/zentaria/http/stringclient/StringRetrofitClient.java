/*
 * Holds one lazily built Retrofit instance that sends requests through the OkHttpClient owned by
 * AppHttpManager, with ToStringConverterFactory as its converter and RxJava2 call adapters.
 * getInstance reads the instance from a holder class, so construction happens the first time the
 * holder is touched. Observers built by handleObservable forward each emitted value and any error
 * to an OnAppResultListener.
 */
package com.zentaria.http.stringclient;

import com.zentaria.http.BaseHttpManager;
import com.zentaria.http.app.AppHttpManager;
import com.zentaria.http.interfaces.OnAppResultListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 返回字符串结果的Retrofit管理类
 */
public class StringRetrofitClient extends BaseHttpManager{

    private static StringRetrofitClient mInstance;

    private Retrofit retrofit;
    private String URL = "";

    /**
     * The base URL comes from the zentaria.portal.url system property, or the built-in default
     * when it is unset. Retrofit rejects a base URL whose path does not end in a slash.
     */
    private StringRetrofitClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("zentaria.portal.url", "https://portal.example/eportal-app/"))
                .client(AppHttpManager.getInstance().okHttpClient)
                .addConverterFactory(new ToStringConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }


    public static StringRetrofitClient getInstance() {
        if (mInstance == null) {
            mInstance = StringRetrofitHolder.instance;
        }
        return mInstance;
    }

    private static class StringRetrofitHolder {
        private static StringRetrofitClient instance = new StringRetrofitClient();
    }


    private <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }


    /**
     * Only onNext and onError reach the listener, each skipped when the listener is null;
     * subscription and completion do nothing.
     */
    private <T> Observer handleObservable(final OnAppResultListener<T> listener) {
        return new Observer<T>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(T t) {
                if (listener != null) {
                    listener.onSuccess(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }

}
