package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The app message model.
 */
public class AppMessage {
    /**
     * The message identifier.
     */
    public static final String KEY_ID = "id";
    /**
     * The application identifier.
     */
    public static final String KEY_APP_ID = "app_id";
    /**
     * The name of the application.
     */
    public static final String KEY_APP_NAME = "app_name";
    /**
     * The icon URL of the application.
     */
    public static final String KEY_APP_ICON = "app_icon";
    /**
     * The sender's user identifier.
     */
    public static final String KEY_USER_ID = "user_id";
    /**
     * The sender's user nickname.
     */
    public static final String KEY_USERNAME = "username";
    /**
     * The sender's user avatar URL.
     */
    public static final String KEY_AVATAR = "avatar";
    /**
     * The message content.
     */
    public static final String KEY_MESSAGE = "message";
    /**
     * The time when the message was sent.
     */
    public static final String KEY_SENT_TIME = "sent_time";
    /**
     * fromJson leaves missing optional strings as empty strings and the sent time as 0.
     */
    private String id;
    private String appId;
    private String userId;
    private String username;
    private String avatarUrl;
    private String message;
    private String appName;
    private String appIcon;
    private long sentTime;

    /**
     * Construct an app message from JSON.
     *
     * @param dict JSON
     * @return the app message
     */
    public static AppMessage fromJson(JSONObject dict) {
        // Returns null when any of the three IDs is missing, even though the Javadoc promises a
        // message.
        AppMessage appMessage = new AppMessage();
        String id = dict.optString(KEY_ID);
        String appId = dict.optString(KEY_APP_ID);
        String userId = dict.optString(KEY_USER_ID);
        // id, app_id and user_id are all required. An empty string counts as missing because
        // optString returns "" for an absent key.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            return null;
        }
        appMessage.setId(id);
        appMessage.setAppId(appId);
        appMessage.setUserId(userId);
        // The name, icon, username, avatar and message are optional and become empty strings when
        // absent.
        appMessage.setAppName(dict.optString(KEY_APP_NAME));
        appMessage.setAppIcon(dict.optString(KEY_APP_ICON));
        appMessage.setUsername(dict.optString(KEY_USERNAME));
        appMessage.setAvatarUrl(dict.optString(KEY_AVATAR));
        appMessage.setMessage(dict.optString(KEY_MESSAGE));
        // sent_time is 0 when absent, so a missing time cannot be told apart from a zero value.
        appMessage.setSentTime(dict.optLong(KEY_SENT_TIME));
        return appMessage;
    }

    /**
     * Get the message identifier.
     *
     * @return the message identifier
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the application identifier.
     *
     * @return the application identifier
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Get the name of the application.
     *
     * @return the name of the application
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Get the sender's user identifier.
     *
     * @return the user identifier
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the sender's user nickname.
     *
     * @return the user nickname
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the sender's avatar URL.
     *
     * @return the avatar URL
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Get the content of the message.
     *
     * @return the content of the message
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the icon URL of the application.
     *
     * @return the icon URL
     */
    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    /**
     * Get the time that the message was sent.
     *
     * @return the sent time
     */
    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
