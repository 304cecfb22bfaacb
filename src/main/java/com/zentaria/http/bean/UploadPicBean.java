package com.zentaria.http.bean;

/**
 * Reply to a head picture upload.
 */
public class UploadPicBean {
    private String picUrl;

    public String getPicUrl() {
        return picUrl;
    }
}
