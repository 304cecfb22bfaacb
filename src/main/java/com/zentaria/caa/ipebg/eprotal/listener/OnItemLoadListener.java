/*
 * Callback reporting success, failure and completion of loading one item.
 */
package com.zentaria.caa.ipebg.eprotal.listener;

public interface OnItemLoadListener<T> {
    //数据装载成功
    void onLoadSuccess(T item);
    //数据装载失败
    void onLoadFailure(T item);
    //数据装载完成
    void onLoadFinish(T item);
}
