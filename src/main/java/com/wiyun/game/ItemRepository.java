package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wiyun.game.model.Item;
import com.wiyun.game.model.entity.ItemConverter;

import java.io.File;
import java.util.List;

/**
 * The local store of the items each user has bought (the bag): what PurchaseDialog bought is added
 * here, MyBagDialog lists and uses it, DLCDownloader looks items up. It is opened on first use in
 * WiGame's files dir.
 */
public class ItemRepository {
    private static final String DB_NAME = "wiyun_items.db";

    /**
     * MyBagDialog reads the columns by position: 3 name, 4 description, 6 count, 10 alias, 11
     * icon URL ("iu"); "iid" is the item id. Type 0 is a consumable item.
     */
    private static final String[] COLUMNS = { "_id", "iid", "uid", "name", "desc", "type", "count", "coins",
            "honor", "dlc_id", "alias", "iu" };

    private static SQLiteDatabase db;

    private static synchronized SQLiteDatabase getDb() {
        if (db == null) {
            File dir = WiGame.filesDir;
            dir.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DB_NAME), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY AUTOINCREMENT, iid TEXT, uid TEXT,"
                    + " name TEXT, desc TEXT, type INTEGER, count INTEGER DEFAULT 0, coins INTEGER, honor INTEGER,"
                    + " dlc_id TEXT, alias TEXT, iu TEXT)");
        }
        return db;
    }

    /**
     * Closes the store when the SDK is torn down; the next use opens it again in WiGame's files dir.
     */
    static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Adds bought items to the current user's bag: the count of an item already there grows by
     * the count bought.
     */
    static synchronized void addItems(List<ItemConverter> items) {
        String uid = WiGame.getCurrentUserId();
        for (ItemConverter item : items) {
            Cursor c = getDb().query("items", COLUMNS, "uid = ? AND alias = ?", new String[] { uid, item.getAlias() },
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("count", c.getInt(6) + item.getCount());
                    getDb().update("items", values, "_id = ?", new String[] { c.getString(0) });
                    continue;
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("iid", item.getId());
            values.put("uid", uid);
            values.put("name", item.getName());
            values.put("desc", item.getDescription());
            values.put("type", item.getType());
            values.put("count", item.getCount());
            values.put("coins", item.getCoins());
            values.put("honor", item.getHonor());
            values.put("dlc_id", item.getAttachmentId());
            values.put("alias", item.getAlias());
            values.put("iu", item.getIconUrl());
            getDb().insert("items", null, values);
        }
    }

    /**
     * The current user's items that are left, consumables only unless showNonConsumable.
     */
    static synchronized Cursor queryItems(boolean showNonConsumable) {
        return getDb().query("items", COLUMNS, "uid = ? AND count > 0" + (showNonConsumable ? "" : " AND type = 0"),
                new String[] { WiGame.getCurrentUserId() }, null, null, "_id");
    }

    static Item getItemByAlias(String alias) {
        return getItem("alias", alias);
    }

    public static Item getItemById(String id) {
        return getItem("iid", id);
    }

    static String getItemName(String alias) {
        Item item = getItemByAlias(alias);
        return item == null ? null : item.getName();
    }

    static String getItemId(String alias) {
        Item item = getItemByAlias(alias);
        return item == null ? null : item.getId();
    }

    /**
     * Whether the current user has at least one unit of this item.
     */
    static boolean hasItem(String alias) {
        Item item = getItemByAlias(alias);
        return item != null && item.getCount() > 0;
    }

    /**
     * Uses one unit of an item the current user has: a consumable one is used up.
     *
     * @return false when the user has none
     */
    static synchronized boolean useItem(String alias) {
        if (!hasItem(alias)) {
            return false;
        }
        getDb().execSQL("UPDATE items SET count = count - 1 WHERE uid = ? AND alias = ? AND type = 0",
                new Object[] { WiGame.getCurrentUserId(), alias });
        return true;
    }

    private static synchronized Item getItem(String column, String value) {
        Cursor c = getDb().query("items", COLUMNS, "uid = ? AND " + column + " = ?",
                new String[] { WiGame.getCurrentUserId(), value }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ItemConverter item = new ItemConverter();
            item.setId(c.getString(1));
            item.setName(c.getString(3));
            item.setDescription(c.getString(4));
            item.setType(c.getInt(5));
            item.setCount(c.getInt(6));
            item.setCoins(c.getInt(7));
            item.setHonor(c.getInt(8));
            item.setDlcId(c.getString(9));
            item.setAlias(c.getString(10));
            item.setIconUrl(c.getString(11));
            return item;
        } finally {
            c.close();
        }
    }
}
