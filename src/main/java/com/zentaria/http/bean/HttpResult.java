package com.zentaria.http.bean;

/**
 * Wrapper of every app API reply: state ("SUCCESS", "TOKEN_UNVALID", ...), msg and data.
 */
public class HttpResult<T> {
    private String state;
    private String msg;
    private T data;
    private String result;

    public String getState() {
        return state;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public String getResult() {
        return result;
    }
}
