package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server: the paths of the SDK's HttpApi (the store, charge, save/load
 * and SNS sign-in screens): a game's shop (/shop, /shop/buy, /shop/dlc, /shop/restore), the coin
 * packs of the charge page (/charge), saved games (/savecard) and the SNS sign-in (/sns/auth);
 * and the web pages and files these screens load without signing: the charge page (/m/charges),
 * the SNS sign-in page (/sns/page) and the saved games' data (/blob/save/ID,
 * /blob/save_image/ID).
 */
class ShopApi {
    private final State state;

    ShopApi(State state) {
        this.state = state;
    }

    /** GET /shop: the app's items, or with item_alias that one item. */
    Object items(Request r) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (r.has("item_alias")) {
            State.ShopItem item = state.shopItem(r.targetApp(), r.param("item_alias"));
            if (item == null) {
                throw new ApiError(404, "There is no item " + r.param("item_alias") + " in this game.");
            }
            items.add(item(item, r.user));
            return Views.list(1, items);
        }
        List<State.ShopItem> all = new ArrayList<State.ShopItem>();
        for (State.ShopItem item : state.shopItems.values()) {
            if (item.appId.equals(r.targetApp().id)) {
                all.add(item);
            }
        }
        for (State.ShopItem item : r.page(all)) {
            items.add(item(item, r.user));
        }
        return Views.list(all.size(), items);
    }

    /** POST /shop/buy: order "alias:count:c" (coins) or "alias:count:h" (honor). */
    Object buy(Request r) throws JSONException {
        String[] order = r.require("order").split(":");
        if (order.length != 3 || !order[2].matches("[ch]") || !order[1].matches("-?\\d{1,9}")) {
            throw new ApiError(400, "The order " + r.param("order") + " is not alias:count:c or alias:count:h.");
        }
        State.ShopItem item = state.shopItem(r.app, order[0]);
        if (item == null) {
            throw new ApiError(404, "There is no item " + order[0] + " in this game.");
        }
        State.Purchase p = state.buy(r.user, item, Integer.parseInt(order[1]), "h".equals(order[2]));
        JSONObject o = record(p);
        p.told = true;
        o.put("coins", r.user.coins);
        o.put("point", r.user.point);
        return o;
    }

    /** GET /shop/dlc: the file of an item the user bought. */
    Object dlc(Request r) {
        String dlcId = r.require("dlc_id");
        for (State.Purchase p : state.purchases) {
            if (p.userId.equals(r.user.id) && p.item.appId.equals(r.app.id) && dlcId.equals(p.item.dlcId)
                    && p.item.dlc != null) {
                return p.item.dlc;
            }
        }
        throw new ApiError(403, "You have bought no item with the file " + dlcId + ".");
    }

    /** GET /shop/restore: the user's purchases in this game; restore tells those the client was told of. */
    Object restore(Request r) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Purchase p : state.purchases) {
            if (p.userId.equals(r.user.id) && p.item.appId.equals(r.app.id)) {
                items.add(record(p));
            }
        }
        return Views.list(items.size(), items);
    }

    /** GET /charge (through the charge page): the user's coins and the coin packs. */
    Object charges(Request r) throws JSONException {
        JSONArray packs = new JSONArray();
        for (State.ChargeOption c : state.chargeOptions) {
            JSONObject o = new JSONObject();
            o.put("button_id", c.buttonId);
            o.put("coins", c.coins);
            o.put("price", c.price);
            packs.put(o);
        }
        JSONObject o = new JSONObject();
        o.put("coins", r.user.coins);
        o.put("items", packs);
        return o;
    }

    /** POST /savecard (multipart): tag, desc and the parts blob and image. */
    Object save(Request r) throws JSONException {
        if (!r.files.containsKey("blob")) {
            throw new ApiError(400, "The saved game has no data.");
        }
        return card(state.saveGame(r.user, r.targetApp(), r.require("tag"), r.param("desc"), r.files.get("blob"),
                r.files.get("image")));
    }

    /** GET /savecard: the user's saved games of this game, the newest first. */
    Object saved(Request r) throws JSONException {
        List<State.SaveCard> all = state.saveCards(r.user, r.targetApp());
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.SaveCard c : r.page(all)) {
            items.add(card(c));
        }
        return Views.list(all.size(), items);
    }

    /** DELETE /savecard: tag is the id of the saved game. */
    Object delete(Request r) throws JSONException {
        State.SaveCard c = state.saveCards.get(r.require("tag"));
        if (c == null || !c.userId.equals(r.user.id)) {
            throw new ApiError(404, "There is no saved game " + r.param("tag") + ".");
        }
        state.saveCards.remove(c.id);
        return card(c);
    }

    /** GET /sns/auth: the page where the user signs in with the SNS of type. */
    Object snsAuth(Request r) throws JSONException {
        State.SnsAuth auth = state.startSnsAuth(r.require("type"), r.require("device_id"),
                r.session == null ? null : r.session.userId, r.flag("login"));
        JSONObject o = new JSONObject();
        o.put("url", state.baseUrl + "/sns/page?token=" + auth.token);
        return o;
    }

    // ---- pages and files (plain GET, no signature)

    boolean serves(String path) {
        return path.equals("/m/charges") || path.equals("/sns/page") || path.equals("/sns/page/done")
                || path.startsWith("/blob/save/") || path.startsWith("/blob/save_image/");
    }

    /** A page (its HTML) or a file (its bytes). */
    Object serve(String path, List<String[]> query) {
        synchronized (state) {
            if (path.equals("/m/charges")) {
                return chargePage(value(query, "item_alias"), value(query, "item_count"));
            }
            if (path.startsWith("/blob/")) {
                State.SaveCard c = state.saveCards.get(path.substring(path.lastIndexOf('/') + 1));
                byte[] data = c == null ? null : path.startsWith("/blob/save/") ? c.blob : c.image;
                if (data == null) {
                    throw new ApiError(404, "There is no such file.");
                }
                return data;
            }
            State.SnsAuth auth = state.snsAuths.get(value(query, "token"));
            if (auth == null) {
                throw new ApiError(404, "This sign-in has ended; start it again.");
            }
            if (path.equals("/sns/page")) {
                return page("Sign in with " + html(auth.type), "<form action=\"/sns/page/done\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"token\" value=\"" + auth.token + "\">"
                        + "<p><label>Your " + html(auth.type) + " account <input name=\"account\"></label></p>"
                        + "<p><button type=\"submit\">Sign in</button></p></form>");
            }
            State.User u = state.snsSignIn(auth, value(query, "account"));
            return page("Signed in", "<p>Signed in as " + html(u.name) + ".</p>"
                    + "<script>wigame.ajax('/doneauth', '', 'user_id=" + u.id + "', '');</script>");
        }
    }

    /**
     * The charge page: it asks for the coin packs through the screen's bridge (wigame.ajax, which
     * answers with wigame_response) and pays a pack through the /mopay call; for an item
     * (item_alias, item_count) it buys it through /shop/buy and reports the confirmed transaction
     * with /purchase.
     */
    private String chargePage(String alias, String count) {
        StringBuilder js = new StringBuilder();
        js.append("function wigame_response(tag, status, body) {\n");
        js.append("  if (status >= 300) { document.getElementById('error').textContent = body; return; }\n");
        js.append("  if (tag == 'charge') {\n");
        js.append("    document.getElementById('coins').textContent = 'You have ' + body.coins + ' coins.';\n");
        js.append("    var list = document.getElementById('packs'); list.innerHTML = '';\n");
        js.append("    body.items.forEach(function (p) {\n");
        js.append("      var b = document.createElement('button');\n");
        js.append("      b.textContent = p.coins + ' coins for ' + p.price;\n");
        js.append("      b.onclick = function () { wigame.ajax('/mopay', '', 'wicoins=' + p.coins + '&button_id='"
                + " + encodeURIComponent(p.button_id) + '&app_sec=', ''); };\n");
        js.append("      var li = document.createElement('li'); li.appendChild(b); list.appendChild(li);\n");
        js.append("    });\n");
        js.append("  } else if (tag == 'buy') {\n");
        js.append("    wigame.ajax('/purchase', '', 'transaction_id=' + encodeURIComponent(body.transaction_id), '');\n");
        js.append("  }\n");
        js.append("}\n");
        js.append("wigame.ajax('/charge', 'get', '', 'charge', 'true');\n");
        String buy = "";
        if (alias.length() > 0) {
            buy = "<p><button onclick=\"wigame.ajax('/shop/buy', 'post', 'order=' + encodeURIComponent('" + js(alias)
                    + ":" + js(count.length() == 0 ? "1" : count) + ":c'), 'buy', 'true')\">Buy " + html(alias) + " x "
                    + html(count) + "</button></p>";
        }
        return page("Charge coins", "<p id=\"coins\"></p><p id=\"error\"></p><ul id=\"packs\"></ul>" + buy
                + "<script>" + js + "</script>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String value(List<String[]> query, String name) {
        for (String[] p : query) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return "";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String js(String s) {
        return html(s.replace("\\", "\\\\").replace("'", "\\'"));
    }

    // ---- views

    private JSONObject item(State.ShopItem item, State.User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", item.id);
        o.put("name", item.name);
        o.put("description", item.description);
        o.put("alias", item.alias);
        o.put("coins", item.coins);
        o.put("honor", item.honor);
        o.put("type", item.type);
        o.put("max_quantity", item.maxQuantity);
        o.put("icon", item.icon);
        o.put("dlc_id", item.dlcId);
        o.put("my_buy_count", state.boughtCount(viewer, item));
        return o;
    }

    private static JSONObject record(State.Purchase p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("transaction_id", p.id);
        o.put("item_alias", p.item.alias);
        o.put("item_count", p.count);
        o.put("dlc_id", p.item.dlcId);
        o.put("restore", p.told);
        return o;
    }

    private JSONObject card(State.SaveCard c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("name", c.name);
        o.put("desc", c.description);
        o.put("time", c.time);
        o.put("blob", state.baseUrl + "/blob/save/" + c.id);
        o.put("image", c.image == null ? "" : state.baseUrl + "/blob/save_image/" + c.id);
        return o;
    }
}
