/*
 * Builds Challenge records from server JSON objects through four static factories that differ in
 * which key holds the id and how many fields they copy. Each factory returns null when that id is
 * missing or empty, and otherwise returns a populated instance. Missing keys never throw, because
 * the opt accessors fall back to an empty string, 0 or false. Callers pick the factory that
 * matches the payload shape, and ChallengeBundle uses the blob variant on a flat combined object.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Challenge {
	/**
	 * Expects the id under challenge_id rather than id, unlike the other factories, and is the
	 * only factory here that derives the gender flag.
	 */
	public static Challenge parseChallenge(JSONObject dict) {
		Challenge challengeInfo = new Challenge();
		String id = dict.optString("challenge_id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			challengeInfo.setId(id);
		}
		challengeInfo.setUsername(dict.optString("username"));
		challengeInfo.setUserId(dict.optString("user_id"));
		challengeInfo.setMessage(dict.optString("message"));
		challengeInfo.setBidPoint(dict.optInt("bid_point"));
		challengeInfo.setScore(dict.optInt("score"));
		challengeInfo.setHasBlob(dict.optBoolean("has_blob"));
		challengeInfo.setType(dict.optInt("type"));
		challengeInfo.setAvatar(dict.optString("avatar"));
		// Only a gender of F or f marks the challenger female; a missing key yields an empty
		// string, so the flag stays false.
		challengeInfo.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		return challengeInfo;
	}

	/**
	 * Reads the id plus the blob reference, but not gender, so female stays false on instances
	 * built here.
	 */
	public static Challenge parseChallengeWithBlob(JSONObject dict) {
		Challenge challengeInfo = new Challenge();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			challengeInfo.setId(id);
		}
		challengeInfo.setUsername(dict.optString("username"));
		challengeInfo.setUserId(dict.optString("user_id"));
		challengeInfo.setMessage(dict.optString("message"));
		challengeInfo.setBidPoint(dict.optInt("bid_point"));
		challengeInfo.setScore(dict.optInt("score"));
		challengeInfo.setHasBlob(dict.optBoolean("has_blob"));
		challengeInfo.setBlob(dict.optString("blob"));
		challengeInfo.setType(dict.optInt("type"));
		challengeInfo.setAvatar(dict.optString("avatar"));
		return challengeInfo;
	}

	/**
	 * Copies only the id, bid, score and blob flag; user name, user id, avatar and type stay null
	 * or 0.
	 */
	public static Challenge parseChallengeMinimal(JSONObject dict) {
		Challenge challengeInfo = new Challenge();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			challengeInfo.setId(id);
		}
		challengeInfo.setMessage(dict.optString("message"));
		challengeInfo.setBidPoint(dict.optInt("bid_point"));
		challengeInfo.setScore(dict.optInt("score"));
		challengeInfo.setHasBlob(dict.optBoolean("has_blob"));
		return challengeInfo;
	}

	public static Challenge parseChallengeCompat(JSONObject dict) {
		return parseChallengeWithBlob(dict);
	}

	private String id;
	private String userId;
	private String username;
	private String message;
	private int bidPoint;
	private int score;
	private String avatar;
	private boolean female;
	private boolean hasBlob;
	private int type;
	private String blob;

	public void setId(String id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getBidPoint() {
		return bidPoint;
	}

	public void setBidPoint(int bid) {
		this.bidPoint = bid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String fromUsername) {
		this.username = fromUsername;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String fromUserId) {
		this.userId = fromUserId;
	}

	public void setHasBlob(boolean hasBlob) {
		this.hasBlob = hasBlob;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setBlob(String blobUrl) {
		this.blob = blobUrl;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}
}
