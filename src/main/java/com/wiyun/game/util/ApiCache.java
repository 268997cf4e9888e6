package com.wiyun.game.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the bodies of successful GET responses of HttpApi in memory, by path and parameters (the
 * call id aside, as it differs on every call). A POST clears it; a screen drops one path to get a
 * fresh answer.
 */
public class ApiCache {
    private static final Map<String, String> entries = new HashMap<String, String>();

    private static String key(String path, String... keyValuePairs) {
        StringBuilder sb = new StringBuilder(path).append('?');
        for (int i = 0; i < keyValuePairs.length - 1; i += 2) {
            if (!"call_id".equals(keyValuePairs[i]) && keyValuePairs[i + 1] != null) {
                sb.append(keyValuePairs[i]).append('=').append(keyValuePairs[i + 1]).append('&');
            }
        }
        return sb.toString();
    }

    /**
     * @return the cached body, or null
     */
    public static synchronized String get(String path, String... keyValuePairs) {
        return entries.get(key(path, keyValuePairs));
    }

    public static synchronized void put(String body, String path, String... keyValuePairs) {
        entries.put(key(path, keyValuePairs), body);
    }

    public static synchronized void clear() {
        entries.clear();
    }

    /**
     * Drops every cached response of this path.
     */
    public static synchronized void invalidate(String path) {
        String prefix = path + '?';
        for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }
}
