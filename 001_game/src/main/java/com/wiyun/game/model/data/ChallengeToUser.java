/*
 * Models one user's part in a challenge, built from JSON by three factories of increasing
 * completeness. Every factory overwrites result using optInt, which gives 0 when the key is
 * absent. The -2 initial value therefore survives only on instances made with the constructor and
 * never set afterwards.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeToUser {
	private String id;
	private String avatar;
	private int result = -2;
	private String toUserId;
	private String toUsername;
	private int score;
	private boolean female;
	private int status;

	public static ChallengeToUser parse(JSONObject dict) {
		ChallengeToUser ctu = new ChallengeToUser();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		ctu.setId(id);
		ctu.setResult(dict.optInt("result"));
		return ctu;
	}

	/**
	 * Performs no check and never returns null; the id, user and score fields stay unset.
	 */
	public static ChallengeToUser parseResult(JSONObject dict) {
		ChallengeToUser ctu = new ChallengeToUser();
		ctu.setResult(dict.optInt("result"));
		return ctu;
	}

	/**
	 * Requires both the record id and the target user's id under user_id; a gender of F or f, in
	 * any case, sets female.
	 */
	public static ChallengeToUser parseFull(JSONObject dict) {
		ChallengeToUser ctu = new ChallengeToUser();
		String id = dict.optString("id");
		String toUid = dict.optString("user_id");
		if (TextUtils.isEmpty(id)|| TextUtils.isEmpty(toUid)) {
			return null;
		}

		ctu.setId(id);
		ctu.setToUserId(toUid);
		ctu.setToUsername(dict.optString("username"));
		ctu.setAvatar(dict.optString("avatar"));
		ctu.setResult(dict.optInt("result"));
		ctu.setScore(dict.optInt("score"));
		ctu.setStatus(dict.optInt("status"));
		ctu.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		return ctu;
	}

	public void setStatus(int state) {
		this.status = state;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}
}
