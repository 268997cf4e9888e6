/*
 * Holds the small and big image URLs of one image, with an optional name, parsed from JSON.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageSet implements Serializable {
	private String smallUrl;
	private String bigUrl;
	private String name;

	/**
	 * Parses a JSON dictionary.
	 *
	 * @param dict the JSON dictionary.
	 * @return null if fail.
	 */
	public static final ImageSet fromJson(JSONObject dict) {
	    
	    ImageSet imageSet = new ImageSet();
	    String smallImage = dict.optString("small");
	    String bigImage = dict.optString("big");
	    // Both URLs are required, so an empty or missing small or big key yields null.
	    if (TextUtils.isEmpty(smallImage) || TextUtils.isEmpty(bigImage)) {
	        return null;
	    }
	    imageSet.setSmallUrl(smallImage);
	    imageSet.setBigUrl(bigImage);
	    // A missing name key is stored as an empty string, not null.
	    imageSet.setName(dict.optString("name"));
	    return imageSet;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public void setSmallUrl(String smallImageUrl) {
		this.smallUrl = smallImageUrl;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public void setBigUrl(String bigImageUrl) {
		this.bigUrl = bigImageUrl;
	}

	public void setName(String name) {
		this.name = name;
	}
}
