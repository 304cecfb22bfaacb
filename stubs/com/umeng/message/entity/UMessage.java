// Stand-in for UMessage of the Umeng push SDK (com.umeng.umsdk:push), which cannot be had here
// (see BUILD-NOTES.md). Written from the app's callers (PushHelper) and PushAgent's stand-in.
package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * A push message, built from its JSON form, e.g.
 * {"display_type":"notification","title":"..","text":"..","after_open":"go_activity"}.
 * display_type "custom" marks a message for the app alone (no notification; its content is in
 * getRaw()); after_open says what a tap on the notification does: "go_app", "go_activity"
 * (activity names the class) or "go_custom".
 */
public class UMessage {

    public static final String DISPLAY_TYPE_NOTIFICATION = "notification";
    public static final String DISPLAY_TYPE_CUSTOM = "custom";
    public static final String NOTIFICATION_GO_APP = "go_app";
    public static final String NOTIFICATION_GO_ACTIVITY = "go_activity";
    public static final String NOTIFICATION_GO_CUSTOM = "go_custom";

    public String display_type;
    public String title;
    public String text;
    public String after_open;
    public String activity;

    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        this.display_type = raw.optString("display_type", DISPLAY_TYPE_NOTIFICATION);
        this.title = raw.optString("title");
        this.text = raw.optString("text");
        this.after_open = raw.optString("after_open", NOTIFICATION_GO_APP);
        this.activity = raw.optString("activity");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
