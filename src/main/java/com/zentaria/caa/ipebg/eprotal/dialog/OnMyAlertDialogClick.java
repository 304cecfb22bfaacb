/*
 * Receives a dialog choice as a boolean plus optional string arguments.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

public interface OnMyAlertDialogClick {
    void onMyAlertDialogClick(boolean select,String... s);
}
