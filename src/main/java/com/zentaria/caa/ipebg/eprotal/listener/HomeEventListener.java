/*
 * Single callback a host implements to react to user logout.
 */
package com.zentaria.caa.ipebg.eprotal.listener;

public interface HomeEventListener {

    /**
     * 登出
     */
    void onLogout();
}
