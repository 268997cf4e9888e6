/*
 * Holds offline feature settings read from an optional raw resource named wy_offline_config, in
 * static fields shared across the package. load parses the JSON, taking every flag as true and the
 * version as 1 when a key is missing. getVisibleFeatures turns the flags into a compact array of
 * feature ids, and the find methods search the parsed leaderboards and achievements by id. clear
 * drops only the two lists.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.Leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for offline configurations.
 */
class OfflineConfig {
	static int version;
	static boolean showLeaderboard;
	static boolean showAchievement;
	static boolean showChallenge;
	static boolean showDiscussion;
	static boolean showWhoIsPlaying;
	static List<Leaderboard> leaderboards;
	static List<Achievement> achievements;
	
	static void load(Context context) {
		final Resources res = context.getResources();
		int id = res.getIdentifier("wy_offline_config", "raw", context.getPackageName());
		// With no such resource, every field keeps its previous value, so the flags stay false
		// until a config is loaded.
		if (id == 0) return;
		
		try {
			byte[] json = Utils.readRawResource(context, id);
			String s = Utils.toUtf8String(json);
			JSONObject obj = new JSONObject(s);
			
			// Fields are assigned in order, so if parsing throws partway, earlier fields keep
			// their new values and a cleared list may be only partly filled.
			version = obj.optInt("version", 1);
			showLeaderboard = obj.optBoolean("show_leaderboard", true);
			showAchievement = obj.optBoolean("show_achievement", true);
			showChallenge = obj.optBoolean("show_challenge", true);
			showDiscussion = obj.optBoolean("show_discussion", true);
			showWhoIsPlaying = obj.optBoolean("show_who_is_playing", true);
			
			if (obj.has("leaderboards")) {
				// The list is reused and cleared on a reload; if the key is absent, the list from
				// an earlier load stays in place.
				if (leaderboards == null) leaderboards = new ArrayList<Leaderboard>();
				else leaderboards.clear();
				JSONArray objs = obj.getJSONArray("leaderboards");
				int len = objs.length();
				for (int i = 0; i < len; ++i) {
					JSONObject o = objs.getJSONObject(i);
					Leaderboard l = Leaderboard.fromJson(o);
					// Entries that fromJson returns null for are skipped, so the list can be
					// shorter than the JSON array.
					if (l != null) leaderboards.add(l);
				}
			}
			
			if (obj.has("achievements")) {
				if (achievements == null) achievements = new ArrayList<Achievement>();
				else achievements.clear();
				JSONArray objs = obj.getJSONArray("achievements");
				int len = objs.length();
				for (int i = 0; i < len; ++i) {
					JSONObject o = objs.getJSONObject(i);
					Achievement a = Achievement.fromJson(o);
					if (a != null) achievements.add(a);
				}
			}
		} catch (Exception e) {
			Log.w("GameSdk", "Got exception parsing offline config.", e); //$NON-NLS-1$
		}
	}
	
	static int[] getVisibleFeatures() {
		final int MAX = 6;
		int[] ids = new int[MAX];
		int count = 0;
		
		// Feature ids 1 to 5 follow the show_* flags, 6 is always visible.
		if (showLeaderboard) {
			ids[count++] = 1;
		}
		
		if (showAchievement) {
			ids[count++] = 2;
		}
		
		if (showChallenge) {
			ids[count++] = 3;
		}
		
		if (showDiscussion) {
			ids[count++] = 4;
		}
		
		if (showWhoIsPlaying) {
			ids[count++] = 5;
		}
		
		ids[count++] = 6;
		
		// With all flags true the array is {1,2,3,4,5,6} and is returned as is; with only
		// leaderboard and discussion shown it becomes {1,4,6}, trimmed to length 3.
		if (count < ids.length) {
			final int[] a = new int[count];
			System.arraycopy(ids, 0, a, 0, count);
			ids = a;
		}
		
		return ids;
	}
	
	static Achievement findAchievement(String id) {
		if (achievements != null) {
			Iterator<Achievement> iter = achievements.iterator();
			while (iter.hasNext()) {
				final Achievement a = iter.next();
				// Linear search that returns the first match; it returns null when nothing was
				// loaded or no id matches.
				if (a.getId().equals(id)) return a;
			}
		}
		
		return null;
	}
	
	static Leaderboard findLeaderboard(String id) {
		if (leaderboards != null) {
			Iterator<Leaderboard> iter = leaderboards.iterator();
			while (iter.hasNext()) {
				final Leaderboard l = iter.next();
				if (l.getId().equals(id)) return l;
			}
		}
		
		return null;
	}
	
	/**
	 * The visibility flags and the version are left unchanged; the find methods return null until
	 * the next load.
	 */
	static void clear() {
		if (leaderboards != null) {
			leaderboards.clear();
			leaderboards = null;
		}
		if (achievements != null) {
			achievements.clear();
			achievements = null;
		}
	}
}
