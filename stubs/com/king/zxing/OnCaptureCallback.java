// Stand-in for ZXingLite 1.x com.king.zxing.OnCaptureCallback (library not available here).
// Written from the caller ScanQRCodeActivity.
package com.king.zxing;

/**
 * Receives the text of a decoded code.
 */
public interface OnCaptureCallback {

    /**
     * @param result decoded text
     * @return true when the caller handled the result itself; false lets the helper close the screen
     */
    boolean onResultCallback(String result);
}
