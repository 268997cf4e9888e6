/*
 * Parses one message a user sent: the sender's id, name and avatar, a point value, the text and
 * the sending time.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class UserMessage {
	private String id;
	private String userId;
	private String username;
	private int point;
	private String avatar;
	private String message;
	private long sentTime;

    /**
     * Parses a JSON dictionary.
     *
     * @param dict the JSON dictionary.
     * @return null if the id or user id is missing.
     */
    public static UserMessage fromJson(JSONObject dict) {
		UserMessage userMessage = new UserMessage();
		String id = dict.optString("id");
		String userId = dict.optString("user_id");
		// The message id and the sender's user_id must both be non-empty, otherwise the message is
		// discarded with null.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}
		userMessage.setId(id);
		userMessage.setUserId(userId);
		userMessage.setUsername(dict.optString("username"));
		userMessage.setAvatar(dict.optString("avatar"));
		// A missing point reads as 0, which cannot be told apart from a message carrying zero
		// points.
		userMessage.setPoint(dict.optInt("point"));
		userMessage.setMessage(dict.optString("message"));
		// The JSON key is sent; the long value is stored unchanged, and a missing key gives 0.
		userMessage.setSentTime(dict.optLong("sent"));
		return userMessage;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setPoint(int point) {
		this.point = point;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
}
