/*
 * Builds a combined view of one challenge from a single flat JSON object. The definition, the
 * challenge and the per-user result are each parsed from that same dictionary, and the whole parse
 * returns null if any of the three does.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Class with challenge definition, challenge and the challenge's result
 * for a user.
 */
public class ChallengeDetail2 {
	private ChallengeDefinition definition;
	private Challenge challenge;
	private ChallengeResult challengeToUser;
	
	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static ChallengeDetail2 fromJson(JSONObject dict) {
	
	    // Requires a non-empty definition_id and app_id, and reads the definition_-prefixed name
	    // and icon keys; description, type and point range stay unset.
	    ChallengeDefinition definition = ChallengeDefinition.parseDefinition(dict);
		if (definition == null) {
		    return null;
		}
		Challenge challenge = Challenge.fromJson(dict);
		if (challenge == null) {
		    return null;
		}
		ChallengeResult challengeToUser = ChallengeResult.fromJson(dict);
		if (challengeToUser == null) {
		    return null;
		}
		ChallengeDetail2 instance = new ChallengeDetail2();
		instance.setDefinition(definition);
		instance.setChallenge(challenge);
		instance.setChallengeToUser(challengeToUser);
	    return instance;
	}

	public ChallengeDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	public void setChallengeToUser(ChallengeResult challengeToUser) {
		this.challengeToUser = challengeToUser;
	}
}
