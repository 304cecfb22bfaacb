/*
 * Fields have getters only, with no setters or constructor, so only reflective deserialization can
 * fill them, and they stay unchanged afterwards.
 */
package com.zentaria.http.bean;

/**
 * The logged-in user's profile.
 */
public class LoginUserInfo {
    private String empNo;
    private String empName;
    private String deptName;
    private String picUrl;

    public String getEmpNo() {
        return empNo;
    }

    public String getEmpName() {
        return empName;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
