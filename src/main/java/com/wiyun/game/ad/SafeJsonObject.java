/*
 * Wraps org.json's JSONObject so that its typed getters never throw. Each getter checks has(),
 * calls the parent getter, and swallows JSONException, falling back to null, false, 0 or 0.0. The
 * constructors only forward to the matching JSONObject constructors, so parsing a malformed string
 * or tokener still throws. The overrides drop the throws clause, so code holding a SafeJsonObject
 * reference needs no try/catch, while code holding a plain JSONObject reference is still made to
 * handle JSONException.
 */
package com.wiyun.game.ad;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSONObject whose getters return a default value instead of throwing when a value is
 * missing or has the wrong type.
 */
class SafeJsonObject extends JSONObject {
    public SafeJsonObject() {
        super();
    }

    public SafeJsonObject(JSONObject jo, String[] names)
            throws JSONException {
        super(jo, names);
    }

    public SafeJsonObject(JSONTokener x) throws JSONException {
        super(x);
    }

    public SafeJsonObject(Map<? extends Object, ? extends Object> copyFrom) {
        super(copyFrom);
    }

    public SafeJsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) {
        try {
            if (super.has(name)) {
                return super.getString(name);
            }
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public boolean getBoolean(String name) {
        // A missing name and a stored false both give false, so callers cannot tell them apart.
        try {
            if (super.has(name)) {
                return super.getBoolean(name);
            }
        } catch (JSONException e) {
        }
        return false;
    }

    @Override
    public double getDouble(String name) {
        try {
            if (super.has(name)) {
                return super.getDouble(name);
            }
        } catch (JSONException e) {
        }
        return 0.0d;
    }

    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public int getInt(String name) {
        try {
            if (super.has(name)) {
                return super.getInt(name);
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    @Override
    public long getLong(String name) {
        try {
            if (super.has(name)) {
                return super.getLong(name);
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    @Override
    public JSONArray getJSONArray(String name) {
        try {
            if (super.has(name)) {
                return super.getJSONArray(name);
            }
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject(String name) {
        try {
            if (super.has(name)) {
                return super.getJSONObject(name);
            }
        } catch (JSONException e) {
        }
        return null;
    }
}
