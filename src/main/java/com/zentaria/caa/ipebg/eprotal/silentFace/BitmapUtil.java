/*
 * Prepares a captured face bitmap for upload. rotateBitmap turns a frame by a given angle, and
 * scaleBitmap shrinks it to at most 600 pixels wide. encodeBitmapToBase64 scales the image, lowers
 * JPEG quality step by step until the bytes fit a size target, then returns the result as
 * unwrapped Base64 text.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.zentaria.baselib.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * @param degrees 旋转的角度
     * @param bitmap  原bitmap
     * @desc bitmap旋转指定角度
     */
    public static Bitmap rotateBitmap(float degrees, Bitmap bitmap) {
        Matrix m = new Matrix();
        // A zero angle skips the copy and returns the same bitmap object the caller passed in.
        if (degrees != 0f) {
            m.setRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * @descr 按指定规则对bitmap进行缩放
     * @param bit
     * @return Bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bit) {
        if (bit == null)
            return null;
        Matrix m = new Matrix();
        int bWidth = bit.getWidth();
        float scale;
        // Narrow images keep scale 1, and wider ones are shrunk to 600 wide with the aspect ratio
        // kept; e.g. 1200x900 gets 600/1200 = 0.5 and becomes 600x450.
        if (bWidth < 600) {
            scale = 1.0f;
        } else {
            scale = 600.0f / Float.parseFloat("" + bWidth);
        }
        m.postScale(scale, scale);
        return Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), m, true);
    }

    public static String encodeBitmapToBase64(Bitmap image) {
        image = scaleBitmap(image);
        if (image == null)
            return "";
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            int options = 80;
            // Integer division means the loop ends once the JPEG is under 11 KB, since 11263 bytes
            // floors to 10. Quality drops by 2 from 80, and the loop gives up after trying quality
            // 10, so the output can still be larger than the target.
            while (baos.toByteArray().length / 1024 > 10) {
                Log.i("ImageUtils", "bitmap.size=" + baos.toByteArray().length / 1024);
                if (options <= 10)
                    break;
                options -= 2;
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }

            byte[] bytes = baos.toByteArray();
            return Base64Utils.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, so callers get null here but "" for a null input
        // bitmap.
        return null;

    }
}
