/*
 * Picks a camera preview resolution that suits the screen. It copies the supported sizes and sorts
 * them largest first, then drops any whose area falls outside 640x480 to 1280x720. Of the rest, it
 * keeps the one whose long-to-short side ratio is closest to the screen's, but only within 0.25.
 * It falls back to the camera's current preview size when no sizes are listed or none qualify.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CameraPreviewUtils {
    public static Point getBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        } else {
            // Sort by size, descending
            List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
            // Orders by pixel count, descending; sizes with equal area compare as equal.
            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size a, Camera.Size b) {
                    int aPixels = a.height * a.width;
                    int bPixels = b.height * b.width;
                    if (bPixels < aPixels) {
                        return -1;
                    }
                    return bPixels > aPixels ? 1 : 0;
                }
            });
            // Long side over short side, so the ratio is at least 1 in either orientation; a
            // portrait 1080x2340 screen gives about 2.17 and matches camera sizes listed in
            // landscape.
            double screenAspectRatio = screenResolution.x > screenResolution.y
                    ? (double) screenResolution.x / (double) screenResolution.y
                    : (double) screenResolution.y / (double) screenResolution.x;

            // 选择一个最接近屏幕比例的分辨率
            // 宽高比允许的最大偏差
            double MAX_ASPECT_DISTORTION = 0.25;
            Camera.Size bestSize = null;
            double diff = -1.0;
            Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
            while (it.hasNext()) {
                Camera.Size supportedPreviewSize = it.next();
                int realWidth = supportedPreviewSize.width;
                int realHeight = supportedPreviewSize.height;
                //分辨率的尺寸范围[640 * 480, 1280 * 720]
                if (realWidth * realHeight < 307200) {
                    //分辨率的面积小于640 * 480
                    it.remove();
                    continue;
                } else if (realWidth * realHeight > 921600) {
                    //分辨率的面积大于1280 * 720
                    it.remove();
                    continue;
                }
                double aspectRatio = realWidth > realHeight ? (double) realWidth / (double) realHeight : (double) realHeight / (double) realWidth;
                double newDiff = Math.abs(aspectRatio - screenAspectRatio);
                // A diff of -1 means no candidate has been accepted yet.
                if (diff == -1) {
                    if (newDiff <= MAX_ASPECT_DISTORTION) {
                        bestSize = supportedPreviewSize;
                        diff = newDiff;
                    }
                } else if (diff >= newDiff && newDiff <= MAX_ASPECT_DISTORTION) {
                    bestSize = supportedPreviewSize;
                    diff = newDiff;
                }

            }

            // A null bestSize means every remaining size was more than 0.25 off the screen ratio,
            // or none passed the area filter.
            if (bestSize != null) {
                return new Point(bestSize.width, bestSize.height);
            } else {
                Camera.Size defaultSize = parameters.getPreviewSize();
                return new Point(defaultSize.width, defaultSize.height);
            }

        }

    }
}
