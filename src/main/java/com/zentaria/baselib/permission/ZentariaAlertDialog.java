package com.zentaria.baselib.permission;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 确认对话框: title, message, a confirm and a cancel button. Tapping outside does not close it.
 */
public class ZentariaAlertDialog {

    public void show(Context context, String title, String message, OnZentariaDialogClick onClick) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> onClick.onClick(true))
                .setNegativeButton("取消", (dialog, which) -> onClick.onClick(false))
                .show();
    }
}
