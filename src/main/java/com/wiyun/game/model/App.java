package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An app in a user's game list or in a store catalogue.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "id" (required), "name",
 * "icon", "score" (the listed user's points in the app), "my_score" (the signed-in user's points
 * in it, -1 when absent: no score), "marked_user_count" (users who marked it as a favourite),
 * "favorite", "highlighted".
 */
public class App {
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SCORE = "score";
    public static final String KEY_MY_SCORE = "my_score";
    public static final String KEY_MARKED_USER_COUNT = "marked_user_count";
    public static final String KEY_FAVORITE = "favorite";
    public static final String KEY_HIGHLIGHTED = "highlighted";

    private String id;
    private String name;
    private String iconUrl;
    private int score;
    private int myScore;
    private int markedUserCount;
    private boolean favorite;
    private boolean highlighted;

    /**
     * Returns null when id is missing or empty.
     */
    public static App fromJson(JSONObject dict) {
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        App app = new App();
        app.id = id;
        app.name = dict.optString(KEY_NAME);
        app.iconUrl = dict.optString(KEY_ICON);
        app.score = dict.optInt(KEY_SCORE);
        app.myScore = dict.optInt(KEY_MY_SCORE, -1);
        app.markedUserCount = dict.optInt(KEY_MARKED_USER_COUNT);
        app.favorite = dict.optBoolean(KEY_FAVORITE);
        app.highlighted = dict.optBoolean(KEY_HIGHLIGHTED);
        return app;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getScore() {
        return score;
    }

    /**
     * @return the signed-in user's points in this app, or a negative value when he has none
     */
    public int getMyScore() {
        return myScore;
    }

    public int getMarkedUserCount() {
        return markedUserCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
