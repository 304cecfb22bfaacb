/*
 * Declares one callback, refreshActivity, which takes an untyped Object.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

public interface DialogListener {
    public void refreshActivity(Object object);
}
