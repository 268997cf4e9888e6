/*
 * Parses one challenge invitation from a single JSON object into its definition, its activity and
 * its per-user record. If any part fails, no invitation is produced.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * The information contained in challenge invitation.
 */
public class ChallengeInvite {

    /**
     * The challenge definition.
     */
    private ChallengeInfo challengeDefinition;

    /**
     * The challenge activity.
     */
    private ChallengeInfo2 challenge;

    /**
     * The additional object wrapper for the challenge-user data.
     */
    private ChallengeToUser challengeToUser;

    /**
     * Runs the three parsers over the same JSON object in turn and returns null as soon as one of
     * them yields null. A caller therefore never receives an invitation with a missing part.
     */
    public static ChallengeInvite fromJson(JSONObject json) {
        ChallengeInfo cd = ChallengeInfo.parseDefinition(json);
        if (cd == null) {
            return null;
        }
        ChallengeInfo2 c = ChallengeInfo2.parseChallenge(json);
        if (c == null) {
            return null;
        }
        ChallengeToUser cu = ChallengeToUser.parse(json);
        if (cu == null) {
            return null;
        }
        ChallengeInvite ci = new ChallengeInvite();
        ci.setChallengeDefinition(cd);
        ci.setChallenge(c);
        ci.setChallengeToUser(cu);
        return ci;
    }

    public void setChallengeDefinition(ChallengeInfo challengeDefinition) {
        this.challengeDefinition = challengeDefinition;
    }

    /**
     * The challenge activity.
     */
    public void setChallenge(ChallengeInfo2 challenge) {
        this.challenge = challenge;
    }

    public void setChallengeToUser(ChallengeToUser challengeToUser) {
        this.challengeToUser = challengeToUser;
    }

}
