// Stand-in for Mosby's MVP library (com.hannesdorfmann.mosby:mvp), which is built on the old
// support library and so cannot host the app's androidx fragments. Written from the app's callers.
package com.hannesdorfmann.mosby.mvp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Fragment that creates its presenter in onViewCreated, attaches itself to it as the view and
 * detaches in onDestroyView. The presenter is ready once super.onViewCreated has returned.
 */
public abstract class MvpFragment<V extends MvpView, P extends MvpPresenter<V>> extends Fragment implements MvpView {

    protected P presenter;

    public abstract P createPresenter();

    public P getPresenter() {
        return this.presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.presenter = createPresenter();
        // The fragment itself is the view: subclasses implement V.
        this.presenter.attachView((V) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView(getRetainInstance());
    }
}
