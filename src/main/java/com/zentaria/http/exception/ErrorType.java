package com.zentaria.http.exception;

/**
 * 自定义异常
 */
public interface ErrorType {
    /**
     * Failure codes start at 1000, so none of them collides with SUCCESS.
     */
    int SUCCESS = 0;//成功

    /**
     * 未知错误
     */
    int UNKNOWN = 1000;
    /**
     * 解析错误
     */
    int PARSE_ERROR = 1001;
    /**
     * 网络错误
     */
    int NETWORD_ERROR=1002;

    /**
     * 协议错误
     */
    int HTTP_ERROR =1003;

}
