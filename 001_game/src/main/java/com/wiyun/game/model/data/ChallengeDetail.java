/*
 * Pairs a challenge definition with a challenge activity, both parsed from the same JSON object.
 * It also keeps a recipient list that callers fill through addChallengeUser.
 */
package com.wiyun.game.model.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Detailed information of a challenge activity.
 */
public class ChallengeDetail {

    /**
     * The challenge definition.
     */
    private ChallengeInfo challengeDefinition;

    /**
     * The challenge activity.
     */
    private ChallengeInfo2 challenge;

    /**
     * The recipients of the challenge activity.
     */
    private List<ChallengeToUser> challengeUsers = new ArrayList<ChallengeToUser>();

    /**
     * Returns null if either compat parser yields null. The recipient list is never filled here,
     * so it stays empty.
     */
    public static ChallengeDetail fromJson(JSONObject json) {
        ChallengeInfo cd = ChallengeInfo.parseDefinitionCompat(json);
        if (cd == null) {
            return null;
        }
        ChallengeInfo2 c = ChallengeInfo2.parseChallengeCompat(json);
        if (c == null) {
            return null;
        }
        ChallengeDetail cr = new ChallengeDetail();
        cr.setChallengeDefinition(cd);
        cr.setChallenge(c);
        return cr;
    }

    public void setChallengeDefinition(ChallengeInfo challengeDefinition) {
        this.challengeDefinition = challengeDefinition;
    }

    public void setChallenge(ChallengeInfo2 challenge) {
        this.challenge = challenge;
    }

    /**
     * Appends without any check for null or duplicate users.
     */
    public void addChallengeUser(ChallengeToUser user) {
        challengeUsers.add(user);
    }

}
