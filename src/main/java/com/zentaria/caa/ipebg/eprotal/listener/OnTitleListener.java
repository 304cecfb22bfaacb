/*
 * Callback letting a component show or hide its host's title.
 */
package com.zentaria.caa.ipebg.eprotal.listener;

public interface OnTitleListener {
    void setTitleVisible(boolean visible);
}
