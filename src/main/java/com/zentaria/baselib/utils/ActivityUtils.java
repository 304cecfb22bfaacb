package com.zentaria.baselib.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zentaria.baselib.AppUtils;

/**
 * Activity 工具类
 */
public class ActivityUtils {

    /**
     * Whether an activity whose simple class name is activityName is the root or the top of one
     * of this app's tasks.
     */
    public static boolean isActivityExist(String activityName) {
        ActivityManager am = (ActivityManager) AppUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (isNamed(info.baseActivity, activityName) || isNamed(info.topActivity, activityName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamed(ComponentName component, String activityName) {
        if (component == null) {
            return false;
        }
        String className = component.getClassName();
        return className.substring(className.lastIndexOf('.') + 1).equals(activityName);
    }
}
