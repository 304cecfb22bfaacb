/*
 * A two-level model for a collapsible list: a group holds rows of ChildEntity, and each row holds
 * apps. The expand flag is only stored, so setting it redraws nothing and whoever flips it must
 * refresh the list.
 */
package com.zentaria.http.bean;

import java.util.List;

/**
 * An app group: its title, whether it is expanded, and its rows.
 */
public class ExpandableGroupEntity {
    private String text;
    private boolean expand;
    private List<ChildEntity> children;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public List<ChildEntity> getChildren() {
        return children;
    }

    public void setChildren(List<ChildEntity> children) {
        this.children = children;
    }
}
