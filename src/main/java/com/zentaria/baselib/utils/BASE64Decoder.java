package com.zentaria.baselib.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Base64 解码 (RFC 2045 alphabet). Line breaks and blanks between characters are skipped, "="
 * ends an atom. The end of input shows as CEStreamExhausted, which CharacterDecoder.decodeBuffer
 * takes as the end of decoding.
 */
public class BASE64Decoder extends CharacterDecoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Four characters carry three bytes. */
    @Override
    public int bytesPerAtom() {
        return 4;
    }

    @Override
    public int bytesPerLine() {
        return 72;
    }

    /**
     * Reads up to length characters (blanks not counted) and writes the one to three bytes they
     * carry.
     */
    @Override
    public void decodeAtom(PushbackInputStream aStream, OutputStream bs, int length) throws IOException {
        int[] values = new int[4];
        int count = 0;
        int read = 0;
        while (read < length) {
            int ch = aStream.read();
            if (ch == -1) {
                if (read == 0) {
                    throw new CEStreamExhausted();
                }
                break;
            }
            if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
                continue;
            }
            read++;
            if (ch == '=') {
                continue;
            }
            int value = ALPHABET.indexOf(ch);
            if (value < 0) {
                throw new CEFormatException("BASE64Decoder: bad character " + (char) ch);
            }
            if (count < 4) {
                values[count++] = value;
            }
        }
        if (count == 0) {
            return;
        }
        if (count == 1) {
            throw new CEFormatException("BASE64Decoder: not enough bits in the last atom");
        }
        bs.write((values[0] << 2) | (values[1] >> 4));
        if (count > 2) {
            bs.write(((values[1] & 0xf) << 4) | (values[2] >> 2));
        }
        if (count > 3) {
            bs.write(((values[2] & 0x3) << 6) | values[3]);
        }
    }
}
