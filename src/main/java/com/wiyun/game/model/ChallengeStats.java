/*
 * Holds win, loss, tie and reject tallies and point totals for a single challenge definition, read
 * from one flat JSON object that also carries the definition's own fields. fromJson first parses
 * the definition from that same object and returns null if that yields null. Only then are the six
 * counters copied, each defaulting to 0 when its key is absent.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class ChallengeStats {
    /**
     * Each key maps to one int field; an absent key leaves that field at 0 because fromJson reads
     * them with optInt.
     */
    public static final String KEY_WIN_COUNT = "win_count";
    public static final String KEY_LOSS_COUNT = "loss_count";
    public static final String KEY_TIE_COUNT = "tie_count";
    public static final String KEY_REJECT_COUNT = "reject_count";
    public static final String KEY_WIN_POINT = "win_point";
    public static final String KEY_LOSS_POINT = "loss_point";

    private ChallengeDefinition definition;
    private int winCount;
    private int lossCount;
    private int tieCount;
    private int rejectCount;
    /**
     * Stored under the plural names winPoints and lossPoints but read from the singular keys
     * win_point and loss_point.
     */
    private int winPoints;
    private int lossPoints;

    public static ChallengeStats fromJson(JSONObject dict) {
        // The definition check runs before any counter is read, so a payload without a parsable
        // definition produces no stats object at all.
        ChallengeDefinition definition = ChallengeDefinition.parseById(dict);
        if (definition == null) {
            return null;
        }
        ChallengeStats challengeStats = new ChallengeStats();
        challengeStats.setDefinition(definition);
        challengeStats.setWinCount(dict.optInt(KEY_WIN_COUNT));
        challengeStats.setLossCount(dict.optInt(KEY_LOSS_COUNT));
        challengeStats.setTieCount(dict.optInt(KEY_TIE_COUNT));
        challengeStats.setRejectCount(dict.optInt(KEY_REJECT_COUNT));
        challengeStats.setWinPoints(dict.optInt(KEY_WIN_POINT));
        challengeStats.setLossPoints(dict.optInt(KEY_LOSS_POINT));
        return challengeStats;
    }

    public int getWinCount() {
        return winCount;
    }

    public void setWinCount(int win) {
        this.winCount = win;
    }

    public int getLossCount() {
        return lossCount;
    }

    public void setLossCount(int loss) {
        this.lossCount = loss;
    }

    public int getTieCount() {
        return tieCount;
    }

    public void setTieCount(int tie) {
        this.tieCount = tie;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public void setRejectCount(int reject) {
        this.rejectCount = reject;
    }

    public int getWinPoints() {
        return winPoints;
    }

    public void setWinPoints(int winPoints) {
        this.winPoints = winPoints;
    }

    public int getLossPoints() {
        return lossPoints;
    }

    public void setLossPoints(int lossPoints) {
        this.lossPoints = lossPoints;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }
}
