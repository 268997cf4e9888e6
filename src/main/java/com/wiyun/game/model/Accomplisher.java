package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A user who has unlocked an achievement.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "user_id" (required),
 * "username", "avatar", "status" (the flag; 1 = online, as User's "status"), "complete_time"
 * (as Achievement's), "score" (the user's points in the app).
 */
public class Accomplisher {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_STATUS = "status";
    public static final String KEY_COMPLETE_TIME = "complete_time";
    public static final String KEY_SCORE = "score";

    private String userId;
    private String username;
    private String avatarUrl;
    private int flag;
    private long achievedTime;
    private int score;

    /**
     * Returns null when user_id is missing or empty.
     */
    public static Accomplisher fromJson(JSONObject dict) {
        String userId = dict.optString(KEY_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        Accomplisher a = new Accomplisher();
        a.userId = userId;
        a.username = dict.optString(KEY_USERNAME);
        a.avatarUrl = dict.optString(KEY_AVATAR);
        a.flag = dict.optInt(KEY_STATUS);
        a.achievedTime = dict.optLong(KEY_COMPLETE_TIME);
        a.score = dict.optInt(KEY_SCORE);
        return a;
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

    public int getFlag() {
        return flag;
    }

    public long getAchievedTime() {
        return achievedTime;
    }

    public int getScore() {
        return score;
    }
}
