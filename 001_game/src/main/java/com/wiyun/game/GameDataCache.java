/*
 * Keeps the last leaderboard and achievement lists passed to the setters in static fields and
 * finds entries by id with a linear scan; a null list acts as empty, and the find methods return
 * null when nothing matches.
 */
package com.wiyun.game;

import com.wiyun.game.model.data.Leaderboard2;
import com.wiyun.game.model.data.UserAchievement;

import java.util.List;

class GameDataCache {
	static List<Leaderboard2> leaderboards;
	static List<UserAchievement> achievements;

	static void setAchievements(List<UserAchievement> ach) {
		achievements = ach;
	}

	static void setLeaderboards(List<Leaderboard2> lb) {
		leaderboards = lb;
	}

	static UserAchievement findAchievement(String id) {
		if (achievements != null) {
			for (final UserAchievement ach : achievements) {
				// A null id never matches, because equals(null) returns false.
				if (ach.getId().equals(id)) {
					return ach;
				}
			}
		}

		return null;
	}

	static boolean hasAchievements() {
		return (achievements != null) && (!achievements.isEmpty());
	}

	static int leaderboardCount() {
		return leaderboards == null ? 0 : leaderboards.size();
	}

	static Leaderboard2 findLeaderboard(String id) {
		if (leaderboards != null) {
			for (final Leaderboard2 lb : leaderboards) {
				if (lb.getId().equals(id)) {
					return lb;
				}
			}
		}

		return null;
	}
}
