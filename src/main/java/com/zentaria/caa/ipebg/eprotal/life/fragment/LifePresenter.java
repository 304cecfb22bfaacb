package com.zentaria.caa.ipebg.eprotal.life.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;

public class LifePresenter extends ZentariaPresenter<LifeView> {

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. Only the first row
     * of the query result is read; no cursor, no row or no such column gives null.
     */
    public String getFilePathFromContentUri(Uri selectedVideoUri,
                                            ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        if (cursor == null) return null;
        boolean hasRow = cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = hasRow && columnIndex != -1 ? cursor.getString(columnIndex) : null;
        // The cursor is closed before returning the path.
        cursor.close();
        return filePath;
    }
}
