package stubs.server;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * The JSON shapes that the SDK's models read (User, Session, LeaderboardScore, App, AppInfo,
 * Notification, ...), built from the server's records.
 */
class Views {
    private final State state;

    Views(State state) {
        this.state = state;
    }

    static JSONObject obj() {
        return new JSONObject();
    }

    static JSONObject list(int total, Collection<JSONObject> items) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("total_count", total);
        o.put("items", new JSONArray(items));
        return o;
    }

    /** A user seen by viewer (null: nobody), with his points in app. */
    JSONObject user(State.User u, State.User viewer, State.App app) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("user_id", u.id);
        o.put("username", u.name);
        o.put("point", u.point);
        o.put("app_point", app == null ? 0 : u.appPoint(app.id));
        o.put("avatar", state.avatarUrl(u));
        o.put("share_location", u.shareLocation);
        o.put("share_status", u.shareStatus);
        o.put("app_count", u.apps.size());
        o.put("friends_count", u.friends.size());
        o.put("is_my_friend", viewer != null && viewer.friends.contains(u.id));
        State.App last = state.apps.get(u.lastAppId);
        o.put("last_app_id", last == null ? "" : last.id);
        o.put("last_app_name", last == null ? "" : last.name);
        o.put("status", state.isOnline(u) ? 1 : 0);
        o.put("has_usable_password", u.password.length() > 0);
        if (u.hasLocation && (u.shareLocation || u == viewer)) {
            o.put("lat", u.lat);
            o.put("lon", u.lon);
        }
        o.put("platform", u.platform);
        if (u == viewer) {
            o.put("coins", u.coins);
            o.put("pending_friend_count", state.invitationsTo(u).size());
            o.put("pending_sharing_count", state.pendingShares(u).size());
            o.put("unread_message_count", state.unreadMessageCount(u));
            o.put("notice_count", state.unreadNotices(u).size());
        }
        return o;
    }

    JSONObject session(State.Session s) throws JSONException {
        State.User u = state.users.get(s.userId);
        State.App last = state.apps.get(u.lastAppId);
        JSONObject o = new JSONObject();
        o.put("session_key", s.key);
        o.put("user_id", u.id);
        o.put("username", u.name);
        o.put("point", u.point);
        o.put("avatar", state.avatarUrl(u));
        o.put("last_app_id", last == null ? "" : last.id);
        o.put("last_app_name", last == null ? "" : last.name);
        o.put("last_app_platform", "android");
        o.put("res_id", state.apps.get(s.appId).resId);
        o.put("bind_email", u.email);
        o.put("bind_mobile", u.mobile);
        o.put("has_usable_password", u.password.length() > 0);
        return o;
    }

    JSONObject score(State.Score s, int rank) throws JSONException {
        State.User u = state.users.get(s.userId);
        JSONObject o = new JSONObject();
        o.put("id", s.id);
        o.put("user_id", u.id);
        o.put("username", u.name);
        o.put("avatar", state.avatarUrl(u));
        o.put("country", s.country);
        o.put("score", s.value);
        o.put("create_time", s.time);
        if (s.hasLocation && u.shareLocation) {
            o.put("lat", s.lat);
            o.put("lon", s.lon);
        }
        o.put("rank", rank);
        o.put("has_data", s.blob != null);
        o.put("status", state.isOnline(u) ? 1 : 0);
        return o;
    }

    /** An app in owner's list of games (or in the store), seen by viewer. */
    JSONObject app(State.App a, State.User owner, State.User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("name", a.name);
        o.put("icon", a.icon);
        int score = owner.appPoint(a.id);
        int myScore = viewer.apps.containsKey(a.id) ? viewer.appPoint(a.id) : -1;
        o.put("score", score);
        o.put("my_score", myScore);
        o.put("marked_user_count", state.favoriteCount(a));
        o.put("favorite", owner.favorites.containsKey(a.id));
        // in another user's list: he has more points in it than the viewer
        o.put("highlighted", owner != viewer && myScore >= 0 && score > myScore);
        return o;
    }

    JSONObject appInfo(State.App a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("name", a.name);
        o.put("icon", a.icon);
        o.put("seller", a.seller);
        o.put("price", (double) a.price);
        o.put("currency", a.currency);
        o.put("description", a.description);
        o.put("whats_new", a.whatsNew);
        o.put("package_name", a.packageName);
        o.put("has_android_version", a.hasAndroidVersion);
        JSONArray shots = new JSONArray();
        for (State.Screenshot s : a.screenshots) {
            JSONObject j = new JSONObject();
            j.put("small", s.small);
            j.put("big", s.big);
            j.put("name", s.name);
            shots.put(j);
        }
        o.put("screenshots", shots);
        JSONArray links = new JSONArray();
        for (State.Link l : a.links) {
            JSONObject j = new JSONObject();
            j.put("id", l.id);
            j.put("platform", l.platform);
            j.put("url", l.url);
            j.put("market_name", l.marketName);
            j.put("description", l.description);
            j.put("icon", l.icon);
            links.put(j);
        }
        o.put("links", links);
        return o;
    }

    JSONObject notice(State.Notice n) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", n.id);
        o.put("type", n.type);
        o.put("body", n.body);
        o.put("time", n.time);
        o.put("params", new JSONObject(n.params));
        return o;
    }
}
