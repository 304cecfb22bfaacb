package com.zentaria.http.bean;

/**
 * One function page shown on an index page.
 */
public class IndexFunctionBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
