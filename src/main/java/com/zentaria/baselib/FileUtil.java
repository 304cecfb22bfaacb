/*
 * Copies an input stream into a named file under a directory, creates the directory path when it
 * is absent, and returns the written file.
 */
package com.zentaria.baselib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * Only a null stream returns null. A directory that can't be made or a failed read or write
     * throws the IOException.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File writeFile(String dirPath, String fileName, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        // Any existing file with that name is truncated and overwritten.
        try (FileOutputStream fos = new FileOutputStream(file);) {
            byte[] byteArray = new byte[1024];
            int i;
            // The caller's stream is closed here when copying ends, even when copying fails.
            try (InputStream in = inputStream) {
                while ((i = in.read(byteArray)) != -1) {
                    // Only the i bytes just read are written, so a short final chunk adds no stale
                    // data.
                    fos.write(byteArray, 0, i);
                }
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return file;
    }

}
