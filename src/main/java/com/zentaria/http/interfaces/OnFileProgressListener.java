package com.zentaria.http.interfaces;

/**
 * Result and progress of a file upload or download.
 */
public interface OnFileProgressListener<T> {
    void onLoadSuccess(T t);

    void onLoadFail(Throwable e);

    /**
     * Called on the network thread as bytes go through; total is -1 when unknown.
     */
    void onProgress(long current, long total);
}
