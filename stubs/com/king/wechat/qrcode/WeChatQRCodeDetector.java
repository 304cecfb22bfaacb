// Stand-in for com.king.wechat.qrcode.WeChatQRCodeDetector (WeChatQRCode, not available here:
// OpenCV native code). Written from the callers MainActivity and ZentariaWebViewActivity.
// Finds every QR code in a bitmap with zxing core and returns one 4x2 Mat of corners per code.
package com.king.wechat.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class WeChatQRCodeDetector {

    private static volatile boolean initialized;

    private WeChatQRCodeDetector() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    /**
     * Decodes every QR code in the bitmap.
     *
     * @param bitmap image to search
     * @param points receives, per code, a Mat of 4 rows (top-left, top-right, bottom-left,
     *               bottom-right) by 2 columns (x, y) in bitmap pixels; may be null
     * @return the decoded texts, in the same order as the points; empty when none
     */
    public static List<String> detectAndDecode(Bitmap bitmap, List<Mat> points) {
        List<String> texts = new ArrayList<>();
        if (bitmap == null) {
            return texts;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            try {
                results = new Result[]{new QRCodeReader().decode(image, hints)};
            } catch (Exception e2) {
                results = new Result[0];
            }
        }
        for (Result result : results) {
            texts.add(result.getText());
            if (points != null) {
                points.add(corners(result.getResultPoints()));
            }
        }
        return texts;
    }

    /**
     * zxing gives the finder pattern centres (bottom-left, top-left, top-right); the fourth
     * corner completes the parallelogram, and each is pushed out by half a finder pattern
     * (3.5 modules) to reach the code's outer corner.
     */
    private static Mat corners(ResultPoint[] rp) {
        Mat mat = new Mat(4, 2);
        if (rp == null || rp.length < 3) {
            return mat;
        }
        float module = rp[1] instanceof FinderPattern ? ((FinderPattern) rp[1]).getEstimatedModuleSize() : 0f;
        float[][] c = {
                {rp[1].getX(), rp[1].getY()},
                {rp[2].getX(), rp[2].getY()},
                {rp[0].getX(), rp[0].getY()},
                {rp[2].getX() + rp[0].getX() - rp[1].getX(), rp[2].getY() + rp[0].getY() - rp[1].getY()}};
        float cx = (c[1][0] + c[2][0]) / 2;
        float cy = (c[1][1] + c[2][1]) / 2;
        for (int i = 0; i < 4; i++) {
            double dx = c[i][0] - cx;
            double dy = c[i][1] - cy;
            double len = Math.sqrt(dx * dx + dy * dy);
            double scale = len > 0 ? 1 + 3.5 * module * Math.sqrt(2) / len : 1;
            mat.put(i, 0, cx + dx * scale, cy + dy * scale);
        }
        return mat;
    }
}
