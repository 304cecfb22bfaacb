/*
 * Computes MD5 digests of a file's content or of text and turns them into hex through toHex.
 */
package com.zentaria.baselib.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 工具类: results are 32 lower-case hex digits.
 */
public class MD5Utils {

    /**
     * MD5 of the file's content, or null when the file cannot be read.
     */
    public static String getFileMd5(String path) {
        // The file is read in 8 KB chunks, so large files never sit whole in memory, and
        // try-with-resources closes the stream on both the success and the error path.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        // Null and empty text return "" at once, without hashing.
        if (text == null || text.isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte to 0..255, so byte -1 prints as ff instead of
            // a sign-extended value; %02x also pads 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
