/*
 * Fills an Achievement subclass from a JSON achievement entry, returning null when id is missing
 * or empty. Otherwise it copies name, description, point, icon, the completed and secret flags,
 * and the completion time. The setters write the inherited fields directly, so Achievement must
 * expose them to subclasses. Absent keys leave empty strings, 0 or false, and a missing
 * complete_time gives 0.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import com.wiyun.game.model.Achievement;

import org.json.JSONObject;

public class UserAchievement extends Achievement {
	public static UserAchievement parse(JSONObject dict) {
		UserAchievement achievement = new UserAchievement();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			achievement.setId(id);
		}

		achievement.setName(dict.optString("name"));
		achievement.setDescription(dict.optString("description"));
		achievement.setPoint(dict.optInt("point"));
		achievement.setIcon(dict.optString("icon"));
		achievement.setCompleted(dict.optBoolean("completed"));
		achievement.setSecret(dict.optBoolean("secret"));
		achievement.setCompleteTime(dict.optLong("complete_time"));
		return achievement;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setIcon(String iconUrl) {
		this.icon = iconUrl;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}
}
