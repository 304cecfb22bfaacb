package com.zentaria.caa.ipebg.eprotal.idcardcamera.utils;

import android.os.Environment;

/**
 * File helpers of the id card camera.
 */
public class FileUtils {

    /**
     * Root path of the external storage, the base of the camera's own folder.
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
