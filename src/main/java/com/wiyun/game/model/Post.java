package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A post of a forum topic: the topic's own opening post (which has a title) or a reply.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "user_id" (required),
 * "username", "avatar", "title" (set on the opening post), "content", "create_time".
 */
public class Post {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CREATE_TIME = "create_time";

    private String userId;
    private String username;
    private String avatarUrl;
    private String title;
    private String content;
    private long time;

    /**
     * Returns null when user_id is missing or empty.
     */
    public static Post fromJson(JSONObject dict) {
        String userId = dict.optString(KEY_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        Post post = new Post();
        post.userId = userId;
        post.username = dict.optString(KEY_USERNAME);
        post.avatarUrl = dict.optString(KEY_AVATAR);
        post.title = dict.optString(KEY_TITLE);
        post.content = dict.optString(KEY_CONTENT);
        post.time = dict.optLong(KEY_CREATE_TIME);
        return post;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
