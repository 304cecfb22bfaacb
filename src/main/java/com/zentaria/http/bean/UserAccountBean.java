package com.zentaria.http.bean;

/**
 * The account the web login page hands over (stored as KEY_USERACCOUNT_INFO).
 */
public class UserAccountBean {
    private String TID;
    private String password;
    private String account;
    private String userType;

    public String getTID() {
        return TID;
    }

    public String getPassword() {
        return password;
    }

    public String getAccount() {
        return account;
    }

    public String getUserType() {
        return userType;
    }
}
