/*
 * Parses one server notification. The id, type, body and time are common to all kinds, while the
 * params object supplies different fields per type. fromJson checks the id, fills the common
 * fields, then dispatches on the type string to copy the matching params keys; fields a type does
 * not use stay null. A notification with no id, no params object or an unrecognised type yields
 * null.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notification {
	//Common fields:
	private String id;
	/**
	 * Selects which variable fields are filled; the values handled are the ones tested in
	 * fromJson.
	 */
	private String type;
	private String body;
	/**
	 * Read with optLong, so a missing or non-numeric time is 0.
	 */
	private long time;
	//Action fields:
	//app_share: User has shared an app:
	//friends_accept: A user accepted your friend request:
	//friends_invite: An user wants to add you as a friend:
	//join_accept: A user accepted your join request:
	//messages_received: A user has sent you a message:
	//Variable fields:
	private String userId;
	private String username;
	private String avatar;
	/**
	 * Set for app_share, comment_new_reply and both challenge types.
	 */
	private String appId;
	private String appName;
	private String appIcon;
	private String email;
	private String topicId;
	private String topicTitle;
	private String message;
	/**
	 * Filled only for challenge_completed and challenge_to_user notifications.
	 */
	private String challengeId;

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if the id or params are missing or the type is unknown.
	 */
	public static Notification fromJson(JSONObject dict) {
		Notification notification = new Notification();
		String id = dict.optString("id");
		String type = dict.optString("type");
		// Only the id is validated here. An empty type passes this check but then matches no
		// branch below, so it still returns null.
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		notification.setId(id);
		notification.setType(type);
		notification.setBody(dict.optString("body"));
		notification.setTime(dict.optLong("time"));
		// Fetched after the common fields are set, but a missing or non-object params still
		// discards the whole notification.
		JSONObject params = dict.optJSONObject("params");
		if (params == null) {
			return null;
		}
		// Within a matched branch each key is read with optString, so a missing param becomes an
		// empty string, while fields outside the branch remain null. For example, a friends_accept
		// notice has a userId, possibly empty, but a null appId.
		if ("app_share".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setAppId(params.optString("app_id"));
			notification.setAppName(params.optString("app_name"));
			notification.setAppIcon(params.optString("app_icon"));
			notification.setMessage(params.optString("message"));
		} else if ("friends_accept".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
		} else if ("friends_invite".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setMessage(params.optString("message"));
		} else if ("join_accept".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setEmail(params.optString("email"));
		} else if ("messages_received".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
		} else if ("comment_new_reply".equals(type)) {
			notification.setAppId(params.optString("app_id"));
			notification.setTopicId(params.optString("topic_id"));
			notification.setTopicTitle(params.optString("topic_title"));
		} else if ("challenge_completed".equals(type) || "challenge_to_user".equals(type)) {
			notification.setUserId(params.optString("user_id"));
			notification.setUsername(params.optString("username"));
			notification.setAvatar(params.optString("avatar"));
			notification.setChallengeId(params.optString("challenge_id"));
			notification.setAppId(params.optString("app_id"));
		} else {
			return null;
		}
		return notification;	    
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(String appIconUrl) {
		this.appIcon = appIconUrl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }
}
