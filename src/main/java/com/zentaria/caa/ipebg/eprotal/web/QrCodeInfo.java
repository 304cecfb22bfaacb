/*
 * A plain holder filled and read through setters and getters, with no checks. The centre together
 * with the half sizes gives the code's bounds: centre (300, 500) with both radii 40 spans x 260 to
 * 340 and y 460 to 540.
 */
package com.zentaria.caa.ipebg.eprotal.web;

/**
 * One QR code found on a screenshot: its centre and half sizes in window pixels, and its text.
 */
public class QrCodeInfo {
    private int centerX;
    private int centerY;
    /**
     * Half the width, not the full width; the box is twice this wide.
     */
    private int radiusX;
    private int radiusY;
    private String content;

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getRadiusX() {
        return radiusX;
    }

    public void setRadiusX(int radiusX) {
        this.radiusX = radiusX;
    }

    public int getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(int radiusY) {
        this.radiusY = radiusY;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
