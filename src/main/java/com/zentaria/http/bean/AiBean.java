package com.zentaria.http.bean;

/**
 * The customer service app: its name and web address.
 */
public class AiBean {
    private String appName;
    private String appAddress;

    public String getAppName() {
        return appName;
    }

    public String getAppAddress() {
        return appAddress;
    }
}
