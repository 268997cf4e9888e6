package com.wiyun.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store details of one app.
 * <p>
 * JSON keys (chosen for this SDK's server, after the sibling models): "id" (required), "name",
 * "icon", "seller", "price" (a number), "currency" ("rmb" or "usd"), "description",
 * "whats_new", "package_name", "has_android_version", "screenshots" (array of ImageSet objects:
 * "small", "big", "name") and "links" (array of AppLink objects).
 */
public class AppInfo {
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SELLER = "seller";
    public static final String KEY_PRICE = "price";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_WHATS_NEW = "whats_new";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_HAS_ANDROID_VERSION = "has_android_version";
    public static final String KEY_SCREENSHOTS = "screenshots";
    public static final String KEY_LINKS = "links";

    private String id;
    private String name;
    private String iconUrl;
    private String seller;
    private float price;
    private String currency;
    private String description;
    private String whatsNew;
    private String packageName;
    private boolean hasAndroidVersion;
    /**
     * Never null: AppDetail casts it to ArrayList and puts it in an intent.
     */
    private ArrayList<ImageSet> screenshots = new ArrayList<ImageSet>();
    private List<AppLink> links = new ArrayList<AppLink>();

    /**
     * Returns null when id is missing or empty. Screenshots and links that do not parse are
     * skipped.
     */
    public static AppInfo fromJson(JSONObject dict) {
        String id = dict.optString(KEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.id = id;
        info.name = dict.optString(KEY_NAME);
        info.iconUrl = dict.optString(KEY_ICON);
        info.seller = dict.optString(KEY_SELLER);
        info.price = (float) dict.optDouble(KEY_PRICE, 0.0);
        info.currency = dict.optString(KEY_CURRENCY);
        info.description = dict.optString(KEY_DESCRIPTION);
        info.whatsNew = dict.optString(KEY_WHATS_NEW);
        info.packageName = dict.optString(KEY_PACKAGE_NAME);
        info.hasAndroidVersion = dict.optBoolean(KEY_HAS_ANDROID_VERSION);
        JSONArray array = dict.optJSONArray(KEY_SCREENSHOTS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                ImageSet shot = obj == null ? null : ImageSet.fromJson(obj);
                if (shot != null) {
                    info.screenshots.add(shot);
                }
            }
        }
        array = dict.optJSONArray(KEY_LINKS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                AppLink link = obj == null ? null : AppLink.fromJson(obj);
                if (link != null) {
                    info.links.add(link);
                }
            }
        }
        return info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSeller() {
        return seller;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean hasAndroidVersion() {
        return hasAndroidVersion;
    }

    public List<ImageSet> getScreenshots() {
        return screenshots;
    }

    public List<AppLink> getLinks() {
        return links;
    }
}
