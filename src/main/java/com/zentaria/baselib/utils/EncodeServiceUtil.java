/*
 * Derives a 32-character AES key from a shared key string, a route number and a ddHHmm clock
 * reading, then decrypts URL-encoded Base64 text with AES256Cipher. decryptWithTimeFallback tries
 * the given time first. If that gives an empty string, it retries with the clock one minute
 * earlier and then one minute later.
 */
package com.zentaria.baselib.utils;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.StringUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EncodeServiceUtil {


    /**
     * Formats in the default zone; callers first subtract the raw zone offset, so the digits read
     * as UTC time without a daylight-saving adjustment.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("ddHHmm");

    /**
     * @param routeId         路线id，超过5位时取后5位
     * @param str_aesEncryled AES256加密的内容（URL编码）
     * @param key             由多个基础key串接起来
     * @param time            时间(可传空，系统将取当前时间，格式：ddHHmm，日时分)
     *
     *                        业务逻辑：
     *                        将key重复拼接至长度不少于116；
     *                        时间字符串反转后转为数字，与路线id数字相加后取立方根(Math.cbrt)；
     *                        立方根的整数部分和小数前两位分别作为偏移，各截取16位拼成AES密钥；
     *                        解密结果为空时，再用前后各一分钟的时间重试
     * @return 解密后的内容，失败时为空字符串
     */
    public static String decryptWithTimeFallback(String routeId, String str_aesEncryled, String key, String time) {
        CLogUtil.log("", "saveCrashInfo2File-----" + false);
        System.out.println("111");
        String decrypt = decryptAtTime(routeId, str_aesEncryled, key, time);
        if (StringUtils.isEmpty(decrypt)) {
            Long currentTimeStamp = System.currentTimeMillis();
            //减1分钟
            Long earlierTimestamp = currentTimeStamp - 1 * 60 * 1000 - TimeZone.getDefault().getRawOffset();
            Date date = new Date(earlierTimestamp);
            // The retries use the current clock even when the caller passed an explicit time.
            decrypt = decryptAtTime(routeId, str_aesEncryled, key, timeFormat.format(date));
            if (StringUtils.isEmpty(decrypt)) {//如果还是空，加一分钟试试
                Long laterTimestamp = currentTimeStamp + 1 * 60 * 1000 - TimeZone.getDefault().getRawOffset();
                Date date2 = new Date(laterTimestamp);
                decrypt = decryptAtTime(routeId, str_aesEncryled, key, timeFormat.format(date2));

            }
        }
        return decrypt;
    }


    public static String decryptAtTime(String routeId, String str_aesEncryled, String key, String time) {
        System.out.println("saveCrashInfo2File4444" + routeId);
        StringBuilder aseKeystr = new StringBuilder(key);
        // Doubling keeps the key repeating, so "abc" grows 3, 6, 12 … 192. The key must be
        // non-empty for this loop to end.
        while (aseKeystr.length() < 116) {
            aseKeystr.append(aseKeystr);
        }
        System.out.println("saveCrashInfo2File555" + routeId);

        if (StringUtils.isEmpty(time)) {
            Date date = new Date(System.currentTimeMillis() - TimeZone.getDefault().getRawOffset());
            time = timeFormat.format(date);

        }
        String str_invertTime
                = new StringBuilder(time).reverse().toString();

        Integer tempKey;
        Integer timeKeyInt;
        if (routeId.length() > 5) {
            tempKey = Integer.parseInt(routeId.substring(routeId.length() - 5));
        } else {
            tempKey = Integer.parseInt(routeId);
        }
        // routeId and the reversed time must be decimal numbers; otherwise NumberFormatException
        // propagates, since this code is outside the try.
        timeKeyInt = Integer.parseInt(str_invertTime);

        Double cubeRoot = Math.cbrt((timeKeyInt + tempKey));
        Integer integerOffset = (int) (cubeRoot / 1);//取整
        Double fraction = (cubeRoot % 1 * 100) / 1;//取余*100

        // Example: time 011230 reverses to 32110, and route 1234567 keeps 34567. The sum 66677 has
        // a cube root of about 40.550, so the key is characters 40–55 plus characters 55–70.
        Integer fractionOffset = fraction.intValue();

        //拼接AES密钥
        String result_Key = aseKeystr.substring(integerOffset, integerOffset + 16)
                + aseKeystr.substring(fractionOffset, fractionOffset + 16);
        String decrypted = "";
        try {
            // Single-argument URLDecoder uses the platform charset and turns a literal '+' into a
            // space; a decrypt failure leaves the result as "".
            String encodeString = URLDecoder.decode(str_aesEncryled);
            decrypted = AES256Cipher.decrypt(encodeString, result_Key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("saveCrashInfo2File666" + routeId);
        return decrypted;
    }
}
