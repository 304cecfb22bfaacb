/*
 * Appends log text to one file under external storage from a background executor, deleting the
 * file to start over once ten minutes have passed since the last reset. The singleton's
 * constructor creates the log folder and sets the static logPath. Until getInstance has run,
 * getCurrentLogPath returns null.
 */
package com.zentaria.baselib;

import android.os.Environment;

import com.zentaria.baselib.utils.FileRecordUtil;
import com.zentaria.baselib.utils.ZentariaThreadExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogRecordUtils {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

    public static long lastLogTime = 0;
    public static long setLastLogTime(long lastLogTime) {
        return LogRecordUtils.lastLogTime  = lastLogTime;
    }

    public static long getLastLogTime() {
        return lastLogTime;
    }

    public static String logPath;

    public static String getCurrentLogPath() {
        return logPath;
    }


    public static class LogRecordUtilsHolder {
        public static LogRecordUtils INSTANCE = new LogRecordUtils();
    }

    public static LogRecordUtils getInstance() {
        return LogRecordUtilsHolder.INSTANCE;
    }

    private LogRecordUtils() {
        File logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/logs/");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        String time = dateFormat.format(System.currentTimeMillis());
        // getAbsolutePath drops the trailing slash, so the file sits beside the logs folder, named
        // logs_ plus the date part before the space. The date is fixed once, when the instance is
        // built.
        logPath = logDir.getAbsolutePath() + "_" + time.split(" ")[0];
    }

    public String getLogPath() {
        return logPath;
    }

    public void writeLog(String content) {
        ZentariaThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // lastLogTime starts at 0, so the first write always deletes any existing file and
                // starts the ten-minute (600000 ms) window.
                if ((now - getLastLogTime()) > (10*60*1000)) {
                    File f = new File(getCurrentLogPath());
                    if (f.exists()) {
                        f.delete();
                    }
                    setLastLogTime(now);
                    CLogUtil.log("postRecordLogs", "======record===new=====" );
                }
                FileRecordUtil.logToFile(getCurrentLogPath(), content);
            }
        });
    }
}
