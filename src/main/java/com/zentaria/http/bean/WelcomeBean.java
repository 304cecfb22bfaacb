package com.zentaria.http.bean;

/**
 * One welcome (splash) image.
 */
public class WelcomeBean {
    private String image;

    public String getImage() {
        return image;
    }
}
