// Stand-in for Mosby's MVP library (com.hannesdorfmann.mosby:mvp), which is built on the old
// support library and so cannot host the app's androidx fragments. Written from the app's callers.
package com.hannesdorfmann.mosby.mvp;

/**
 * Marker for anything a presenter can be attached to.
 */
public interface MvpView {
}
