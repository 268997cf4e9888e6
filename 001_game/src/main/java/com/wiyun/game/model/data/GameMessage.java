/*
 * Turns one message entry from the server JSON into a GameMessage, which holds the values as
 * private fields set through its setters.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A game message wrapper.
 */
public class GameMessage {

    private String messageId;
    private String appId;
    private String appName;
    private String userId;
    private String username;
    private String avatarUrl;
    private boolean female;
    private String message;
    private String appIcon;
    private long sentTime;

    /**
     * The three ids are required. optString gives an empty string for a missing key, so an absent
     * or empty "id", "app_id" or "user_id" makes the method return null. The object created before
     * this check is then discarded.
     */
    public static GameMessage fromJson(JSONObject json) {
        GameMessage msg = new GameMessage();
        String messageId = json.optString("id");
        String appId = json.optString("app_id");
        String userId = json.optString("user_id");
        if (TextUtils.isEmpty(messageId) ||
                TextUtils.isEmpty(appId) ||
                TextUtils.isEmpty(userId)) {
            return null;
        }
        msg.setMessageId(messageId);
        msg.setAppId(appId);
        msg.setUserId(userId);
        // These optional fields become empty strings when their key is missing.
        msg.setAppName(json.optString("app_name"));
        msg.setAppIcon(json.optString("app_icon"));
        msg.setUsername(json.optString("username"));
        msg.setAvatarUrl(json.optString("avatar"));
        msg.setMessage(json.optString("message"));
        // "sent_time" is stored as given, and becomes 0 when missing.
        msg.setSentTime(json.optLong("sent_time"));
        // Only "F" in either case sets female. A missing or any other gender value leaves it
        // false.
        String gender = json.optString("gender");
        msg.setFemale("F".equalsIgnoreCase(gender));
        return msg;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

}
