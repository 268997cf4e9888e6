/*
 * Parses a currency entry from JSON, returning null before allocating anything when id is empty or
 * absent. The rate comes from the exchange key and is 0 when it is missing or non-numeric.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Currency {
	private String id;
	private String name;
	private int exchangeRate;

	public static final Currency parse(JSONObject dict) {
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		Currency result = new Currency();
		result.setId(id);
		result.setName(dict.optString("name"));
		result.setExchangeRate(dict.optInt("exchange"));
		return result;
	}

	public void setId(String mId) {
		this.id = mId;
	}

	public void setName(String mName) {
		this.name = mName;
	}

	public void setExchangeRate(int mExchangeRate) {
		this.exchangeRate = mExchangeRate;
	}
}
