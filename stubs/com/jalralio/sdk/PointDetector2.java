// Stand-in for com.jalralio.sdk.PointDetector2 (native 5-landmark detector with a model
// file, not available here). Written from the callers FoxFaceDetectActivity and
// CameraNewActivity. Plain Java: the eyes are the largest dark blobs in the left and right
// halves of the upper face; nose and mouth corners follow from the eye geometry.
package com.jalralio.sdk;

import java.util.ArrayDeque;

public class PointDetector2 {

    /** The model file is not read: the stand-in needs none. */
    public PointDetector2(String modelPath) {
    }

    /**
     * @return left eye, right eye, nose, left and right mouth corner; null when no eyes are found
     */
    public JalralioPointF[] Detect(JalralioImageData img, JalralioRect face) {
        if (img == null || face == null || !img.usable()) {
            return null;
        }
        int x0 = Math.max(0, face.x + face.width / 10);
        int x1 = Math.min(img.width, face.x + face.width * 9 / 10);
        int y0 = Math.max(0, face.y + face.height * 15 / 100);
        int y1 = Math.min(img.height, face.y + face.height * 55 / 100);
        int mid = face.x + face.width / 2;
        if (x1 - x0 < 4 || y1 - y0 < 2 || mid <= x0 || mid >= x1) {
            return null;
        }
        JalralioPointF left = darkBlob(img, x0, y0, mid, y1);
        JalralioPointF right = darkBlob(img, mid, y0, x1, y1);
        if (left == null || right == null) {
            return null;
        }
        double ex = right.x - left.x;
        double ey = right.y - left.y;
        double d = Math.sqrt(ex * ex + ey * ey);
        if (d < 1) {
            return null;
        }
        // unit normal pointing down the face
        double nx = -ey / d;
        double ny = ex / d;
        double mx = (left.x + right.x) / 2;
        double my = (left.y + right.y) / 2;
        double cx = mx + nx * 1.1 * d;
        double cy = my + ny * 1.1 * d;
        return new JalralioPointF[]{
                left,
                right,
                new JalralioPointF(mx + nx * 0.6 * d, my + ny * 0.6 * d),
                new JalralioPointF(cx - ex * 0.4, cy - ey * 0.4),
                new JalralioPointF(cx + ex * 0.4, cy + ey * 0.4)};
    }

    /**
     * Centroid of the largest blob clearly darker than the region that does not touch the
     * region's edge (which would be hair or background), or null without such a blob.
     */
    private static JalralioPointF darkBlob(JalralioImageData img, int x0, int y0, int x1, int y1) {
        int w = x1 - x0;
        int h = y1 - y0;
        int[] grey = new int[w * h];
        int[] hist = new int[256];
        long sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = img.grey(x0 + x, y0 + y);
                grey[y * w + x] = v;
                hist[v]++;
                sum += v;
            }
        }
        int dark = 0;
        for (int acc = 0; dark < 255 && (acc += hist[dark]) < grey.length / 20; dark++) {
        }
        int mean = (int) (sum / grey.length);
        if (mean - dark < 30) {
            return null;
        }
        int threshold = dark + (mean - dark) / 3;
        boolean[] seen = new boolean[grey.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int bestCount = 0;
        double bestX = 0;
        double bestY = 0;
        for (int start = 0; start < grey.length; start++) {
            if (grey[start] > threshold || seen[start]) {
                continue;
            }
            int count = 0;
            long sx = 0;
            long sy = 0;
            boolean edge = false;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int px = p % w;
                int py = p / w;
                count++;
                sx += px;
                sy += py;
                edge |= px == 0 || py == 0 || px == w - 1 || py == h - 1;
                int[] next = {px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && grey[q] <= threshold && !seen[q]) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            if (!edge && count > bestCount) {
                bestCount = count;
                bestX = sx / (double) count;
                bestY = sy / (double) count;
            }
        }
        return bestCount == 0 ? null : new JalralioPointF(x0 + bestX, y0 + bestY);
    }
}
