package com.wiyun.game.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Records each launch/heartbeat per app key locally (count and last time); nothing is sent to a server. */
public class ActivationReporter {
    public static void report(Context context, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("wiyun_activation", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(appKey + "_count", prefs.getInt(appKey + "_count", 0) + 1)
                .putLong(appKey + "_last", System.currentTimeMillis())
                .commit();
    }
}
