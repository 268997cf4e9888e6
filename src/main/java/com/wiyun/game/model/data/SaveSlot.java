package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A saved game on the server: its name and description, when it was saved, and the URLs of its
 * data and screenshot.
 */
public class SaveSlot {
    private String id;
    private String name;
    private String desc;
    private String imageUrl;
    private String blobUrl;
    private long time;

    /**
     * Keys: "id" (required; it is the tag a delete sends), "name", "desc", "image", "blob" and
     * "time" (milliseconds). No other source names these keys: they are this code's choice.
     *
     * @return the slot, or null without an id
     */
    public static SaveSlot fromJson(JSONObject json) {
        String id = json.optString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        SaveSlot slot = new SaveSlot();
        slot.id = id;
        slot.name = json.optString("name");
        slot.desc = json.optString("desc");
        slot.imageUrl = json.optString("image");
        slot.blobUrl = json.optString("blob");
        slot.time = json.optLong("time");
        return slot;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBlobUrl() {
        return blobUrl;
    }

    /**
     * When the game was saved, in milliseconds.
     */
    public long getTime() {
        return time;
    }
}
