/*
 * Fields are filled through setters only and there are no getters, so if the record is sent
 * through a reflective serializer such as Gson, the field names become the JSON keys and renaming
 * one changes what is sent. Every value, currentTime included, is a string, so the caller chooses
 * its format.
 */
package com.zentaria.http.bean;

/**
 * One click record of an app module, sent in a list to the server.
 */
public class AppRecordBean {
    private String deviceType;
    private String moduleType;
    private String moduleName;
    private String moduleCode;
    private String userType;
    private String currentTime;

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }
}
