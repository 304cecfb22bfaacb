package com.zentaria.http.bean;

/**
 * Named by AppRetrofitClient's imports only; no member of it is used.
 */
public class AppRecordRequestBean {
}
