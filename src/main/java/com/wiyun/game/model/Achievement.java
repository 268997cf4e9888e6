package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The achievement model.
 */
public class Achievement {
    /**
     * The ID.
     */
    public static final String KEY_ID = "id";
    /**
     * The name.
     */
    public static final String KEY_NAME = "name";
    /**
     * The description.
     */
    public static final String KEY_DESCRIPTION = "description";
    /**
     * The point.
     */
    public static final String KEY_POINT = "point";
    /**
     * The icon URL.
     */
    public static final String KEY_ICON = "icon";
    /**
     * Whether completed or not.
     */
    public static final String KEY_COMPLETED = "completed";
    /**
     * Whether secret or not.
     */
    public static final String KEY_SECRET = "secret";
    /**
     * The time when completed.
     */
    public static final String KEY_COMPLETE_TIME = "complete_time";

    /**
     * Fields are filled only by the setters. fromJson leaves missing strings as empty strings, not
     * null.
     */
    private String id;
    private String name;
    private String description;
    private String iconUrl;
    private int point;
    private boolean completed;
    private boolean secret;
    private long completeTime;

    /**
     * Construct an achievement object from JSON.
     *
     * @param dict JSON
     * @return null if invalid
     */
    public static Achievement fromJson(JSONObject dict) {
        Achievement achievement = new Achievement();
        // optString gives an empty string for a missing key, so a missing or empty "id" is the
        // only case that returns null.
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        achievement.setId(id);
        // Every field after the ID falls back to a default: an empty string, 0 or false.
        achievement.setName(dict.optString(KEY_NAME));
        achievement.setDescription(dict.optString(KEY_DESCRIPTION));
        // point is 0 when the key is absent or not numeric.
        achievement.setPoint(dict.optInt(KEY_POINT));
        achievement.setIconUrl(dict.optString(KEY_ICON));
        achievement.setCompleted(dict.optBoolean(KEY_COMPLETED));
        achievement.setSecret(dict.optBoolean(KEY_SECRET));
        // complete_time defaults to 0, so a missing time cannot be told apart from a zero value.
        achievement.setCompleteTime(dict.optLong(KEY_COMPLETE_TIME));
        return achievement;
    }

    /**
     * Get the ID of the achievement.
     *
     * @return the ID
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the name of the achievement.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the description of the achievement.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the point of the achievement.
     *
     * @return the point
     */
    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * Get the icon URL of the achievement.
     *
     * @return the icon URL
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Query if the achievement is completed.
     *
     * @return true if completed
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Query if the achievement is secret.
     *
     * @return true if secret
     */
    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    /**
     * Get the time when the achievement was completed.
     *
     * @return the completion time
     */
    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

}
