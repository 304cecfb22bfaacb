package com.zentaria.http.bean;

/**
 * Address of the app download page.
 */
public class DownloaUrlBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
