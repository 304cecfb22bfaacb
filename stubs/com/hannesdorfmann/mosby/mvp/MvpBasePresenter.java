// Stand-in for Mosby's MVP library (com.hannesdorfmann.mosby:mvp), which is built on the old
// support library and so cannot host the app's androidx fragments. Written from the app's callers.
package com.hannesdorfmann.mosby.mvp;

import java.lang.ref.WeakReference;

/**
 * Holds the attached view weakly, so a presenter outliving its screen (e.g. in a pending network
 * callback) does not keep the screen in memory. Check isViewAttached() before using getView().
 */
public class MvpBasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private WeakReference<V> viewRef;

    @Override
    public void attachView(V view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * The attached view, or null when none is attached (or it has been collected).
     */
    public V getView() {
        return this.viewRef == null ? null : this.viewRef.get();
    }

    public boolean isViewAttached() {
        return this.viewRef != null && this.viewRef.get() != null;
    }

    @Override
    public void detachView(boolean retainInstance) {
        if (this.viewRef != null) {
            this.viewRef.clear();
            this.viewRef = null;
        }
    }
}
