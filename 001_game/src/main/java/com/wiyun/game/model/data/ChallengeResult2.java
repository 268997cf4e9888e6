package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * A challenge activity wrapper with number of valid recipients.
 */
public class ChallengeResult2 {

    /**
     * Number of valid recipients of the challenge activity.
     */
    private int receiverCount;

    /**
     * The name of the end receiver of the challenge activity.
     */
    private String toUsername;

    /**
     * The definition of the challenge.
     */
    private ChallengeInfo challengeDefinition;

    /**
     * The challenge activity.
     */
    private ChallengeInfo2 challenge;

    /**
     * URL of the end receiver's avatar.
     */
    private String avatarUrl;

    /**
     * The result of the challenge activity.
     */
    private int result;

    /**
     * Only the definition and the challenge are required; a null from either parser yields null.
     * The remaining fields are optional.
     */
    public static ChallengeResult2 fromJson(JSONObject json) {
        ChallengeInfo cd = ChallengeInfo.parseAppCompat(json);
        if (cd == null) {
            return null;
        }
        // Uses the minimal challenge parser, unlike ChallengeDetail and ChallengeInvite.
        ChallengeInfo2 c = ChallengeInfo2.parseChallengeMinimal(json);
        if (c == null) {
            return null;
        }
        ChallengeResult2 out = new ChallengeResult2();
        out.setChallengeDefinition(cd);
        out.setChallenge(c);
        // Absent keys fall back to org.json defaults: 0 for user_count and result, an empty string
        // for username and avatar.
        out.setReceiverCount(json.optInt("user_count"));
        out.setToUsername(json.optString("username"));
        out.setResult(json.optInt("result"));
        out.setAvatarUrl(json.optString("avatar"));
        return out;
    }

    public void setReceiverCount(int receiverCount) {
        this.receiverCount = receiverCount;
    }

    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public void setChallengeDefinition(ChallengeInfo challengeDefinition) {
        this.challengeDefinition = challengeDefinition;
    }

    public void setChallenge(ChallengeInfo2 challenge) {
        this.challenge = challenge;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

}
