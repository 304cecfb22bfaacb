package com.zentaria.baselib.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class CharacterDecoder {

    /** Return the number of bytes per atom */
    public abstract int bytesPerAtom();

    /** Return the number of bytes per line */
    public abstract int bytesPerLine();

    /** decode the beginning of the buffer */
    public void decodeBufferPrefix(PushbackInputStream aStream,
            OutputStream bs) throws IOException {
    }

    /** decode the suffix of the buffer */
    public void decodeBufferSuffix(PushbackInputStream aStream,
            OutputStream bs) throws IOException {
    }

    /** decode the prefix of each line */
    public int decodeLinePrefix(PushbackInputStream aStream, OutputStream bs)
            throws IOException {
        return bytesPerLine();
    }

    /** decode the suffix of each line */
    public void decodeLineSuffix(PushbackInputStream aStream, OutputStream bs)
            throws IOException {
    }

    /** decode and write the data represented by one atom of encoded input */
    public abstract void decodeAtom(PushbackInputStream aStream,
            OutputStream bs, int l) throws IOException;

    /**
     * Read up to byteCount bytes from the stream into the buffer at offset
     */
    public int readBytes(InputStream aStream, byte tmpbuffer[], int offset,
            int byteCount) throws IOException {
        int numread;

        for (numread = 0; numread < byteCount; numread++) {
            int ch;
            if ((ch = aStream.read()) == -1) {
                return numread == 0 ? -1 : numread;
            }
            tmpbuffer[numread + offset] = (byte) ch;
        }
        return byteCount;
    }

    /**
     * Decode the contents of the inputStream into the specified outputStream
     */
    public void decodeBuffer(InputStream anInputStream, OutputStream aos)
            throws IOException {
        int j;
        PushbackInputStream aStream;

        int totalBytes = 0;

        aStream = new PushbackInputStream(anInputStream);
        decodeBufferPrefix(aStream, aos);
        try {
            while (true) {

                int length = decodeLinePrefix(aStream, aos);
                for (j = 0; (j + bytesPerAtom()) < length; j += bytesPerAtom()) {
                    decodeAtom(aStream, aos, bytesPerAtom());
                    totalBytes += bytesPerAtom();
                }
                if ((j + bytesPerAtom()) == length) {
                    decodeAtom(aStream, aos, bytesPerAtom());
                    totalBytes += bytesPerAtom();
                } else {
                    decodeAtom(aStream, aos, length - j);
                    totalBytes += (length - j);
                }
                decodeLineSuffix(aStream, aos);
            }
        } catch (IOException ioe) {
        }

        decodeBufferSuffix(aStream, aos);

    }

    /**
     * Alternate decode interface that take a String containting encoding bytes
     * and decode them into a byte array.
     * 
     * @param inputString
     *            the String containing the encoded data
     */
    public byte decodeBuffer(String inputString)[] throws IOException {
        byte inputBuffer[] = new byte[inputString.length()];
        inputString.getBytes(0, inputString.length(), inputBuffer, 0);

        ByteArrayInputStream inStream = new ByteArrayInputStream(inputBuffer);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        decodeBuffer(inStream, outStream);
        return outStream.toByteArray();
    }

}
