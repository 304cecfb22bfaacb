// Stand-in for com.jalralio.sdk.JalralioImageData (native face SDK, not available here).
// Written from the callers FoxFaceDetectActivity and CameraNewActivity: an image as
// interleaved BGR bytes, row-major.
package com.jalralio.sdk;

public class JalralioImageData {

    public int width;
    public int height;
    public int channels;
    public byte[] data;

    public JalralioImageData(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.data = new byte[width * height * channels];
    }

    /** Grey value 0..255 of a pixel (BGR, or the single channel). */
    int grey(int x, int y) {
        int i = (y * width + x) * channels;
        if (channels < 3) {
            return data[i] & 0xff;
        }
        return ((data[i] & 0xff) * 29 + (data[i + 1] & 0xff) * 150 + (data[i + 2] & 0xff) * 77) >> 8;
    }

    boolean usable() {
        return data != null && width > 0 && height > 0 && channels > 0 && data.length >= width * height * channels;
    }
}
