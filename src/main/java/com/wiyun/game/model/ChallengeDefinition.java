package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Challenge definition. Each parse method reads a different key set, so only the fields that
 * method sets are filled; the rest stay null or 0.
 */
public class ChallengeDefinition {
	private String id;
	private String name;
	private String icon;
	private String description;
	private int type;
	private int minPoint;
	private int maxPoint;
    private String appId;

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static ChallengeDefinition parseDefinition(JSONObject dict) {
		ChallengeDefinition instance = new ChallengeDefinition();
		// Reads the "definition_"-prefixed keys; a missing or empty definition_id or app_id yields
		// null.
		String id = dict.optString("definition_id");
        String appId = dict.optString("app_id");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId)) {
			return null;
		}
		instance.setId(id);
        instance.setAppId(appId);
		instance.setName(dict.optString("definition_name"));
		instance.setIcon(dict.optString("definition_icon"));
		return instance;
	}

    /**
     * Parses a JSON dictionary.
     *
     * @param dict the JSON dictionary.
     * @return null if fail.
     */
    public static ChallengeDefinition parseById(JSONObject dict) {
        // Reads unprefixed keys; only id is required, and appId is never set here.
        ChallengeDefinition instance = new ChallengeDefinition();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        instance.setId(id);
        instance.setName(dict.optString("name"));
        instance.setIcon(dict.optString("icon"));
        return instance;
    }

    /**
     * Parses a JSON dictionary.
     *
     * @param dict the JSON dictionary.
     * @return null if fail.
     */
    public static ChallengeDefinition parseByApp(JSONObject dict) {
        // Leaves id unset, so getId() returns null for definitions built by this method.
        ChallengeDefinition instance = new ChallengeDefinition();
        String appId = dict.optString("app_id");
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        instance.setAppId(appId);
        instance.setName(dict.optString("name"));
        instance.setIcon(dict.optString("icon"));
        return instance;
    }

    /**
     * Parses a JSON dictionary.
     *
     * @param dict the JSON dictionary.
     * @return null if fail.
     */
    public static ChallengeDefinition parseAppAlias(JSONObject dict) {
        // Same result as parseByApp.
        return parseByApp(dict);
    }

    /**
     * Parses a JSON dictionary.
     *
     * @param dict the JSON dictionary.
     * @return null if fail.
     */
    public static ChallengeDefinition parseDefinitionAlias(JSONObject dict) {
        // Same result as parseDefinition.
        return parseDefinition(dict);
    }

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static ChallengeDefinition parseDetailed(JSONObject dict) {
		// The only parser that fills description, the point range and type. Missing min_point,
		// max_point or challenge_type read as 0, and only a missing id causes null.
		ChallengeDefinition instance = new ChallengeDefinition();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		instance.setId(id);
		instance.setName(dict.optString("name"));
		instance.setIcon(dict.optString("icon"));
		instance.setDescription(dict.optString("description"));
		instance.setMinPoint(dict.optInt("min_point"));
		instance.setMaxPoint(dict.optInt("max_point"));
		instance.setType(dict.optInt("challenge_type"));
		return instance;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String iconUrl) {
		this.icon = iconUrl;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
