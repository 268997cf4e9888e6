package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The session object. A session represents a user.
 */
public class Session {
    /**
     * The session key.
     */
    public static final String KEY_SESSION_KEY = "session_key";
    /**
     * The user ID.
     */
    public static final String KEY_USER_ID = "user_id";
    /**
     * The user nick name.
     */
    public static final String KEY_USERNAME = "username";
    /**
     * The avatar URL.
     */
    public static final String KEY_AVATAR = "avatar";
    /**
     * The app ID that the user has most recently launched.
     */
    public static final String KEY_LAST_APP_ID = "last_app_id";
    /**
     * The app name that the user has most recently launched.
     */
    public static final String KEY_LAST_APP_NAME = "last_app_name";
    /**
     * The game resources ID.
     */
    public static final String KEY_RES_ID = "res_id";
    /**
     * The platforms of the last app.
     */
    public static final String KEY_LAST_APP_PLATFORM = "last_app_platform";
    /**
     * The global points of the user.
     */
    public static final String KEY_POINT = "point";
    /**
     * The bound email address.
     */
    public static final String KEY_BIND_EMAIL = "bind_email";
    /**
     * The bound phone number.
     */
    public static final String KEY_BIND_MOBILE = "bind_mobile";

    /**
     * lastAppPlatforms is never null after fromJson: it holds at least one element.
     */
    private String userId;
    private String username;
    private String avatarUrl;
    private int point;
    private String lastAppId;
    private String lastAppName;
    private String resId;
    private String sessionKey;
    private String[] lastAppPlatforms;
    private String boundMobile;
    private String boundEmail;
    private boolean hasUsablePassword;

    /**
     * Construct a session from JSON.
     *
     * @param dict JSON
     * @return the session
     */
    public static Session fromJson(JSONObject dict) {
        Session session = new Session();
        // Only session_key decides validity. A session with an empty user_id is still returned.
        String sessionKey = dict.optString(KEY_SESSION_KEY);
        if (TextUtils.isEmpty(sessionKey)) {
            return null;
        }
        session.setUserId(dict.optString(KEY_USER_ID));
        session.setUsername(dict.optString(KEY_USERNAME));
        session.setPoint(dict.optInt(KEY_POINT));
        session.setAvatarUrl(dict.optString(KEY_AVATAR));
        session.setLastAppId(dict.optString(KEY_LAST_APP_ID));
        session.setLastAppName(dict.optString(KEY_LAST_APP_NAME));
        session.setResId(dict.optString(KEY_RES_ID));
        session.setSessionKey(sessionKey);
        // Bound email and mobile become empty strings when absent.
        session.setBoundEmail(dict.optString(KEY_BIND_EMAIL));
        session.setBoundMobile(dict.optString(KEY_BIND_MOBILE));
        session.setHasUsablePassword(dict.optBoolean("has_usable_password"));
        // A missing key defaults to "android". The value is a comma-separated list:
        // "android,iphone" becomes ["android", "iphone"].
        String platforms = dict.optString(KEY_LAST_APP_PLATFORM, "android");
        // Without a comma the value becomes a one-element array, so a present but empty value
        // gives [""].
        if (platforms.indexOf(',') == -1) {
            session.setLastAppPlatforms(new String[]{platforms});
        } else {
            // split drops trailing empty strings, so "android," becomes ["android"], while a
            // leading comma keeps an empty first element.
            session.setLastAppPlatforms(platforms.split(","));
        }
        return session;
    }

    /**
     * Get the session key.
     *
     * @return the session key
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Get the user ID.
     *
     * @return the user ID
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    /**
     * Get the nick name.
     *
     * @return the nick name
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    /**
     * Get the global score point.
     *
     * @return the global score
     */
    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * Get the avatar URL.
     *
     * @return the avatar URL
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLastAppName() {
        return lastAppName;
    }

    public void setLastAppName(String lastAppName) {
        this.lastAppName = lastAppName;
    }

    public String getLastAppId() {
        return lastAppId;
    }

    public void setLastAppId(String lastAppId) {
        this.lastAppId = lastAppId;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void setLastAppPlatforms(String[] lastAppPlatforms) {
        this.lastAppPlatforms = lastAppPlatforms;
    }

    public String getBoundMobile() {
        return boundMobile;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    public String getBoundEmail() {
        return boundEmail;
    }

    public void setBoundEmail(String boundEmail) {
        this.boundEmail = boundEmail;
    }

    public boolean hasUsablePassword() {
        return hasUsablePassword;
    }

    public void setHasUsablePassword(boolean hasUsablePassword) {
        this.hasUsablePassword = hasUsablePassword;
    }
}
