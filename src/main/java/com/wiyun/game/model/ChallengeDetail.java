/*
 * Pairs a challenge definition and a challenge parsed from the same JSON object with a list of
 * results that callers append afterwards. fromJson returns null when either part yields null.
 */
package com.wiyun.game.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChallengeDetail {
    private ChallengeDefinition definition;
    private Challenge challenge;
    /**
     * Starts empty and fromJson never fills it; getResults returns this same list, so changes made
     * through it show up in later calls.
     */
    private List<ChallengeResult> results = new ArrayList<ChallengeResult>();

    public static ChallengeDetail fromJson(JSONObject dict) {
        ChallengeDefinition definition = ChallengeDefinition.parseDefinitionAlias(dict);
        if (definition == null) {
            return null;
        }
        Challenge challenge = Challenge.fromJsonDetailed(dict);
        if (challenge == null) {
            return null;
        }
        ChallengeDetail detail = new ChallengeDetail();
        detail.setDefinition(definition);
        detail.setChallenge(challenge);
        return detail;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void addResult(ChallengeResult result) {
        results.add(result);
    }

    public List<ChallengeResult> getResults() {
        return results;
    }
}
