package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The leaderboard score model.
 */
public class LeaderboardScore {
    /**
     * The leaderboard identifier.
     */
    public static final String KEY_ID = "id";
    /**
     * The score on this leaderboard.
     */
    public static final String KEY_SCORE = "score";
    /**
     * The user identifier.
     */
    public static final String KEY_USER_ID = "user_id";
    /**
     * The user nickname.
     */
    public static final String KEY_USERNAME = "username";
    /**
     * The time when the score was created.
     */
    public static final String KEY_CREATE_TIME = "create_time";
    /**
     * The user's avatar URL.
     */
    public static final String KEY_AVATAR = "avatar";
    /**
     * Score status.
     */
    public static final String KEY_STATUS = "status";
    /**
     * Latitude.
     */
    public static final String KEY_LAT = "lat";
    /**
     * Longitude.
     */
    public static final String KEY_LON = "lon";
    /**
     * Country code.
     */
    public static final String KEY_COUNTRY = "country";
    /**
     * Score ranking.
     */
    public static final String KEY_RANK = "rank";
    /**
     * Whether has data.
     */
    public static final String KEY_HAS_DATA = "has_data";

    /**
     * fromJson leaves missing string fields as empty strings, and numeric and boolean fields as 0
     * or false.
     */
    private String id;
    private String userId;
    private String username;
    private String avatarUrl;
    private String country;
    private int score;
    private double latitude;
    private double longitude;
    private long createTime;
    private int rank;
    private boolean hasData;
    private int status;

    /**
     * Construct a leaderboard score from JSON.
     *
     * @param dict JSON
     * @return the leaderboard score
     */
    public static LeaderboardScore fromJson(JSONObject dict) {
        LeaderboardScore leaderboardScore = new LeaderboardScore();
        // Both id and user_id are required. If either is missing or empty, the method returns null
        // rather than a score.
        String id = dict.optString(KEY_ID);
        String userId = dict.optString(KEY_USER_ID);
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
            return null;
        }
        leaderboardScore.setId(id);
        leaderboardScore.setUserId(userId);
        // Username, country and avatar become empty strings when absent.
        leaderboardScore.setUsername(dict.optString(KEY_USERNAME));
        leaderboardScore.setCountry(dict.optString(KEY_COUNTRY));
        leaderboardScore.setScore(dict.optInt(KEY_SCORE));
        leaderboardScore.setCreateTime(dict.optLong(KEY_CREATE_TIME));
        leaderboardScore.setAvatarUrl(dict.optString(KEY_AVATAR));
        // A missing lat or lon becomes 0.0, which hasLocation reads as no location.
        leaderboardScore.setLatitude(dict.optDouble(KEY_LAT, 0.0));
        leaderboardScore.setLongitude(dict.optDouble(KEY_LON, 0.0));
        // rank and status default to 0 when absent. This class does not interpret status values.
        leaderboardScore.setRank(dict.optInt(KEY_RANK));
        leaderboardScore.setHasData(dict.optBoolean(KEY_HAS_DATA));
        leaderboardScore.setStatus(dict.optInt(KEY_STATUS));
        return leaderboardScore;
    }

    /**
     * Get the leaderboard score ranking value.
     *
     * @return the rank of the score
     */
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the user who post the score.
     *
     * @return the user's nickname
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Get the score value.
     *
     * @return the score value
     */
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    /**
     * Get the time when the score was created.
     *
     * @return the creation time
     */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Get the avatar url.
     *
     * @return the avatar url
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Get the latitude of the location.
     *
     * @return the latitude of the location
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Get the longitude of the location.
     *
     * @return the longitude of the location
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Query if has a location.
     *
     * @return true if has a location
     */
    public boolean hasLocation() {
        // Exactly 0 on either axis counts as no location. For example, (0.0, 31.2) returns false
        // even though 0.0 is a valid latitude.
        return latitude != 0 && longitude != 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
