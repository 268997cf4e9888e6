package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The chat message model.
 */
public class ChatMessage {
    /**
     * The chat message identifier.
     */
    public static final String KEY_ID = "id";
    /**
     * The message content.
     */
    public static final String KEY_BODY = "body";
    /**
     * The time that the message was sent.
     */
    public static final String KEY_SENT_TIME = "sent_time";
    /**
     * The sender's user identifier.
     */
    public static final String KEY_USER_ID = "user_id";
    private String id;
    private String body;
    private String userId;
    private long sentTime;

    /**
     * Returns null when id or user_id is missing or empty. Otherwise body defaults to an empty
     * string and sent_time to 0.
     */
    public static ChatMessage fromJson(JSONObject dict) {
        ChatMessage message = new ChatMessage();
        String msgId = dict.optString(KEY_ID);
        String userId = dict.optString(KEY_USER_ID);
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
            return null;
        }
        message.setId(msgId);
        message.setUserId(userId);
        message.setBody(dict.optString(KEY_BODY));
        // sent_time is 0 when absent, so a missing time reads as 0.
        message.setSentTime(dict.optLong(KEY_SENT_TIME));
        return message;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the content of the message.
     *
     * @return the content
     */
    public String getBody() {
        return body;
    }

    public void setBody(String content) {
        this.body = content;
    }

    /**
     * Get the time of when the message was sent.
     *
     * @return the sent time
     */
    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * Get the user identifier of the sender.
     *
     * @return the user identifier
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
