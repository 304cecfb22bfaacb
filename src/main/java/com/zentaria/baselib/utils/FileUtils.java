package com.zentaria.baselib.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {
    /**
     * The app's own folder on the external storage, where it keeps downloaded files and logs.
     */
    public static String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/";

    public static String getFileMD5(File file) {
        return MD5Utils.getFileMd5(file.getPath());
    }

    /**
     * Deletes everything inside the folder, sub-folders included. The folder itself stays.
     */
    public static void deleteFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file.getPath());
            }
            file.delete();
        }
    }
}
