/*
 * Converts a server notification JSON object into a Notification, reading common fields at the top
 * level and type-specific fields from the nested params object. The type string picks which params
 * keys are copied, and fields a branch does not read stay null, 0 or false. The parser returns
 * null for an empty id, for a missing or non-object params, and for any type not listed, including
 * an empty one. Callers therefore only receive notifications of the known kinds.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notification {
	private String id;
	private String type;
	private String body;
	private String userId;
	private String username;
	private String email;
	private String avatar;
	private String appId;
	private String appName;
	private String appIcon;
	private String message;
	private String challengeId;
	private String topicId;
	private String topicTitle;
	private String achievementName;
	private int achievementPoint;
	private long time;
	private boolean female;

	public static Notification parse(JSONObject dict) {
		Notification notification = new Notification();
		String id = dict.optString("id");
		// The type is not validated here; an empty or unknown value is rejected later by the final
		// else branch.
		String type = dict.optString("type");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			notification.setId(id);
		}
		notification.setType(type);
		notification.setBody(dict.optString("body"));
		// Body and time are set before params is checked, but this work is discarded when the
		// method returns null below.
		notification.setTime(dict.optLong("time"));

		// optJSONObject returns null both when params is absent and when it holds a non-object
		// value, so either case rejects the notification.
		JSONObject params = dict.optJSONObject("params");
		if (params == null) {
			return null;
		}
		if ("app_share".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setAppId(params.optString("app_id"));
			notification.setAppName(params.optString("app_name"));
			notification.setAppIcon(params.optString("app_icon"));
			notification.setMessage(params.optString("message"));
			// Gender is read from the top-level object, not from params, so a payload that places
			// it inside params leaves female false.
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("friends_accept".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("friends_invite".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setMessage(params.optString("message"));
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("join_accept".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setEmail(params.optString("email"));
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("messages_received".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("comment_new_reply".equals(type)) {
			// Topic replies carry no user fields, so userId, username, avatar and female stay
			// unset for this type.
			notification.setAppId(params.optString("app_id"));
			notification.setTopicId(params.optString("topic_id"));
			notification.setTopicTitle(params.optString("topic_title"));
		} else if ("challenge_completed".equals(type)
				|| "challenge_to_user".equals(type)) {
			// Both challenge notification types share this branch and carry the challenge id
			// together with the app id.
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setChallengeId(params.optString("challenge_id"));
			notification.setAppId(params.optString("app_id"));
			notification.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		} else if ("unlock_sys_achievement".equals(type)) {
			// System achievement notices carry only the name and point value; the point is 0 when
			// absent.
			notification.setAchievementName(params.optString("achievement_name"));
			notification.setAchievementPoint(params.optInt("achievement_point"));
		} else {
			// An unrecognised type discards the partly filled object rather than returning it with
			// only the common fields.
			return null;
		}
		return notification;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppIcon(String appIconUrl) {
		this.appIcon = appIconUrl;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setAchievementName(String sysAchievementName) {
		this.achievementName = sysAchievementName;
	}

	public void setAchievementPoint(int sysAchievementPoint) {
		this.achievementPoint = sysAchievementPoint;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}
}
