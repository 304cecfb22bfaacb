/*
 * Decrypts Base64 AES/CBC/PKCS5Padding ciphertext into UTF-8 text, either with the class-wide
 * default key and IV or with a key and IV the caller passes in. Key bytes come from US-ASCII and
 * IV bytes from the platform default charset. Every failure, from bad Base64 to a wrong key or
 * padding, is caught and reported as null.
 */
package com.zentaria.baselib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESOperatorUtil {
    public static AESOperatorUtil instance;
    //默认密匙
    public static String defaultKey = "PLACEHOLDER_KEY1";
    public static String defaultIv = "PLACEHOLDER_IV01";
    //本项目约定一致的key
    public String key = "PLACEHOLDER_KEY2";
    //本项目约定一致的iv
    public String iv = "PLACEHOLDER_IV02";

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static AESOperatorUtil getInstance() {
        if (instance == null) {
            instance = new AESOperatorUtil();
        }
        return instance;
    }

    /**
     * 解密 AES CBC PKCS5Padding
     *
     * @param data 传入的密文
     * @return 明文，失败时返回 null
     */
    public static String decryptWithDefaultKey(String data) {
        try {
            // The key must encode to 16, 24 or 32 ASCII bytes; any other length fails in init and
            // the catch returns null.
            byte[] raw = defaultKey.getBytes(StandardCharsets.US_ASCII);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(defaultIv.getBytes()));

            byte[] cipherText = Base64.decode(data, Base64.DEFAULT);
            byte[] bytes = cipher.doFinal(cipherText);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 使用指定的key和iv解密 AES CBC PKCS5Padding
     *
     * @param data 传入的密文
     * @param key 密钥
     * @param iv 向量
     * @return 明文，失败时返回 null
     */
    public String decryptWithKey(String data,String key,String iv) {
        try {
            byte[] raw = key.getBytes(StandardCharsets.US_ASCII);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV string must yield exactly 16 bytes, or init throws and the method returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));

            byte[] cipherText = Base64.decode(data, Base64.NO_WRAP);
            byte[] bytes = cipher.doFinal(cipherText);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
