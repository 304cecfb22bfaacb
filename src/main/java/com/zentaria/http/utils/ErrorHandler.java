/*
 * Sorts a throwable by type into an ApiException and returns only its message text. The checks run
 * in order: HTTP errors first, then parse errors, then IOException. An IOException gets the
 * connection-failure text only when no earlier check matched it.
 */
package com.zentaria.http.utils;

import com.google.gson.JsonParseException;
import com.zentaria.http.exception.ApiException;
import com.zentaria.http.exception.ErrorType;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * Turns a request failure into a message for the user.
 */
public class ErrorHandler {

    public static String getErrorMessage(Throwable e) {
        ApiException ex;
        if (e instanceof HttpException) {
            ex = new ApiException(e, ErrorType.HTTP_ERROR);
            // The message ends with the status code, e.g. the network-error text followed by 404.
            ex.message = "网络错误:" + ((HttpException) e).code();
        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
            ex = new ApiException(e, ErrorType.PARSE_ERROR);
            ex.message = "解析错误";
        } else if (e instanceof IOException) {
            ex = new ApiException(e, ErrorType.NETWORD_ERROR);
            ex.message = "网络连接失败";
        } else {
            ex = new ApiException(e, ErrorType.UNKNOWN);
            // A null throwable gets the unknown-error text; any other throwable passes on its own
            // message, which may itself be null.
            ex.message = e == null ? "未知错误" : e.getMessage();
        }
        return ex.message;
    }
}
