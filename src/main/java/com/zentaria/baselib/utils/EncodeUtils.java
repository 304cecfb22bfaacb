package com.zentaria.baselib.utils;

/**
 * 加密功能
 */

public class EncodeUtils {

    /**
     * @param key  加密key
     * @param text 需要加密的文本
     * @return
     */
    public static String encrypt(String key, String text) throws Exception {

        return AES256Cipher.encrypt(text, key);

    }
}
