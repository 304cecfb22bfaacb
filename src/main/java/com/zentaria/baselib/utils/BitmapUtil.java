/*
 * Bitmap helpers that decode from raw bytes, Base64 text or a file, shrink the encoded size, and
 * save to the device image store. decodeScaledFile reads a file twice. The first pass reads only
 * its bounds, which calculateInSampleSize turns into a subsampling factor aimed at a 320×240
 * frame, and the second pass reads the pixels at that factor.
 */
package com.zentaria.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    /**
     * @Title decodeBytes
     * @describe 将byte数组转换为位图
     */
    public static Bitmap decodeBytes(byte[] buff) {
        Bitmap bitmap = null;
        // An empty array returns null without decoding; a null array throws NullPointerException
        // here, and undecodable bytes also give null.
        if (buff.length != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;// 默认值是ARGB_8888
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length,
                    options);
        }
        return bitmap;
    }

    /**
     * @Title decodeScaledFile
     * @describe 根据指定的分辨率获取bitmap
     */
    public static Bitmap decodeScaledFile(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        //当inJustDecodeBounds设置为true的时候,BitmapFactory只会解析图片的宽高信息并不会去真正的加载图片,
        // 所以执行完后,options参数里会包含图片的一些信息,如宽高
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        //设置inSampleSize的值代表高宽是原始高宽的inSampleSize分之一,inSampleSize越大图片就越模糊
        int max_width = 320;
        int max_height = 240;
        // calculateInSampleSize reads outWidth and outHeight, so the bounds-only pass must run
        // first.
        options.inSampleSize = calculateInSampleSize(options, max_width, max_height);
        options.inJustDecodeBounds = false;
        //最后把options参数传入BitmapFactory的decodeFile方法即可
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * @Title compressUnderLimit
     * @describe 将位图压缩至指定的大小
     */
    public static Bitmap compressUnderLimit(Bitmap bmp) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        // The limit is on JPEG byte size, 2,097,152 bytes. Quality steps 98, 96 and so on, so
        // there are at most 50 re-encodes, and at 0 the loop stops even if the data is still
        // larger.
        while (baos.toByteArray().length > 2 * 1024 * 1024 && quality > 0) {
            baos.reset();// 重置baos即清空baos
            quality -= 2;// 每次都减少2
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里按quality压缩，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // Re-decoded from JPEG, so any alpha channel is lost while pixel dimensions stay the same.
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }

    /**
     * @Title calculateInSampleSize
     * @describe 此函数由decodeScaleFile调用,用于计算BitmapFactory的缩放值
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // 获取options参数的高宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // 根据高宽的比例中较大的值获取整数的inSampleSize
        if (height > maxHeight || width > maxWidth) {
            final int heightRatio = Math.round((float) height / (float) maxHeight);
            final int widthRatio = Math.round((float) width / (float) maxWidth);

            // Example: 1280×960 gives round(960/240)=4 and round(1280/320)=4, so 4; 1000×300 gives
            // 1 and 3, so 3, which the decoder rounds down to 2. A failed bounds read leaves both
            // sizes at -1, giving 1.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * @Title decodeBase64
     * @describe 将图片数据解码为位图
     */
    public static Bitmap decodeBase64(String strBase64) {
        // 将base64字符解码
        byte[] bytes = Base64.decode(strBase64, Base64.DEFAULT);
        // Malformed Base64 throws IllegalArgumentException; valid Base64 that is not an image
        // returns null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    //将图片保存到本地相册
    public static void saveToGallery(Context context,Bitmap bitmap){
        if (bitmap == null) {
            return ;
        }
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
    }
}
