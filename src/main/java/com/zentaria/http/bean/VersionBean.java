package com.zentaria.http.bean;

/**
 * Latest app version as the server reports it.
 */
public class VersionBean {
    private String version;
    private String downloadAddress;
    private String content;
    private String forceUpdate;

    public String getVersion() {
        return version;
    }

    public String getDownloadAddress() {
        return downloadAddress;
    }

    public String getContent() {
        return content;
    }

    /**
     * "Y" means the update is forced.
     */
    public String getForceUpdate() {
        return forceUpdate;
    }
}
