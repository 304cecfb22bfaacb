/*
 * Renders text as a square QR code bitmap with a logo laid over its centre. ZXing encodes the
 * content into a module matrix at high error correction, and the logo is scaled to a box sized
 * from the requested width. One loop then fills an ARGB pixel array, taking logo pixels inside the
 * centre box and black or white from the matrix everywhere else.
 */
package com.zentaria.caa.ipebg.eprotal.mine.qr;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * @description: 二维码工具类
 */
public class QrCodeUtil {
    //二维码中间图标大小
    public static int logoSize = 50;

    /**
     * @param string 二维码内容
     * @param width  二维码的宽和高
     * @param logo   中间的图标
     */
    public static Bitmap encodeQrCode(String string, int width, Bitmap logo) {
        Bitmap result = null;
        try {
            // Half the side of the logo box, rewritten on every call, so the static field keeps
            // the last value: width 500 gives 50, and the logo covers about 100 by 100 pixels.
            logoSize = width / 10;
            // Level H lets readers recover the modules the logo hides, UTF-8 keeps non-ASCII text
            // intact, and margin 1 leaves a one-module quiet zone.
            Hashtable<EncodeHintType, Object> params = new Hashtable<>();
            //字符转码格式设置
            params.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //容错率设置
            params.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //空白边距设置
            params.put(EncodeHintType.MARGIN, 1);
            //字符串转换成二进制图片
            BitMatrix matrix = new QRCodeWriter().encode(string, BarcodeFormat.QR_CODE, width, width,
                    params);
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int[] pixels;
            int halfWidth = matrixWidth / 2;
            int halfHeight = matrixHeight / 2;
            Matrix logoScale = new Matrix();
            // Scales the logo to 2*logoSize on each side; logo must be non-null because its size
            // is read here.
            logoScale.setScale(logoSize * 2.0f / logo.getWidth(), logoSize * 2.0f / logo.getHeight());
            Bitmap scaledLogo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(),
                    logo.getHeight(), logoScale, false);
            pixels = new int[width * width];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    // The bounds are strict. With width 500 and logoSize 50, x runs 201..299, so
                    // the logo index x-250+50 runs 1..99 and stays inside the scaled logo.
                    if (x > halfWidth - logoSize && x < halfWidth + logoSize && y > halfHeight - logoSize && y < halfHeight + logoSize) {
                        pixels[y * width + x] = scaledLogo.getPixel(x - halfWidth + logoSize, y - halfHeight + logoSize);
                    } else {
                        if (matrix.get(x, y)) { //二维码黑色模块
                            pixels[y * width + x] = 0xff000000;
                        } else { //空白处为白色
                            pixels[y * width + x] = 0xffffffff;
                        }
                    }

                }
            }

            result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            //通过像素数组生成bitmap
            result.setPixels(pixels, 0, width, 0, 0, width, width);
            return result;
        } catch (WriterException e) {
            e.printStackTrace();
            // An encoding failure yields null, so callers must check the result.
            return null;
        }
    }
}
