/*
 * Encrypts UTF-8 text to Base64 AES/CBC/PKCS5Padding ciphertext and decrypts it back, keyed by the
 * UTF-8 bytes of a caller-supplied string. Both methods build their IV from the shared static iv
 * array, so decrypt can only read what encrypt produced while that array stays unchanged.
 */
package com.zentaria.baselib.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

  /**
   * Publicly writable and shared by both methods; 16 bytes matches the AES block size that
   * cipher.init requires for a CBC IV.
   */
  public static byte[] iv = new byte[16];

  public static String decrypt(String text,String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

    byte[] decodeBase64 = Base64.decode(text, Base64.DEFAULT);

    AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
    // The key's UTF-8 byte count picks the AES variant: 16, 24 or 32 bytes give AES-128, 192 or
    // 256, and any other length makes cipher.init throw InvalidKeyException.
    SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, skSpec, ivSpec);
    byte[] decrypted = cipher.doFinal(decodeBase64);

    return new String(decrypted, StandardCharsets.UTF_8);


  }

  public static String encrypt(String text, String key) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    byte[] plaintext = text.getBytes(StandardCharsets.UTF_8);

    AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
    SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");


    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skSpec, ivSpec);
    byte[] encrypted = cipher.doFinal(plaintext);

    // DEFAULT wraps the output every 76 characters and ends it with a newline.
    return Base64.encodeToString(encrypted,Base64.DEFAULT);

  }

}
