/*
 * Callback that delivers a result value together with the content Uri it came from.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

import android.net.Uri;

public interface PopCallBack<E> {

    void onResult(E e, Uri uri);
}
