/*
 * Reads which game menu sections are switched on and turns them into an ordered list of menu item
 * ids.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class GameMenuSettings {
	private boolean showLeaderboard;
	private boolean showAchievement;
	private boolean showChallenge;
	private boolean showDiscussion;
	private boolean showWhoIsPlaying;

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static GameMenuSettings fromJson(JSONObject dict) {
		GameMenuSettings instance = new GameMenuSettings();
		// Each flag defaults to true, so a key missing from the JSON keeps that section visible;
		// only an explicit false hides it.
		instance.setShowLeaderboard(dict.optBoolean("show_leaderboard", true));
		instance.setShowAchievement(dict.optBoolean("show_achievement", true));
		instance.setShowChallenge(dict.optBoolean("show_challenge", true));
		instance.setShowDiscussion(dict.optBoolean("show_discussion", true));
		instance.setShowWhoIsPlaying(dict.optBoolean("show_who_is_playing", true));
		return instance;
	}

	// Menu item ids of the enabled items, in order; item 6 is always present.
	public int[] getEnabledItems() {
		// Sized for the five optional ids plus the fixed one, then trimmed below when fewer are
		// enabled.
		int[] items = new int[6];
		int i = 0;
		if (showLeaderboard) {
			items[i++] = 1;
		}
		if (showAchievement) {
			items[i++] = 2;
		}
		if (showChallenge) {
			items[i++] = 3;
		}
		if (showDiscussion) {
			items[i++] = 4;
		}
		if (showWhoIsPlaying) {
			items[i++] = 5;
		}
		items[i++] = 6;
		// With all five flags on, i reaches 6 and the full array is returned as is; otherwise it
		// is copied down. For example, with challenge and discussion off, i ends at 4 and the
		// result is 1, 2, 5, 6.
		if (i < items.length) {
			int[] ret = new int[i];
			System.arraycopy(items, 0, ret, 0, i);
			items = ret;
		}
		return items;
	}

	public void setShowLeaderboard(boolean showLeaderBoard) {
		this.showLeaderboard = showLeaderBoard;
	}

	public void setShowAchievement(boolean showAchievement) {
		this.showAchievement = showAchievement;
	}

	public void setShowChallenge(boolean showChallenge) {
		this.showChallenge = showChallenge;
	}

	public void setShowDiscussion(boolean showDiscussion) {
		this.showDiscussion = showDiscussion;
	}

	public void setShowWhoIsPlaying(boolean showWhoIsPlaying) {
		this.showWhoIsPlaying = showWhoIsPlaying;
	}
}
