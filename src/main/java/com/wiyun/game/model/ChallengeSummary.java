/*
 * Parses one challenge entry from a single JSON object. The app-level definition, the challenge
 * with its blob and the result-only user outcome all come from that object, and null from any of
 * them makes the summary null.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Class representing a challenge.
 */
public class ChallengeSummary {
	private ChallengeDefinition definition;
	private Challenge challenge;
	private ChallengeResult challengeToUser;

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static ChallengeSummary fromJson(JSONObject dict) {
		// Needs only a non-empty app_id, so this definition carries an app id, name and icon but
		// no definition id.
		ChallengeDefinition definition = ChallengeDefinition.parseByApp(dict);
		if (definition == null) {
			return null;
		}
		Challenge challenge = Challenge.fromJsonWithBlob(dict);
		if (challenge == null) {
			return null;
		}
		ChallengeResult challengeToUser = ChallengeResult.fromResultOnly(dict);
		if (challengeToUser == null) {
			return null;
		}
		ChallengeSummary instance = new ChallengeSummary();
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

	public ChallengeResult getChallengeToUser() {
		return challengeToUser;
	}

	public void setChallengeToUser(ChallengeResult challengeToUser) {
		this.challengeToUser = challengeToUser;
	}
}
