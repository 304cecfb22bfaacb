/*
 * Contract for screens: show or hide loading, and report errors.
 */
package com.zentaria.caa.ipebg.eprotal.mvp;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface ZentariaView extends MvpView {
    void showLoading();

    void hideLoading();

    void onError(String errorMsg);
}
