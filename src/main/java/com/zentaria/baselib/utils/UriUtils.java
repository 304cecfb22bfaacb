/*
 * Turns a Uri into a file-system path. getPathFromUriKitKat sorts document Uris by their provider
 * authority and hands any other Uri to getPathFromUriLegacy. Both reach getDataColumn for content
 * queries, which reads the MediaStore DATA column of the first matching row. Unknown authorities,
 * unknown schemes and queries with no row return null.
 */
package com.zentaria.baselib.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Uri 转文件路径
 */
public class UriUtils {

    /**
     * Android 4.4 and later: document Uris from the external storage, downloads and media
     * providers are resolved first; other content Uris are read from the _data column.
     */
    public static String getPathFromUriKitKat(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // A document id such as primary:DCIM/a.jpg splits into the volume and the path
                // inside it; only the primary volume maps onto the external storage directory,
                // giving <storage>/DCIM/a.jpg.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id such as raw:/storage/x.pdf already carries the path and gives
                // /storage/x.pdf; any other id is read as a number and appended as a row id to the
                // public downloads Uri.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // A media id such as image:42 names the collection and the row; 42 goes in as the
                // argument of the _id filter.
                String[] split = docId.split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // An unknown media type leaves contentUri null, which getDataColumn answers with
                // null.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Ids on a non-primary storage volume and unknown document authorities end here.
            return null;
        }
        return getPathFromUriLegacy(context, uri);
    }

    /**
     * Before Android 4.4: a content Uri is read from the _data column, a file Uri gives its path.
     */
    public static String getPathFromUriLegacy(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        // MediaStore.MediaColumns.DATA is the _data column that holds the file path.
        String column = MediaStore.MediaColumns.DATA;
        // Try-with-resources closes the cursor; a null cursor is allowed, since close is skipped
        // for a null resource.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            // A failed query or a missing column is logged here, and the method then falls through
            // to null.
            e.printStackTrace();
        }
        return null;
    }
}
