/*
 * Maps resource names to ids in the attached context's package and memoises each lookup in a
 * shared map guarded by its own lock. attach must run before lookups can resolve anything, and
 * refresh empties the memo.
 */
package com.wiyun.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks resources up by name in the package of the attached context. Resolved ids are kept until
 * the next refresh.
 */
public class ResourceUtil {
    private static Context context;
    /**
     * Keyed by type and name, e.g. "layout/main". A name that does not resolve is stored as 0 and
     * is not looked up again until refresh.
     */
    private static final Map<String, Integer> ids = new HashMap<String, Integer>();

    public static void attach(Context c) {
        // Keeps the application context when there is one, so an activity passed in is not held by
        // the static field.
        context = c.getApplicationContext() == null ? c : c.getApplicationContext();
        refresh(c);
    }

    public static void refresh(Context c) {
        synchronized (ids) {
            ids.clear();
        }
    }

    private static int getIdentifier(String name, String type) {
        String key = type + "/" + name;
        synchronized (ids) {
            Integer id = ids.get(key);
            if (id == null) {
                // Before attach this yields 0 and caches it; the refresh inside attach drops those
                // entries.
                id = context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
                ids.put(key, id);
            }
            return id;
        }
    }

    public static int getViewId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static String getString(String name) {
        int id = getStringId(name);
        return id == 0 ? "" : context.getString(id);
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }
}
