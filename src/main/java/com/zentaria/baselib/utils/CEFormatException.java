/*
 * A checked IOException that only carries a caller-supplied message.
 */
package com.zentaria.baselib.utils;

import java.io.IOException;

public class CEFormatException extends IOException {

    public CEFormatException(String s) {
        super(s);
    }

}
