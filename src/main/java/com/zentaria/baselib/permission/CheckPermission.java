/*
 * Shows permission-denied tips and sends single-permission requests. Each tip method passes its
 * fixed message to showTip, which opens a ZentariaAlertDialog with a fixed title. Only the confirm
 * button leads on, opening this app's page in the system settings; cancel just closes the dialog.
 */
package com.zentaria.baselib.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * 权限被拒绝时的提示: each dialog says which permission is missing and offers the app's
 * settings page.
 */
public class CheckPermission {

    public static void showCameraPermissionTip(Activity activity) {
        showTip(activity, "相机权限未开启，无法使用该功能，请到设置中开启相机权限");
    }

    public static void showStoragePermissionTip(Activity activity) {
        showTip(activity, "存储权限未开启，无法使用该功能，请到设置中开启存储权限");
    }

    public static void showLocationPermissionTip(Activity activity) {
        showTip(activity, "定位权限未开启，无法使用该功能，请到设置中开启定位权限");
    }

    public static void showCallPermissionTip(Activity activity) {
        showTip(activity, "电话权限未开启，无法使用该功能，请到设置中开启电话权限");
    }

    public static void showPermissionDenied(Activity activity) {
        showTip(activity, "所需权限未开启，无法使用该功能，请到设置中开启相关权限");
    }

    /**
     * Wraps the one permission in an array; the answer comes back to the activity's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    private static void showTip(Activity activity, String message) {
        new ZentariaAlertDialog().show(activity, "提示", message, (isSure, data) -> {
            if (isSure) {
                // The package Uri built from the activity's own package name makes the settings
                // screen open this app's details rather than a general list.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
    }
}
