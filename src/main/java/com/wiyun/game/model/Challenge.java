/*
 * Holds a challenge record and builds it from server JSON through four factories that differ in
 * which key carries the identifier and which fields they copy. fromJson looks up the identifier
 * under "challenge_id", while fromJsonWithBlob, fromJsonCompact and fromJsonDetailed look under
 * "id". Every factory returns null when its identifier is missing or empty. Otherwise any absent
 * key leaves the org.json default: an empty string, 0 or false.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Challenge model.
 */
public class Challenge {
    /**
     * challenge_id is read only by fromJson; the other factories take the identifier from id
     * (KEY_ID), so setId is filled from one key or the other depending on which factory parses the
     * payload.
     */
    public static final String KEY_CHALLENGE_ID = "challenge_id";
    public static final String KEY_ID = "id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_BID_POINT = "bid_point";
    public static final String KEY_SCORE = "score";
    public static final String KEY_TYPE = "type";
    public static final String KEY_AVATAR = "avatar";
    /**
     * has_blob is a flag separate from blob: every factory copies the flag, but only
     * fromJsonWithBlob reads the blob string, so hasBlob() can be true while getBlob() is null.
     */
    public static final String KEY_HAS_BLOB = "has_blob";
    public static final String KEY_BLOB = "blob";

    private String id;
    private String message;
    private String blob;
    private int type;
    private int bidPoint;
    private String username;
    private String avatarUrl;
    private String userId;
    private int score;
    private boolean hasBlob;

    /**
     * Construct a challenge from JSON.
     *
     * @param dict JSON
     * @return the challenge
     */
    public static Challenge fromJson(JSONObject dict) {
        Challenge challenge = new Challenge();
        // optString yields an empty string for a missing key, so the isEmpty check rejects both an
        // absent and a blank identifier.
        String id = dict.optString(KEY_CHALLENGE_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        challenge.setId(id);
        challenge.setUsername(dict.optString(KEY_USERNAME));
        challenge.setUserId(dict.optString(KEY_USER_ID));
        challenge.setMessage(dict.optString(KEY_MESSAGE));
        challenge.setBidPoint(dict.optInt(KEY_BID_POINT));
        challenge.setScore(dict.optInt(KEY_SCORE));
        challenge.setHasBlob(dict.optBoolean(KEY_HAS_BLOB));
        challenge.setType(dict.optInt(KEY_TYPE));
        challenge.setAvatarUrl(dict.optString(KEY_AVATAR));
        return challenge;
    }

    /**
     * Construct a challenge from JSON.
     *
     * @param dict JSON
     * @return the challenge
     */
    public static Challenge fromJsonWithBlob(JSONObject dict) {
        Challenge challenge = new Challenge();
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        challenge.setId(id);
        challenge.setUsername(dict.optString(KEY_USERNAME));
        challenge.setUserId(dict.optString(KEY_USER_ID));
        challenge.setMessage(dict.optString(KEY_MESSAGE));
        challenge.setBidPoint(dict.optInt(KEY_BID_POINT));
        challenge.setScore(dict.optInt(KEY_SCORE));
        challenge.setHasBlob(dict.optBoolean(KEY_HAS_BLOB));
        // An absent blob key stores an empty string here, whereas objects from fromJson or
        // fromJsonCompact keep blob null.
        challenge.setBlob(dict.optString(KEY_BLOB));
        challenge.setType(dict.optInt(KEY_TYPE));
        challenge.setAvatarUrl(dict.optString(KEY_AVATAR));
        return challenge;
    }

    /**
     * Reads only the identifier, message, bid point, score and blob flag; username, userId,
     * avatarUrl and blob stay null and type stays 0.
     */
    public static Challenge fromJsonCompact(JSONObject dict) {
        Challenge challenge = new Challenge();
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        challenge.setId(id);
        challenge.setMessage(dict.optString(KEY_MESSAGE));
        challenge.setBidPoint(dict.optInt(KEY_BID_POINT));
        challenge.setScore(dict.optInt(KEY_SCORE));
        challenge.setHasBlob(dict.optBoolean(KEY_HAS_BLOB));
        return challenge;
    }

    /**
     * Gives the same result as fromJsonWithBlob, including the blob; ChallengeDetail.fromJson
     * parses its challenge through this name.
     */
    public static Challenge fromJsonDetailed(JSONObject dict) {
        return fromJsonWithBlob(dict);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBidPoint() {
        return bidPoint;
    }

    public void setBidPoint(int bid) {
        this.bidPoint = bid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String fromUsername) {
        this.username = fromUsername;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String fromUserId) {
        this.userId = fromUserId;
    }

    /**
     * Reflects only the has_blob flag, not whether getBlob() holds any content.
     */
    public boolean hasBlob() {
        return hasBlob;
    }

    public void setHasBlob(boolean hasBlob) {
        this.hasBlob = hasBlob;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBlob() {
        return blob;
    }

    public void setBlob(String blobUrl) {
        this.blob = blobUrl;
    }
}
