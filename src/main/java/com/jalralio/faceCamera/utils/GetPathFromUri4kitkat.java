package com.jalralio.faceCamera.utils;

import android.content.Context;
import android.net.Uri;

import com.zentaria.baselib.utils.UriUtils;

/**
 * File path of a picked image's Uri: file Uris, media content Uris and, since KitKat, the
 * document Uris of the storage, downloads and media providers. Null when there is none.
 */
public class GetPathFromUri4kitkat {

    public static String getPath(Context context, Uri uri) {
        return uri == null ? null : UriUtils.getPathFromUriKitKat(context, uri);
    }
}
