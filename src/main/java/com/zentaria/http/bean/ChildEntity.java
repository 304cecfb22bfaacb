package com.zentaria.http.bean;

import com.zentaria.baselib.bean.AppInfo;

import java.util.List;

/**
 * One row of apps inside an app group.
 */
public class ChildEntity {
    private List<AppInfo> children;

    public List<AppInfo> getChildren() {
        return children;
    }

    public void setChildren(List<AppInfo> children) {
        this.children = children;
    }
}
