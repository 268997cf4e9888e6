package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * The app store, GET /store/apps: with app_id one app's details, with catalog a list of apps,
 * and without either the summary of the store's front page.
 */
class StoreApi {
    private final State state;
    private final Views views;
    private final Random random = new Random();

    StoreApi(State state, Views views) {
        this.state = state;
        this.views = views;
    }

    Object apps(Request r) throws JSONException {
        if (r.has("app_id")) {
            return views.appInfo(r.targetApp());
        }
        if (r.has("catalog")) {
            List<State.App> list = catalog(r, r.param("catalog"));
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (State.App a : r.page(list)) {
                items.add(views.app(a, r.user, r.user));
            }
            return Views.list(list.size(), items);
        }
        return summary(r);
    }

    private List<State.App> storeApps() {
        List<State.App> list = new ArrayList<State.App>();
        for (State.App a : state.apps.values()) {
            if (a.inStore) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * featured and recommended: the store apps in that catalogue, newest first; friend: the apps
     * my friends play; popular: store apps by number of players; developer: the store apps of the
     * calling game's developer; five: five store apps at random.
     */
    private List<State.App> catalog(Request r, String name) {
        List<State.App> list = new ArrayList<State.App>();
        if (name.equals("featured") || name.equals("recommended")) {
            for (State.App a : storeApps()) {
                if (a.catalogs.contains(name)) {
                    list.add(a);
                }
            }
            list.sort(new Comparator<State.App>() {
                public int compare(State.App a, State.App b) {
                    return Long.compare(b.storeTime, a.storeTime);
                }
            });
        } else if (name.equals("friend")) {
            Set<String> ids = new LinkedHashSet<String>();
            for (String f : r.user.friends) {
                ids.addAll(state.users.get(f).apps.keySet());
            }
            for (String id : ids) {
                list.add(state.apps.get(id));
            }
        } else if (name.equals("popular")) {
            list = storeApps();
            list.sort(new Comparator<State.App>() {
                public int compare(State.App a, State.App b) {
                    return Integer.compare(state.playerCount(b), state.playerCount(a));
                }
            });
        } else if (name.equals("developer")) {
            for (State.App a : storeApps()) {
                if (a.developer.length() > 0 && a.developer.equals(r.app.developer)) {
                    list.add(a);
                }
            }
        } else if (name.equals("five")) {
            list = storeApps();
            Collections.shuffle(list, random);
            list = new ArrayList<State.App>(list.subList(0, Math.min(5, list.size())));
        } else {
            throw new ApiError(404, "There is no catalogue " + name + ".");
        }
        return list;
    }

    private Object summary(Request r) throws JSONException {
        JSONObject o = Views.obj();
        List<State.App> featured = catalog(r, "featured");
        if (!featured.isEmpty()) {
            o.put("featured_update_time", featured.get(0).storeTime);
            o.put("featured_icon", featured.get(0).icon);
        }
        List<State.App> recent = catalog(r, "recommended");
        if (!recent.isEmpty()) {
            o.put("recently_added_time", recent.get(0).storeTime);
            o.put("recently_added_icon", recent.get(0).icon);
        }
        List<State.App> friends = catalog(r, "friend");
        o.put("friend_game_count", friends.size());
        if (!friends.isEmpty()) {
            o.put("friend_game_icon", friends.get(0).icon);
        }
        List<State.App> popular = catalog(r, "popular");
        if (!popular.isEmpty()) {
            o.put("popular_icon", popular.get(0).icon);
        }
        List<State.App> developer = catalog(r, "developer");
        if (!developer.isEmpty()) {
            o.put("developer_app_icon", developer.get(0).icon);
        }
        return o;
    }
}
