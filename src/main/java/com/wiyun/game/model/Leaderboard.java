package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The leaderboard model.
 */
public class Leaderboard {
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "id";
    public static final String KEY_DESCRIPTION = "description";
    private String name;
    private String id;
    private String description;

    /**
     * Get the name of the leaderboard.
     *
     * @return the name of the leaderboard
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the identifier of the leaderboard.
     *
     * @return the identifier of the leaderboard
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the description of the leaderboard.
     *
     * @return the description of the leaderboard
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * All fields are set before the ID check. A missing or empty "id" still yields null, and the
     * built object is discarded.
     */
    public static Leaderboard fromJson(JSONObject dict) {
        Leaderboard leaderboard = new Leaderboard();
        leaderboard.setName(dict.optString(KEY_NAME));
        // name and description may be empty strings. Only the ID decides validity.
        leaderboard.setId(dict.optString(KEY_ID));
        leaderboard.setDescription(dict.optString(KEY_DESCRIPTION));
        if (TextUtils.isEmpty(leaderboard.getId())) {
            return null;
        }
        return leaderboard;
    }
}
