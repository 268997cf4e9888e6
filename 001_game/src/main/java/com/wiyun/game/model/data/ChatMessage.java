/*
 * Turns a JSON chat entry into a ChatMessage, returning null unless both id and user_id are
 * non-empty. The text comes from the body key, and sent_time is read as a long that falls back to
 * 0 when it is absent or non-numeric.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChatMessage {
	private String id;
	private String userId;
	private String content;
	private long sentTime;

	public static ChatMessage parse(JSONObject dict) {
		ChatMessage chatMessage = new ChatMessage();
		String id = dict.optString("id");
		String userId = dict.optString("user_id");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}
		chatMessage.setId(id);
		chatMessage.setUserId(userId);
		chatMessage.setContent(dict.optString("body"));
		chatMessage.setSentTime(dict.optLong("sent_time"));
		return chatMessage;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
