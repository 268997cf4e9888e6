package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A message thread: the conversation of the signed-in user with one other user.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "user_id" (required, the
 * other user), "username", "avatar", "last_message", "sent_time" (of the last message),
 * "unread_count".
 */
public class ForumThread {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_LAST_MESSAGE = "last_message";
    public static final String KEY_SENT_TIME = "sent_time";
    public static final String KEY_UNREAD_COUNT = "unread_count";

    private String userId;
    private String username;
    private String avatar;
    private String lastMessage;
    private long time;
    private int unreadCount;

    /**
     * Returns null when user_id is missing or empty.
     */
    public static ForumThread fromJson(JSONObject dict) {
        String userId = dict.optString(KEY_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ForumThread thread = new ForumThread();
        thread.userId = userId;
        thread.username = dict.optString(KEY_USERNAME);
        thread.avatar = dict.optString(KEY_AVATAR);
        thread.lastMessage = dict.optString(KEY_LAST_MESSAGE);
        thread.time = dict.optLong(KEY_SENT_TIME);
        thread.unreadCount = dict.optInt(KEY_UNREAD_COUNT);
        return thread;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getTime() {
        return time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
