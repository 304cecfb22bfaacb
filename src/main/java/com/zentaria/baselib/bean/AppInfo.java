/*
 * Holds one application entry: download and install data, server app-list settings and client-side
 * grouping flags, all as public fields that also have plain accessors. copy builds a new entry
 * field by field and rewrites the link onto the current server base through
 * AppUtils.resolveServerUrl, so a copy made after the server is switched points at the new base.
 * toJson writes only the package, entry, link and md5 values as a JSON string.
 */
package com.zentaria.baselib.bean;

import com.zentaria.baselib.AppUtils;

import org.json.JSONObject;

/**
 * No setter checks its input, so any value, including null, is stored as given.
 */
public class AppInfo {
    public String appId;
    /**
     * versionCode, progress, count, isAdd and isCommon are ints that read 0 until set, while every
     * String field reads null.
     */
    public int versionCode;
    public String appVersion;
    public String label;
    public String entry;
    public String platform;
    public String sourceUrl;
    public String link;
    public String iconUrl;
    public String fileName;
    public String md5;
    public String checksum;
    public String remark;
    public String extra;
    public String size;
    public String description;
    public String installPath;
    public String signature;
    public String updateTime;
    public String category;
    public String summary;
    public String status;
    public String title;
    public String type;
    public String localPath;
    public String icon;
    public String author;
    public String language;
    public String displayName;
    public int progress;
    public int count;
    /**
     * packageName is written out by toJson but is not carried over by copy.
     */
    public String packageName;
    /**
     * The fields below are filled from the app list the server sends (APPresenter). validType is
     * "notValid", "face", "password" or "faceAndPassword"; isShowTitle and showWatermark are "Y"
     * or not.
     */
    public String appCode;
    /**
     * appAddress is copied unchanged, unlike link, so it is not rebased onto the current server.
     */
    public String appAddress;
    public String appType;
    public String appName;
    public String spoon;
    public String device;
    public String deviceNo;
    public String showWatermark;
    public String passwordValid;
    public String matchExpress;
    public String validType;
    public String isShowTitle;
    /**
     * Set on the client only: isAdd 1 shows an item's add/remove icon, isCommon 1 marks an item
     * of the common-apps group, and sort is its place there as text.
     */
    public int isAdd;
    public int isCommon;
    public String sort;

    public void setType(String type) {
        this.type = type;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public int getProgress() {
        return progress;
    }

    public int getCount() {
        return count;
    }

    public String getCategory() {
        return category;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Copies fields one by one. packageName, size, progress, count, installPath, displayName and
     * category are not copied and stay null or 0 in the result, so a caller that needs them must
     * set them again.
     */
    public AppInfo copy() {
        AppInfo bean = new AppInfo();
        // link is the only field changed on the way. A link on either known portal base is rebased
        // onto the stored base, and a null, empty or unrelated link is kept as is. Calling copy
        // may also choose and store a server base if none is stored yet.
        bean.setLink(AppUtils.resolveServerUrl(this.link));
        bean.setAppVersion(this.appVersion);
        bean.setIcon(this.icon);
        bean.setSourceUrl(this.sourceUrl);
        bean.setAppId(this.appId);
        bean.setLabel(this.label);
        bean.setSignature(this.signature);
        bean.setFileName(this.fileName);
        bean.setDescription(this.description);
        bean.setUpdateTime(this.updateTime);
        bean.setStatus(this.status);
        bean.setLanguage(this.language);
        bean.setTitle(this.title);
        bean.setEntry(this.entry);
        bean.setPlatform(this.platform);
        bean.setMd5(this.md5);
        bean.setIconUrl(this.iconUrl);
        bean.setVersionCode(this.versionCode);
        bean.setLocalPath(this.localPath);
        bean.setSummary(this.summary);
        bean.setAuthor(this.author);
        // checksum, type, remark and extra are read without this., but they still come from the
        // source object, as no local variable shadows them here.
        bean.setChecksum(checksum);
        bean.setType(type);
        bean.setRemark(remark);
        bean.setExtra(extra);
        // The server app-list fields are copied as they are, so the copy keeps the same
        // validation, title and watermark settings.
        bean.setAppCode(this.appCode);
        bean.setAppAddress(this.appAddress);
        bean.setAppType(this.appType);
        bean.setAppName(this.appName);
        bean.setSpoon(this.spoon);
        bean.setDevice(this.device);
        bean.setDeviceNo(this.deviceNo);
        bean.setShowWatermark(this.showWatermark);
        bean.setPasswordValid(this.passwordValid);
        bean.setMatchExpress(this.matchExpress);
        bean.setValidType(this.validType);
        bean.setIsShowTitle(this.isShowTitle);
        // The client grouping values are copied too, so the copy keeps its add icon state and its
        // place in the common-apps group.
        bean.setIsAdd(this.isAdd);
        bean.setIsCommon(this.isCommon);
        bean.setSort(this.sort);
        return bean;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLink() {
        return link;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDescription() {
        return description;
    }

    public String getEntry() {
        return entry;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSize() {
        return size;
    }

    public String getInstallPath() {
        return installPath;
    }

    /**
     * Serialises four fields into a JSON string. A null field is left out of the object, since
     * JSONObject.put drops the key when given a null value.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            // The key is written as peckage, and readers of this JSON must use that exact name.
            object.put("peckage", packageName);
            object.put("entry", entry);
            object.put("link", link);
            object.put("md5", md5);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws. The caller then gets null, not an empty
        // object.
        return null;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getIcon() {
        return icon;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppAddress() {
        return appAddress;
    }

    public void setAppAddress(String appAddress) {
        this.appAddress = appAddress;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSpoon() {
        return spoon;
    }

    public void setSpoon(String spoon) {
        this.spoon = spoon;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getShowWatermark() {
        return showWatermark;
    }

    public void setShowWatermark(String showWatermark) {
        this.showWatermark = showWatermark;
    }

    public void setPasswordValid(String passwordValid) {
        this.passwordValid = passwordValid;
    }

    public String getMatchExpress() {
        return matchExpress;
    }

    public void setMatchExpress(String matchExpress) {
        this.matchExpress = matchExpress;
    }

    public String getValidType() {
        return validType;
    }

    public void setValidType(String validType) {
        this.validType = validType;
    }

    public String getIsShowTitle() {
        return isShowTitle;
    }

    public void setIsShowTitle(String isShowTitle) {
        this.isShowTitle = isShowTitle;
    }

    /**
     * isAdd and isCommon are plain ints and are not limited to 0 and 1 by this class.
     */
    public int getIsAdd() {
        return isAdd;
    }

    public void setIsAdd(int isAdd) {
        this.isAdd = isAdd;
    }

    public void setIsCommon(int isCommon) {
        this.isCommon = isCommon;
    }

    /**
     * sort holds the place as a String. Comparing two values as text puts 10 before 9, so ordering
     * them numerically needs parsing first.
     */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
