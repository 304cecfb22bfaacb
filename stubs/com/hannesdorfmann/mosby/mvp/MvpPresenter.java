// Stand-in for Mosby's MVP library (com.hannesdorfmann.mosby:mvp), which is built on the old
// support library and so cannot host the app's androidx fragments. Written from the app's callers.
package com.hannesdorfmann.mosby.mvp;

/**
 * A presenter that a view attaches itself to when created and detaches from when destroyed.
 */
public interface MvpPresenter<V extends MvpView> {

    void attachView(V view);

    /**
     * @param retainInstance true when the view goes away only to come back (the presenter is kept)
     */
    void detachView(boolean retainInstance);
}
