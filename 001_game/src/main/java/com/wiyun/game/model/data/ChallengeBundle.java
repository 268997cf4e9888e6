/*
 * Assembles a challenge bundle by running three parsers over one JSON object and returns null if
 * any of them yields null. A bundle is therefore built only when both a non-empty app_id and a
 * non-empty id are present.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class ChallengeBundle {
	private ChallengeInfo challengeDefinition;
	private Challenge challenge;
	private ChallengeToUser challengeToUser;

	/**
	 * The same dict feeds all three parsers, so its plain name and icon keys become the
	 * definition's name and icon.
	 */
	public static ChallengeBundle parse(JSONObject dict) {
		ChallengeInfo challengeDef = ChallengeInfo.parseApp(dict);
		if (challengeDef == null) {
			return null;
		}
		Challenge challengeInfo = Challenge.parseChallengeWithBlob(dict);
		if (challengeInfo == null) {
			return null;
		}
		ChallengeToUser challengeToUser = ChallengeToUser.parseResult(dict);
		if(challengeToUser == null){
			return null;
		}

		ChallengeBundle result = new ChallengeBundle();
		result.setChallengeDefinition(challengeDef);
		result.setChallenge(challengeInfo);
		result.setChallengeToUser(challengeToUser);
		return result;
	}

	public void setChallengeDefinition(ChallengeInfo challengeDefinition) {
		this.challengeDefinition = challengeDefinition;
	}

	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	public void setChallengeToUser(ChallengeToUser challengeToUser) {
		this.challengeToUser = challengeToUser;
	}
}
