package com.zentaria.baselib.permission;

/**
 * Answer of a ZentariaAlertDialog: true for the confirm button, false for cancel.
 */
public interface OnZentariaDialogClick {
    void onClick(boolean isSure, String... data);
}
