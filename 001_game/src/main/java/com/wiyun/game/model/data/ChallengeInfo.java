/*
 * Builds challenge definition records from JSON through static factories that each check a
 * different required key and copy a different subset of fields. Each returns null when its
 * required key is missing or empty. Unread fields stay null or 0: parseApp leaves id null, while
 * parseBasic and parseFull leave appId null. The compat methods forward unchanged to parseApp and
 * parseDefinition.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeInfo {
	private String id;
	private String name;
	private String icon;
	private String appId;
	private String description;
	private int minPoint;
	private int maxPoint;
	private int challengeType;

	/**
	 * Uses the definition_-prefixed keys and needs both the definition id and the app id; either
	 * one being empty yields null.
	 */
	public static ChallengeInfo parseDefinition(JSONObject dict) {
		ChallengeInfo challengeInfo = new ChallengeInfo();
		String id = dict.optString("definition_id");
		String appId = dict.optString("app_id");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId)) {
			return null;
		} else {
			challengeInfo.setId(id);
			challengeInfo.setAppId(appId);
		}
		challengeInfo.setName(dict.optString("definition_name"));
		challengeInfo.setIcon(dict.optString("definition_icon"));
		return challengeInfo;
	}

	public static ChallengeInfo parseBasic(JSONObject dict) {
		ChallengeInfo challengeInfo = new ChallengeInfo();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			challengeInfo.setId(id);
		}
		challengeInfo.setName(dict.optString("name"));
		challengeInfo.setIcon(dict.optString("icon"));
		return challengeInfo;
	}

	/**
	 * Keyed by app_id alone, so the result has no id; ChallengeBundle relies on this factory
	 * reading the plain name and icon keys.
	 */
	public static ChallengeInfo parseApp(JSONObject dict) {
		ChallengeInfo challengeInfo = new ChallengeInfo();
		String appId = dict.optString("app_id");
		if (TextUtils.isEmpty(appId)) {
			return null;
		} else {
			challengeInfo.setAppId(appId);
		}
		challengeInfo.setName(dict.optString("name"));
		challengeInfo.setIcon(dict.optString("icon"));
		return challengeInfo;
	}

	public static ChallengeInfo parseAppCompat(JSONObject dict) {
		return parseApp(dict);
	}

	public static ChallengeInfo parseDefinitionCompat(JSONObject dict) {
		return parseDefinition(dict);
	}

	/**
	 * The only factory that fills description, point range and challenge type; a payload lacking
	 * min_point and max_point gives a range of 0 to 0.
	 */
	public static ChallengeInfo parseFull(JSONObject dict) {
		ChallengeInfo challengeInfo = new ChallengeInfo();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			challengeInfo.setId(id);
		}

		challengeInfo.setName(dict.optString("name"));
		challengeInfo.setIcon(dict.optString("icon"));
		challengeInfo.setDescription(dict.optString("description"));
		challengeInfo.setMinPoint(dict.optInt("min_point"));
		challengeInfo.setMaxPoint(dict.optInt("max_point"));
		challengeInfo.setChallengeType(dict.optInt("challenge_type"));
		return challengeInfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String iconUrl) {
		this.icon = iconUrl;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public void setChallengeType(int type) {
		this.challengeType = type;
	}

	public int getMinPoint() {
		return minPoint;
	}

	public void setMinPoint(int minBid) {
		this.minPoint = minBid;
	}

	public int getMaxPoint() {
		return maxPoint;
	}

	public void setMaxPoint(int maxBid) {
		this.maxPoint = maxBid;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
