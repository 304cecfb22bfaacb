// Stand-in for com.jalralio.sdk.FaceRecognizer2 (native face recogniser with a model file,
// not available here). Written from the callers FoxFaceDetectActivity and CameraNewActivity.
// Plain Java: each face is cut out as a 64x64 grey image with the eyes at fixed places,
// described by uniform-LBP histograms over a 4x4 grid, and the two descriptions are
// correlated; the result is in [0, 1], 1 for the same image.
package com.jalralio.sdk;

public class FaceRecognizer2 {

    private static final int SIZE = 64;
    private static final int GRID = 4;
    private static final int BINS = 59;
    private static final double EYE_LEFT_X = 20;
    private static final double EYE_RIGHT_X = 44;
    private static final double EYE_Y = 24;
    private static final int[] UNIFORM_BIN = new int[256];

    static {
        int next = 0;
        for (int code = 0; code < 256; code++) {
            int rotated = ((code << 1) | (code >> 7)) & 0xff;
            UNIFORM_BIN[code] = Integer.bitCount(code ^ rotated) <= 2 ? next++ : -1;
        }
        for (int code = 0; code < 256; code++) {
            if (UNIFORM_BIN[code] < 0) {
                UNIFORM_BIN[code] = next; // one shared bin for the non-uniform patterns
            }
        }
    }

    /** The model file is not read: the stand-in needs none. */
    public FaceRecognizer2(String modelPath) {
    }

    /** @return similarity in [0, 1]; 0 when either face cannot be used */
    public float Compare(JalralioImageData img1, JalralioPointF[] points1, JalralioImageData img2, JalralioPointF[] points2) {
        double[] f1 = describe(img1, points1);
        double[] f2 = describe(img2, points2);
        if (f1 == null || f2 == null) {
            return 0f;
        }
        double m1 = 0;
        double m2 = 0;
        for (int i = 0; i < f1.length; i++) {
            m1 += f1[i];
            m2 += f2[i];
        }
        m1 /= f1.length;
        m2 /= f2.length;
        double dot = 0;
        double n1 = 0;
        double n2 = 0;
        for (int i = 0; i < f1.length; i++) {
            double a = f1[i] - m1;
            double b = f2[i] - m2;
            dot += a * b;
            n1 += a * a;
            n2 += b * b;
        }
        if (n1 == 0 || n2 == 0) {
            return 0f;
        }
        return (float) Math.max(0, Math.min(1, dot / Math.sqrt(n1 * n2)));
    }

    /** Square roots of the per-cell LBP histograms of the eye-aligned crop. */
    private static double[] describe(JalralioImageData img, JalralioPointF[] points) {
        if (img == null || !img.usable() || points == null || points.length < 2
                || points[0] == null || points[1] == null) {
            return null;
        }
        double ex = points[1].x - points[0].x;
        double ey = points[1].y - points[0].y;
        double scale = Math.sqrt(ex * ex + ey * ey) / (EYE_RIGHT_X - EYE_LEFT_X);
        if (scale == 0) {
            return null;
        }
        double cos = ex / (EYE_RIGHT_X - EYE_LEFT_X);
        double sin = ey / (EYE_RIGHT_X - EYE_LEFT_X);
        int[] crop = new int[SIZE * SIZE];
        for (int v = 0; v < SIZE; v++) {
            for (int u = 0; u < SIZE; u++) {
                double du = u - EYE_LEFT_X;
                double dv = v - EYE_Y;
                int sx = (int) Math.round(points[0].x + cos * du - sin * dv);
                int sy = (int) Math.round(points[0].y + sin * du + cos * dv);
                sx = Math.max(0, Math.min(img.width - 1, sx));
                sy = Math.max(0, Math.min(img.height - 1, sy));
                crop[v * SIZE + u] = img.grey(sx, sy);
            }
        }
        double[] feature = new double[GRID * GRID * BINS];
        int cell = (SIZE - 2) / GRID;
        int[] dx = {-1, 0, 1, 1, 1, 0, -1, -1};
        int[] dy = {-1, -1, -1, 0, 1, 1, 1, 0};
        for (int y = 1; y < SIZE - 1; y++) {
            for (int x = 1; x < SIZE - 1; x++) {
                int c = crop[y * SIZE + x];
                int code = 0;
                for (int k = 0; k < 8; k++) {
                    if (crop[(y + dy[k]) * SIZE + x + dx[k]] >= c) {
                        code |= 1 << k;
                    }
                }
                int gx = Math.min(GRID - 1, (x - 1) / cell);
                int gy = Math.min(GRID - 1, (y - 1) / cell);
                feature[(gy * GRID + gx) * BINS + UNIFORM_BIN[code]]++;
            }
        }
        for (int i = 0; i < feature.length; i++) {
            feature[i] = Math.sqrt(feature[i]);
        }
        return feature;
    }
}
