package com.zentaria.http.interfaces;

/**
 * Result of an app API call.
 */
public interface OnAppResultListener<T> {
    void onSuccess(T t);

    void onError(Throwable e);
}
