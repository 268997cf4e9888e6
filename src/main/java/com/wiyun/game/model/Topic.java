package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A discussion topic of an app's forum.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "id" (required), "title",
 * "category" ("idea", "praise", "problem" or "question"), "username" (the author),
 * "create_time", "last_post_username" (empty while there is no reply), "last_post_time" and
 * "starred" (the signed-in user focuses the topic).
 */
public class Topic {
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_CREATE_TIME = "create_time";
    public static final String KEY_LAST_POST_USERNAME = "last_post_username";
    public static final String KEY_LAST_POST_TIME = "last_post_time";
    public static final String KEY_STARRED = "starred";

    private String id;
    private String title;
    private String category;
    private String author;
    private long createdAt;
    private String lastPoster;
    private long lastPostAt;
    private boolean starred;

    /**
     * Returns null when id is missing or empty.
     */
    public static Topic fromJson(JSONObject dict) {
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Topic topic = new Topic();
        topic.id = id;
        topic.title = dict.optString(KEY_TITLE);
        topic.category = dict.optString(KEY_CATEGORY);
        topic.author = dict.optString(KEY_USERNAME);
        topic.createdAt = dict.optLong(KEY_CREATE_TIME);
        topic.lastPoster = dict.optString(KEY_LAST_POST_USERNAME);
        topic.lastPostAt = dict.optLong(KEY_LAST_POST_TIME);
        topic.starred = dict.optBoolean(KEY_STARRED);
        return topic;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getAuthor() {
        return author;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getLastPoster() {
        return lastPoster;
    }

    public long getLastPostAt() {
        return lastPostAt;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
