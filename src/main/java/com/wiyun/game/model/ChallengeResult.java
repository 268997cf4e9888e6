/*
 * Holds one participant's outcome of a challenge, built from JSON by three factories that cover
 * more fields in turn. fromResultOnly copies only the result and needs no identifier. fromJson
 * adds a required id. fromFullJson also requires user_id and copies the recipient's name, avatar,
 * score and status.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeResult {
    public static final String KEY_ID = "id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_RESULT = "result";
    public static final String KEY_SCORE = "score";
    public static final String KEY_STATUS = "status";

    private String id;
    private String avatarUrl;
    /**
     * The -2 default survives only on instances never passed through setResult. Every factory
     * calls setResult with optInt, which gives 0 when the result key is absent, so a parsed object
     * with no result reads 0, not -2.
     */
    private int result = -2;
    private String toUserId;
    private String toUsername;
    private int score;
    private int status;

    public static ChallengeResult fromJson(JSONObject dict) {
        ChallengeResult challengeResult = new ChallengeResult();
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        challengeResult.setId(id);
        challengeResult.setResult(dict.optInt(KEY_RESULT));
        return challengeResult;
    }

    /**
     * Never returns null: with no id check, id, toUserId, toUsername and avatarUrl stay null and
     * score and status stay 0.
     */
    public static ChallengeResult fromResultOnly(JSONObject dict) {
        ChallengeResult challengeResult = new ChallengeResult();
        challengeResult.setResult(dict.optInt(KEY_RESULT));
        return challengeResult;
    }

    public static ChallengeResult fromFullJson(JSONObject dict) {
        ChallengeResult challengeResult = new ChallengeResult();
        String id = dict.optString(KEY_ID);
        String toUid = dict.optString(KEY_USER_ID);
        // Both keys must be non-empty; for example {"id":"7"} without user_id returns null here
        // even though fromJson would accept it.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(toUid)) {
            return null;
        }
        challengeResult.setId(id);
        challengeResult.setToUserId(toUid);
        challengeResult.setToUsername(dict.optString(KEY_USERNAME));
        challengeResult.setAvatarUrl(dict.optString(KEY_AVATAR));
        challengeResult.setResult(dict.optInt(KEY_RESULT));
        challengeResult.setScore(dict.optInt(KEY_SCORE));
        challengeResult.setStatus(dict.optInt(KEY_STATUS));
        return challengeResult;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * @return the challenge result; -2 until a result is set
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUsername() {
        return toUsername;
    }

    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
