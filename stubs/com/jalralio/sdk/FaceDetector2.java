// Stand-in for com.jalralio.sdk.FaceDetector2 (native face SDK with a model file, not
// available here). Written from the callers FoxFaceDetectActivity and CameraNewActivity.
// Plain Java: skin-colour mask in YCbCr on a coarse grid, then the largest connected blob
// of face-like shape.
package com.jalralio.sdk;

import java.util.ArrayDeque;

public class FaceDetector2 {

    /** The model file is not read: the stand-in needs none. */
    public FaceDetector2(String modelPath) {
    }

    /** @return the largest face found, or an empty array; never null */
    public JalralioRect[] Detect(JalralioImageData img) {
        if (img == null || !img.usable() || img.channels < 3) {
            return new JalralioRect[0];
        }
        int step = Math.max(1, Math.max(img.width, img.height) / 160);
        int gw = img.width / step;
        int gh = img.height / step;
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int i = ((gy * step) * img.width + gx * step) * img.channels;
                int b = img.data[i] & 0xff;
                int g = img.data[i + 1] & 0xff;
                int r = img.data[i + 2] & 0xff;
                double y = 0.299 * r + 0.587 * g + 0.114 * b;
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                skin[gy * gw + gx] = y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
            }
        }
        boolean[] seen = new boolean[skin.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int bestCount = 0;
        int[] best = null;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int count = 0;
            int minX = gw, minY = gh, maxX = -1, maxY = -1;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int px = p % gw;
                int py = p / gw;
                count++;
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
                int[] next = {px > 0 ? p - 1 : -1, px < gw - 1 ? p + 1 : -1, py > 0 ? p - gw : -1, py < gh - 1 ? p + gw : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q] && !seen[q]) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            int bw = maxX - minX + 1;
            // a neck below the face makes the blob long: keep a face-proportioned top part
            int bh = Math.min(maxY - minY + 1, bw * 3 / 2);
            double aspect = bh / (double) bw;
            boolean faceShaped = aspect >= 0.7 && aspect <= 1.6 && count >= 0.4 * bw * bh
                    && count >= Math.max(16, gw * gh / 100);
            if (faceShaped && count > bestCount) {
                bestCount = count;
                best = new int[]{minX, minY, bw, bh};
            }
        }
        if (best == null) {
            return new JalralioRect[0];
        }
        return new JalralioRect[]{new JalralioRect(best[0] * step, best[1] * step, best[2] * step, best[3] * step)};
    }
}
