package com.zentaria.caa.ipebg.eprotal.mvp;

import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * Callbacks every screen offers presenters: a loading indicator and error display.
 */
public abstract interface ZentariaView extends MvpView {
    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void onError(String errorMsg);
}
