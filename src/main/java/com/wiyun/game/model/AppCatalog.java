/*
 * Builds a store front-page summary from one JSON object. fromJson copies eight optional values
 * with the org.json opt getters, and the getters hand them back unchanged. There are no setters,
 * so a catalog changes only by parsing a new object.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * The summary of the app store shown on its front page.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models), all optional:
 * "featured_update_time", "featured_icon", "recently_added_time", "recently_added_icon",
 * "friend_game_count", "friend_game_icon", "popular_icon", "developer_app_icon". Times are in
 * ms; 0 (or absent) means unknown.
 */
public class AppCatalog {
    public static final String KEY_FEATURED_UPDATE_TIME = "featured_update_time";
    public static final String KEY_FEATURED_ICON = "featured_icon";
    public static final String KEY_RECENTLY_ADDED_TIME = "recently_added_time";
    public static final String KEY_RECENTLY_ADDED_ICON = "recently_added_icon";
    public static final String KEY_FRIEND_GAME_COUNT = "friend_game_count";
    public static final String KEY_FRIEND_GAME_ICON = "friend_game_icon";
    public static final String KEY_POPULAR_ICON = "popular_icon";
    public static final String KEY_DEVELOPER_APP_ICON = "developer_app_icon";

    /**
     * When its key is absent, each field keeps the opt getter's default: 0 for the times and the
     * count, and "" for the icon URLs.
     */
    private long featuredUpdateTime;
    private String featuredIconUrl;
    private long recentlyAddedTime;
    private String recentlyAddedIconUrl;
    private int friendGameCount;
    private String friendGameIconUrl;
    private String popularIconUrl;
    private String developerAppIconUrl;

    /**
     * No key is required, so this never returns null.
     */
    public static AppCatalog fromJson(JSONObject dict) {
        AppCatalog catalog = new AppCatalog();
        // optLong also accepts a numeric string such as "1500" and yields 0 for text that is not a
        // number, so a bad time reads as unknown.
        catalog.featuredUpdateTime = dict.optLong(KEY_FEATURED_UPDATE_TIME);
        catalog.featuredIconUrl = dict.optString(KEY_FEATURED_ICON);
        catalog.recentlyAddedTime = dict.optLong(KEY_RECENTLY_ADDED_TIME);
        catalog.recentlyAddedIconUrl = dict.optString(KEY_RECENTLY_ADDED_ICON);
        // optInt truncates a fractional count, so 3.7 becomes 3.
        catalog.friendGameCount = dict.optInt(KEY_FRIEND_GAME_COUNT);
        catalog.friendGameIconUrl = dict.optString(KEY_FRIEND_GAME_ICON);
        catalog.popularIconUrl = dict.optString(KEY_POPULAR_ICON);
        catalog.developerAppIconUrl = dict.optString(KEY_DEVELOPER_APP_ICON);
        // Returned even when dict is empty, with every field at its default.
        return catalog;
    }

    public long getFeaturedUpdateTime() {
        return featuredUpdateTime;
    }

    public String getFeaturedIconUrl() {
        return featuredIconUrl;
    }

    public long getRecentlyAddedTime() {
        return recentlyAddedTime;
    }

    public String getRecentlyAddedIconUrl() {
        return recentlyAddedIconUrl;
    }

    public int getFriendGameCount() {
        return friendGameCount;
    }

    public String getFriendGameIconUrl() {
        return friendGameIconUrl;
    }

    public String getPopularIconUrl() {
        return popularIconUrl;
    }

    public String getDeveloperAppIconUrl() {
        return developerAppIconUrl;
    }
}
