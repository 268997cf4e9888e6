/*
 * Parses a challenge together with how it went for its receivers. The definition and a compact
 * challenge are read from the same JSON object as the count, username, avatar and result fields,
 * and a null from either nested parse makes the whole result null.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Class with challenge definition, challenge, receiver count,
 * receiver name and result.
 */
public class ChallengeResult2 {
	private int userCount;
	private String username;
	private String avatar;
	private int result;
	private ChallengeDefinition definition;
	private Challenge challenge;
	
	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static ChallengeResult2 fromJson(JSONObject dict) {
	
	    // Goes through parseByApp, so only a non-empty app_id is required; name and icon come from
	    // the plain name and icon keys, and the definition id is left null.
	    ChallengeDefinition definition = ChallengeDefinition.parseAppAlias(dict);
		if (definition == null) {
		    return null;
		}
		Challenge challenge = Challenge.fromJsonCompact(dict);
		if (challenge == null) {
		    return null;
		}
		ChallengeResult2 instance = new ChallengeResult2();
		instance.setDefinition(definition);
		instance.setChallenge(challenge);
		// A missing numeric key reads as 0 and a missing string key as an empty string, so these
		// four fields never fail the parse.
		instance.setUserCount(dict.optInt("user_count"));
		instance.setUsername(dict.optString("username"));
		instance.setResult(dict.optInt("result"));
		instance.setAvatar(dict.optString("avatar"));
	    return instance;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int recevierCount) {
		this.userCount = recevierCount;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String toUsername) {
		this.username = toUsername;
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

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}
}
