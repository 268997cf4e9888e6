package com.wiyun.game.model;

/**
 * An item of the in-game store, as owned or as offered (the store's ItemConverter adds the offer
 * terms). Other-version code calls it Product.
 */
public class Item {
    protected String id;
    protected String name;
    protected String description;
    protected String alias;
    protected String iconUrl;
    protected String dlcId;
    protected int count;
    protected int coins;
    protected int honor;
    protected int type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The name the game knows the item by.
     */
    public String getAlias() {
        return alias;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * How many units: owned ones for an item in the bag, the chosen amount for one being bought.
     */
    public int getCount() {
        return count;
    }

    /**
     * The price in coins, 0 when it is not sold for coins.
     */
    public int getCoins() {
        return coins;
    }

    /**
     * The price in honor points, 0 when it is not sold for honor.
     */
    public int getHonor() {
        return honor;
    }

    public int getType() {
        return type;
    }
}
