/*
 * Appends one message to a file through an append-mode, auto-flushing stream.
 */
package com.zentaria.baselib.utils;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileRecordUtil {
    /**
     * 将标准输出重定向到指定文件并写入日志
     */
    public static void logToFile(String fileFullPathName,String logMessage){
        try {
            // 此处是文件路径（含文件名）
            PrintStream printStream = new PrintStream(new FileOutputStream(fileFullPathName, true), true);
            // 将开始设定为标准输出
            System.setOut(printStream);
            System.out.println(logMessage);
        } catch (Exception e) {
            // 异常
            e.printStackTrace();
        }
    }

}
