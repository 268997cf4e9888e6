package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A link to an app in a market, part of AppInfo.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "url" (required), "id",
 * "platform" (e.g. "android"), "market_name", "description", "icon".
 */
public class AppLink {
    public static final String KEY_ID = "id";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_URL = "url";
    public static final String KEY_MARKET_NAME = "market_name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ICON = "icon";

    private String id;
    private String platform;
    private String url;
    private String marketName;
    private String description;
    private String iconUrl;

    /**
     * Returns null when url is missing or empty.
     */
    public static AppLink fromJson(JSONObject dict) {
        String url = dict.optString(KEY_URL);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        AppLink link = new AppLink();
        link.url = url;
        link.id = dict.optString(KEY_ID);
        link.platform = dict.optString(KEY_PLATFORM);
        link.marketName = dict.optString(KEY_MARKET_NAME);
        link.description = dict.optString(KEY_DESCRIPTION);
        link.iconUrl = dict.optString(KEY_ICON);
        return link;
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUrl() {
        return url;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
