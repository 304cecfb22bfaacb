// Stand-in for Mosby's MVP library (com.hannesdorfmann.mosby:mvp), which is built on the old
// support library and so cannot host the app's androidx fragments. Written from the app's callers.
package com.hannesdorfmann.mosby.mvp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity that creates its presenter in onCreate, attaches itself to it as the view and detaches
 * in onDestroy. The presenter is ready once super.onCreate has returned.
 */
public abstract class MvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends FragmentActivity implements MvpView {

    protected P presenter;

    public abstract P createPresenter();

    public P getPresenter() {
        return this.presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = createPresenter();
        // The activity itself is the view: subclasses implement V.
        this.presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is created again by the next onCreate, so it is never retained.
        this.presenter.detachView(false);
    }
}
