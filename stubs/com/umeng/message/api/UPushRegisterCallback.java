// Stand-in for UPushRegisterCallback of the Umeng push SDK (com.umeng.umsdk:push), which cannot be
// had here (see BUILD-NOTES.md). Written from the app's callers (PushHelper).
package com.umeng.message.api;

/**
 * Result of PushAgent.register.
 */
public interface UPushRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
