package com.wiyun.game.model.data;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Wraps a group of media URLs. Consist of small image URL, large image URL and a name.
 */
public class ImageUrls implements Serializable {

    /**
     * All state is held in String fields, which serialize along with the object.
     */
    private String smallImageUrl;
    private String bigImageUrl;
    private String name;

    /**
     * Both small and big URLs are required; an empty or missing one makes the result null. A
     * missing name leaves an empty string.
     */
    public static final ImageUrls fromJson(JSONObject json) {
        ImageUrls out = new ImageUrls();
        String small_url = json.optString("small");
        String big_url = json.optString("big");
        if (TextUtils.isEmpty(small_url) || TextUtils.isEmpty(big_url)) {
            return null;
        }
        out.setSmallImageUrl(small_url);
        out.setBigImageUrl(big_url);
        out.setName(json.optString("name"));
        return out;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    /**
     * Gets the big image URL.
     *
     * @return big_image_url
     */
    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

}
