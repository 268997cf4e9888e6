/*
 * Fills a GameEvent's data, total and failed flag from a response body. handle picks a parser by
 * request code. The list parsers share items(), which accepts either a bare JSON array or an
 * object holding "items", and they drop entries whose model fromJson returns null. Whichever step
 * fails, the event ends up with a message in data.
 */
package com.wiyun.game.event;

import com.wiyun.game.ResourceUtil;
import com.wiyun.game.model.Session;
import com.wiyun.game.model.User;
import com.wiyun.game.model.charge.ChargeItem;
import com.wiyun.game.model.data.SaveSlot;
import com.wiyun.game.model.entity.ItemConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the response bodies of HttpApi into the data of its events, chosen by e.type (as
 * net.ResponseParser does for ApiClient). A status of 300 or more keeps the body as the message;
 * any exception fails the event.
 */
public class ResponseLogger {
    public static void handle(String body, GameEvent e) {
        try {
            if (e.statusCode >= 300) {
                e.data = body;
                e.failed = true;
            } else {
                // Codes not listed here leave data null without failing the event.
                switch (e.type) {
                case 6: // login
                    e.data = Session.fromJson(new JSONObject(body));
                    break;
                case 19: // user info
                    e.data = User.fromJson(new JSONObject(body));
                    break;
                case 79: // saved game slots
                    parseSlots(body, e);
                    break;
                // An empty list gives null data, which the check below turns into a failure.
                case 89: // one store item: the first of the list
                    List<ItemConverter> found = parseItems(body);
                    e.data = found.isEmpty() ? null : found.get(0);
                    break;
                case 90: // store items
                    e.data = parseItems(body);
                    break;
                case 94: // unfinished purchase records
                    parseRecords(body, e);
                    break;
                case 98: // SNS auth URL
                    e.data = new JSONObject(body).getString("url");
                    break;
                }
                // Only login, user info and the single item need a value; an empty slot, item or
                // record list still succeeds.
                if (e.data == null && (e.type == 6 || e.type == 19 || e.type == 89)) {
                    e.failed = true;
                }
            }
        } catch (Exception ex) {
            // Parse errors, a missing "url" key and a null body all end here, and data may keep a
            // value set before the exception.
            e.failed = true;
        }

        if (e.failed) {
            // A failure body is kept as the message unless there is none or the status is 500. For
            // example, a 404 body stays, but a 500 body becomes the wy_toast_server_error string.
            if (e.data == null || e.statusCode == 500) {
                e.data = ResourceUtil.getString("wy_toast_server_error");
            }
        }
    }

    private static JSONArray items(String body) throws JSONException {
        if (body.startsWith("[")) {
            return new JSONArray(body);
        }
        // An object without an "items" array counts as an empty list rather than an error.
        JSONArray array = new JSONObject(body).optJSONArray("items");
        return array == null ? new JSONArray() : array;
    }

    private static List<ItemConverter> parseItems(String body) throws JSONException {
        JSONArray array = items(body);
        List<ItemConverter> list = new ArrayList<ItemConverter>();
        for (int i = 0; i < array.length(); i++) {
            ItemConverter item = ItemConverter.fromJson(array.getJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    private static void parseSlots(String body, GameEvent e) throws JSONException {
        JSONArray array = items(body);
        List<SaveSlot> list = new ArrayList<SaveSlot>();
        for (int i = 0; i < array.length(); i++) {
            SaveSlot slot = SaveSlot.fromJson(array.getJSONObject(i));
            if (slot != null) {
                list.add(slot);
            }
        }
        // A bare array has no total, so its size is used. {"items":[a,b],"total_count":40} gives
        // 40; without total_count it gives 2, counted after null entries are dropped.
        e.total = body.startsWith("[") ? list.size() : new JSONObject(body).optInt("total_count", list.size());
        e.data = list;
    }

    private static void parseRecords(String body, GameEvent e) throws JSONException {
        JSONArray array = items(body);
        List<ChargeItem> list = new ArrayList<ChargeItem>();
        for (int i = 0; i < array.length(); i++) {
            ChargeItem record = ChargeItem.fromJson(array.getJSONObject(i));
            if (record != null) {
                list.add(record);
            }
        }
        e.data = list;
    }
}
