/*
 * Parses the application configuration JSON into two register-dialog flags and two lists,
 * achievements and leaderboards. Each list is built by handing every object entry of its JSON
 * array to that type's parse method.
 */
package com.wiyun.game.model.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model of the loaded WiGame application configuration.
 */
public class AppConfig {

    /**
     * Whether to show the register dialog.
     */
    private boolean hintRegister;

    /**
     * Whether the register dialog is cancelable.
     */
    private boolean registerCancelable;

    private List<UserAchievement> achievements;
    private List<Leaderboard2> leaderboards;

    public static AppConfig fromJson(JSONObject json) {
        AppConfig out = new AppConfig();
        // A missing "hint_register" means show the dialog. A missing "register_cancelable" means
        // the dialog cannot be cancelled.
        out.setHintRegister(json.optBoolean("hint_register", true));
        out.setRegisterCancelable(json.optBoolean("register_cancelable", false));
        // The list is created before the array check, so a missing or non-array "achievements" key
        // yields an empty list rather than null.
        List<UserAchievement> list = new ArrayList<UserAchievement>();
        JSONArray arr = json.optJSONArray("achievements");
        if (arr != null) {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = arr.optJSONObject(i);
                // optJSONObject returns null for entries that are not objects, such as a number or
                // a string, and those entries are skipped. Parse results are added exactly as
                // returned.
                if (o != null) {
                    UserAchievement ua = UserAchievement.parse(o);
                    list.add(ua);
                }
            }
        }
        out.setAchievements(list);
        List<Leaderboard2> list2 = new ArrayList<Leaderboard2>();
        // Reuses arr for the second array. The leaderboard loop follows the same empty-list and
        // skip rules.
        arr = json.optJSONArray("leaderboards");
        if (arr != null) {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    Leaderboard2 lb = Leaderboard2.parse(o);
                    list2.add(lb);
                }
            }
        }
        out.setLeaderboards(list2);
        return out;
    }

    /**
     * Gets whether to show the register dialog.
     */
    public boolean isHintRegister() {
        return hintRegister;
    }

    public void setHintRegister(boolean hintRegister) {
        this.hintRegister = hintRegister;
    }

    /**
     * Whether the register dialog is cancelable.
     */
    public boolean isRegisterCancelable() {
        return registerCancelable;
    }

    public void setRegisterCancelable(boolean registerCancelable) {
        this.registerCancelable = registerCancelable;
    }

    /**
     * Returns the stored list object itself. Changes made through it are seen by every holder of
     * this config.
     */
    public List<UserAchievement> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<UserAchievement> achievements) {
        this.achievements = achievements;
    }

    public List<Leaderboard2> getLeaderboards() {
        return leaderboards;
    }

    public void setLeaderboards(List<Leaderboard2> leaderboard2) {
        this.leaderboards = leaderboard2;
    }

}
