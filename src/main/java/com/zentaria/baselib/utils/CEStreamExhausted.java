/*
 * A message-less IOException; thrown inside CharacterDecoder.decodeBuffer's loop, it ends decoding
 * quietly.
 */
package com.zentaria.baselib.utils;

import java.io.IOException;

public class CEStreamExhausted extends IOException {

    public CEStreamExhausted() {
    }

}
