/*
 * Models a purchasable item. fromJson builds it from a server JSON object, adding its own counts,
 * flags, a key-value property map and screenshot URLs to the fields inherited from Item. The item
 * moves between Android components through a Parcel, so writeToParcel and the Parcel constructor
 * must handle the same fields in the same order. The getters at the end expose the purchase limit,
 * the consumable type and the attachment id under names that differ from their fields.
 */
package com.wiyun.game.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.Item;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an item for in-game purchase.
 */
public class ItemConverter extends Item implements Parcelable {

    private int myBuyCount;
    private int maxUserPurchaseCount;
    private boolean active;
    /**
     * Holds only the non-empty property values. propertiesJson keeps the full "properties" object
     * as text.
     */
    private HashMap<String, String> properties;
    private String propertiesJson;
    /**
     * fromJson always sets this, as an empty array when the JSON has no screenshots. The
     * no-argument constructor leaves it null.
     */
    private String[] screenshots;

    /**
     * A creator for CREATOR implementation.
     */
    public static final Parcelable.Creator<ItemConverter> CREATOR = new Parcelable.Creator<ItemConverter>() {
        @Override
        public ItemConverter createFromParcel(Parcel source) {
            return new ItemConverter(source);
        }

        @Override
        public ItemConverter[] newArray(int size) {
            return new ItemConverter[size];
        }
    };

    public ItemConverter() {
        // fromJson fills the map created here. The Parcel constructor instead takes the map read
        // from the parcel.
        properties = new HashMap<String, String>();
    }

    /**
     * Reads the fields in writeToParcel order. Inherited fields such as count, coins and id sit
     * among the class's own fields, so both methods must change together.
     */
    public ItemConverter(Parcel in) {
        count = in.readInt();
        myBuyCount = in.readInt();
        coins = in.readInt();
        honor = in.readInt();
        type = in.readInt();
        maxUserPurchaseCount = in.readInt();
        active = in.readInt() == 1;
        id = in.readString();
        name = in.readString();
        alias = in.readString();
        iconUrl = in.readString();
        description = in.readString();
        propertiesJson = in.readString();
        dlcId = in.readString();
        // The count written just before the array sizes the buffer that readStringArray fills in
        // place.
        int size = in.readInt();
        screenshots = new String[size];
        in.readStringArray(screenshots);
        // The map comes back through Java serialization, as writeSerializable stored it, and is
        // cast back to a HashMap.
        properties = (HashMap<String, String>) in.readSerializable();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(count);
        out.writeInt(myBuyCount);
        out.writeInt(coins);
        out.writeInt(honor);
        out.writeInt(type);
        out.writeInt(maxUserPurchaseCount);
        out.writeInt(active ? 1 : 0);
        out.writeString(id);
        out.writeString(name);
        out.writeString(alias);
        out.writeString(iconUrl);
        out.writeString(description);
        out.writeString(propertiesJson);
        out.writeString(dlcId);
        // The length goes out ahead of the array so that the reader can allocate a matching array
        // before reading it.
        out.writeInt(screenshots.length);
        out.writeStringArray(screenshots);
        out.writeSerializable(properties);
    }

    public static ItemConverter fromJson(JSONObject json) {
        ItemConverter item = new ItemConverter();
        String itemId = json.optString("id");
        String itemName = json.optString("name");
        // id and name are required. optString turns a missing key into an empty string, so a name
        // or id that is missing or empty makes the method return null.
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(itemName)) {
            return null;
        }
        item.setId(itemId);
        item.setName(itemName);
        item.setDescription(json.optString("description"));
        item.setAlias(json.optString("alias"));
        item.setCoins(json.optInt("coins"));
        item.setHonor(json.optInt("honor"));
        item.setType(json.optInt("type"));
        item.setMaxUserPurchaseCount(json.optInt("max_quantity"));
        item.setIconUrl(json.optString("icon"));
        // The item counts as active unless the JSON says otherwise.
        item.setActive(json.optBoolean("active", true));
        item.setCount(json.optInt("count"));
        item.setMyBuyCount(json.optInt("my_buy_count"));
        // A missing "dlc_id" becomes an empty string, not null.
        item.setDlcId(json.optString("dlc_id"));
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            // The raw text is kept before any filtering. For {"color":"red","size":""},
            // propertiesJson holds both keys while properties holds only color.
            item.propertiesJson = props.toString();
            Iterator<String> iter = props.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = props.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    item.properties.put(key, value);
                }
            }
        }
        JSONArray screenshots = json.optJSONArray("screenshots");
        // A missing "screenshots" entry yields an empty array
        int numScs = screenshots == null ? 0 : screenshots.length();
        item.screenshots = new String[numScs];
        for (int i = 0; i < numScs; i++) {
            item.screenshots[i] = screenshots.optString(i);
        }
        return item;
    }

    /**
     * The most units one user may buy ("max_quantity"); 0 or less means no limit.
     */
    public int getPurchaseLimit() {
        return maxUserPurchaseCount;
    }

    /**
     * Type 0 is a consumable item, which is used up and can be bought again; any other type is
     * kept once bought. (The meaning of the "type" values is not stated anywhere: this is the
     * reading this code takes.)
     */
    public boolean isConsumable() {
        return type == 0;
    }

    /**
     * The id of the DLC file that comes with this item ("dlc_id"), empty when none.
     */
    public String getAttachmentId() {
        return dlcId;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setHonor(int honor) {
        this.honor = honor;
    }

    public void setMaxUserPurchaseCount(int maxUserPurchaseCount) {
        this.maxUserPurchaseCount = maxUserPurchaseCount;
    }

    /**
     * Whether this item is active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMyBuyCount(int myBuyCount) {
        this.myBuyCount = myBuyCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDlcId(String dlcId) {
        this.dlcId = dlcId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

}
