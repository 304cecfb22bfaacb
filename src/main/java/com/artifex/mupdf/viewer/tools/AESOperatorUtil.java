/*
 * Decrypts a whole file with AES in CBC mode with PKCS5 padding, using the key and IV strings held
 * on a lazily created shared instance. The plaintext comes back as one byte array. Callers use
 * getInstance().decrypt(file), and any failure returns null instead of throwing.
 */
package com.artifex.mupdf.viewer.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESOperatorUtil {
    /**
     * The key and IV become bytes in the platform default charset. AES accepts only a 16, 24 or 32
     * byte key and CBC needs a 16 byte IV, so other lengths make cipher.init throw and decrypt
     * return null.
     */
    public String key = "REPLACE_WITH_KEY";
    public String iv = "REPLACE_WITH_IV_";
    public static AESOperatorUtil instance;

    public static AESOperatorUtil getInstance(){
        if(instance == null){
            instance =  new AESOperatorUtil();
        }
        return instance;
    }

    public byte[] decrypt(File encryFile) {
        try {
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            FileInputStream inputStream = new FileInputStream(encryFile);
            byte[] cipherBuffer = new byte[524304];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            CipherInputStream cin = new CipherInputStream(inputStream, cipher);

            int readLength;
            // Reads decrypted chunks until end of stream. Padding is checked and stripped as the
            // last block is read, and the whole plaintext is held in memory before it is returned.
            while ((readLength = cin.read(cipherBuffer)) != -1) {
                byteArrayOutputStream.write(cipherBuffer, 0, readLength);
            }
            inputStream.close();
            byteArrayOutputStream.close();
            return  byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
