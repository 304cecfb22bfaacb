package com.zentaria.baselib.interfaces;

/**
 * Passed to CrashHandler.init and kept there. CrashHandler never calls it, so it has no methods.
 */
public interface OnCrashUploadListener {
}
