/*
 * Checked exception pairing a wrapped cause with a public integer code.
 */
package com.zentaria.http.exception;

public class ApiException extends Exception {

    public String message;
    public int code;


    public ApiException(Throwable cause,int code) {
        super(cause);
        this.code = code;
    }
}
