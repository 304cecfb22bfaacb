package com.zentaria.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限: the permission groups the app asks for, the check, the request and the result.
 */
public class PermissionUtils {
    public String[] cameraPermissions = {Manifest.permission.CAMERA};
    public String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public String[] phonePermissions = {Manifest.permission.CALL_PHONE};
    public String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public interface permissionCallBack {
        void onResult(boolean isGranted);
    }

    private static class PermissionUtilsHolder {
        private static final PermissionUtils INSTANCE = new PermissionUtils();
    }

    public static PermissionUtils getInstance() {
        return PermissionUtilsHolder.INSTANCE;
    }

    /**
     * The permissions of the given groups not granted yet; an empty array when all are.
     */
    public String[] getDeniedPermissions(Context context, String[]... permissionGroups) {
        List<String> denied = new ArrayList<>();
        for (String[] group : permissionGroups) {
            for (String permission : group) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                        && !denied.contains(permission)) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Does nothing unless requestCode is expectedCode. Then it reports whether every permission
     * was granted; an empty result (the request was cancelled) counts as not granted.
     */
    public void handleRequestResult(int requestCode, int[] grantResults, int expectedCode, permissionCallBack callBack) {
        if (requestCode != expectedCode) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callBack.onResult(granted);
    }
}
