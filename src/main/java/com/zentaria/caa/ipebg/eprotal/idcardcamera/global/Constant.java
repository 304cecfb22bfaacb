/*
 * Fixed names for the ID card camera files. BASE_DIR ends with a separator, and DIR_ROOT is built
 * once from FileUtils.getRootPath() when the class first loads.
 */
package com.zentaria.caa.ipebg.eprotal.idcardcamera.global;

import com.zentaria.caa.ipebg.eprotal.idcardcamera.utils.FileUtils;

import java.io.File;

public class Constant {

    public static final String APP_NAME = "WildmaIDCardCamera";//app名称

    public final static String BASE_DIR = APP_NAME + File.separator;//文件夹名称

    /** 应用根目录 */
    public static final String DIR_ROOT = FileUtils.getRootPath() + File.separator + BASE_DIR;

}
