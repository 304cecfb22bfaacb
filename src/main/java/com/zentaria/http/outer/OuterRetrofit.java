/*
 * Builds one Retrofit instance the first time getInstance is called and hands out service proxies
 * from it. It reuses AppHttpManager's OkHttp client, so that client's interceptors and TLS
 * settings apply here too. Replies are decoded by Gson and calls are wrapped as RxJava 2 types.
 */
package com.zentaria.http.outer;

import com.zentaria.baselib.config.Constants;
import com.zentaria.http.app.AppHttpManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the outer network address (Constants.OUTER_BASE_URL; the system property
 * zentaria.portal.url overrides it).
 */
public class OuterRetrofit {
    public Retrofit retrofit;

    private static class OuterRetrofitHolder {
        /**
         * The JVM initialises the holder class once, on first use, so concurrent first calls still
         * build a single instance.
         */
        private static OuterRetrofit instance = new OuterRetrofit();
    }

    public static OuterRetrofit getInstance() {
        return OuterRetrofitHolder.instance;
    }

    private OuterRetrofit() {
        // The system property is read only here, at construction, so setting it afterwards has no
        // effect on this instance.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("zentaria.portal.url", Constants.OUTER_BASE_URL))
                .client(AppHttpManager.getInstance().okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    public final <T> T createService(Class<T> service) {
        // Each call asks Retrofit for a proxy of the given interface; callers can keep the result
        // rather than asking again.
        return retrofit.create(service);
    }
}
