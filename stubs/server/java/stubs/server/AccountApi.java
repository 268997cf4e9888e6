/*
 * Answers device binding, login, ping, app config, profile, user search, nearby-user and
 * who-is-playing requests by reading and changing the shared State and turning users and sessions
 * into JSON through Views. Each handler takes a parsed Request, with its params, uploaded files,
 * calling user and app, and returns a JSONObject or throws ApiError with an HTTP status and
 * message. An account must first be bound to a device through bind before login will open a
 * session for it. Search, nearby and who-is-playing results are filtered and sorted here, then cut
 * to the asked page, while their totals count the full list.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * Devices, accounts, sessions and user profiles: /cloud/device/*, /cloud/ping, /cloud/app/config,
 * /cloud/user/info, /cloud/user/search, /cloud/range, /cloud/playing.
 */
class AccountApi {
    private final State state;
    private final Views views;

    AccountApi(State state, Views views) {
        this.state = state;
        this.views = views;
    }

    /** GET /cloud/device/bind: a suggested name for a new device, else its accounts. */
    Object boundUsers(Request r) throws JSONException {
        List<State.User> users = state.boundUsers(r.require("device_id"));
        if (users.isEmpty()) {
            JSONObject o = Views.obj();
            o.put("new", true);
            o.put("username", state.suggestName());
            return o;
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.User u : users) {
            items.add(views.user(u, u, r.app));
        }
        return Views.list(items.size(), items);
    }

    /** POST /cloud/device/bind: a new account by name, or an existing one by email/mobile and password. */
    Object bind(Request r) throws JSONException {
        String device = r.require("device_id");
        if (r.has("username")) {
            State.User u = state.createUser(r.param("username"));
            state.bind(device, u);
            JSONObject o = Views.obj();
            o.put("user_id", u.id);
            return o;
        }
        if (!r.has("email") && !r.has("mobile")) {
            throw new ApiError(400, "Give a name for a new account, or the email or mobile of your account.");
        }
        State.User found = null;
        for (State.User u : state.users.values()) {
            if ((r.has("email") && r.param("email").equalsIgnoreCase(u.email))
                    || (r.has("mobile") && r.param("mobile").equals(u.mobile))) {
                found = u;
                break;
            }
        }
        if (found == null) {
            throw new ApiError(404, "No account has this email or mobile number.");
        }
        if (found.password.length() == 0 || !found.password.equals(r.param("password"))) {
            throw new ApiError(403, "The password is wrong.");
        }
        state.bind(device, found);
        return views.user(found, found, r.app);
    }

    /** DELETE /cloud/device/bind */
    Object unbind(Request r) throws JSONException {
        String userId = r.require("user_id");
        state.unbind(r.require("device_id"), userId);
        JSONObject o = Views.obj();
        o.put("user_id", userId);
        return o;
    }

    /** POST /cloud/device/login */
    Object login(Request r) throws JSONException {
        String device = r.require("device_id");
        State.User u = state.users.get(r.require("user_id"));
        if (u == null || !state.isBound(device, u.id)) {
            throw new ApiError(403, "This account is not bound to this device.");
        }
        if (r.has("platform")) {
            u.platform = r.param("platform");
        }
        return views.session(state.login(device, u, r.app));
    }

    /** GET /cloud/ping */
    Object ping(Request r) throws JSONException {
        JSONObject o = Views.obj();
        o.put("user_id", r.user.id);
        o.put("time", State.now());
        return o;
    }

    /** GET /cloud/app/config */
    Object appConfig(Request r) throws JSONException {
        State.App a = r.targetApp();
        JSONObject o = Views.obj();
        o.put("show_leaderboard", a.showLeaderboard);
        o.put("show_achievement", a.showAchievement);
        o.put("show_challenge", a.showChallenge);
        o.put("show_discussion", a.showDiscussion);
        o.put("show_who_is_playing", a.showWhoIsPlaying);
        return o;
    }

    /** GET /cloud/user/info */
    Object userInfo(Request r) throws JSONException {
        return views.user(r.userParam("user_id"), r.user, r.app);
    }

    /**
     * POST /cloud/user/info: share settings, location, name, avatar upload (multipart), or email,
     * mobile and password.
     */
    Object updateUser(Request r) throws JSONException {
        State.User u = r.user;
        if (r.files.containsKey("avatar")) {
            u.avatar = r.files.get("avatar");
            u.avatarVersion++;
        }
        if (r.has("share_location")) {
            u.shareLocation = r.flag("share_location");
        }
        if (r.has("share_status")) {
            u.shareStatus = r.flag("share_status");
        }
        Double lat = r.doubleParam("lat");
        Double lon = r.doubleParam("lon");
        if (lat != null && lon != null) {
            u.hasLocation = true;
            u.lat = lat;
            u.lon = lon;
        }
        if (r.has("username")) {
            state.rename(u, r.param("username"));
        }
        if (r.has("email") || r.has("mobile") || r.has("new_password")) {
            if (u.password.length() > 0 && !u.password.equals(r.param("old_password"))) {
                throw new ApiError(403, "The old password is wrong.");
            }
            for (State.User other : state.users.values()) {
                if (other != u && r.has("email") && r.param("email").equalsIgnoreCase(other.email)) {
                    throw new ApiError(409, "The email " + r.param("email") + " belongs to another account.");
                }
                if (other != u && r.has("mobile") && r.param("mobile").equals(other.mobile)) {
                    throw new ApiError(409, "The mobile " + r.param("mobile") + " belongs to another account.");
                }
            }
            if (u.password.length() == 0 && !r.has("new_password")) {
                throw new ApiError(400, "A password is required.");
            }
            if (r.has("email")) {
                u.email = r.param("email");
            }
            if (r.has("mobile")) {
                u.mobile = r.param("mobile");
            }
            if (r.has("new_password")) {
                u.password = r.param("new_password");
            }
        }
        return views.user(u, u, r.app);
    }

    /** DELETE /cloud/user/info: back to the default avatar. */
    Object deleteAvatar(Request r) throws JSONException {
        r.user.avatar = null;
        r.user.avatarVersion++;
        return views.user(r.user, r.user, r.app);
    }

    /** GET /cloud/user/search */
    Object search(Request r) throws JSONException {
        String name = r.require("name").toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (State.User u : state.users.values()) {
            if (u != r.user && u.name.toLowerCase().contains(name)) {
                found.add(views.user(u, r.user, r.app));
            }
        }
        return Views.list(found.size(), r.page(found));
    }

    /** GET /cloud/range: the users who share their location near lat/lon, nearest first. */
    Object neighbors(Request r) throws JSONException {
        final double lat = r.doubleParam("lat") == null ? 0 : r.doubleParam("lat");
        final double lon = r.doubleParam("lon") == null ? 0 : r.doubleParam("lon");
        List<State.User> near = new ArrayList<State.User>();
        for (State.User u : state.users.values()) {
            if (u != r.user && u.hasLocation && u.shareLocation
                    && State.distanceKm(lat, lon, u.lat, u.lon) <= State.NEAR_KM) {
                near.add(u);
            }
        }
        near.sort(new Comparator<State.User>() {
            public int compare(State.User a, State.User b) {
                return Double.compare(State.distanceKm(lat, lon, a.lat, a.lon), State.distanceKm(lat, lon, b.lat, b.lon));
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.User u : r.page(near)) {
            items.add(views.user(u, r.user, r.app));
        }
        return Views.list(near.size(), items);
    }

    /** GET /cloud/playing: players of the app (my friends only, or everyone with me), by points. */
    Object whoIsPlaying(Request r) throws JSONException {
        final State.App app = r.targetApp();
        boolean friendOnly = r.flag("friend_only");
        List<State.User> players = new ArrayList<State.User>();
        for (State.User u : state.users.values()) {
            if (u.apps.containsKey(app.id) && (!friendOnly || r.user.friends.contains(u.id))) {
                players.add(u);
            }
        }
        players.sort(new Comparator<State.User>() {
            public int compare(State.User a, State.User b) {
                return Integer.compare(b.appPoint(app.id), a.appPoint(app.id));
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.User u : r.page(players)) {
            items.add(views.user(u, r.user, app));
        }
        JSONObject o = Views.list(players.size(), items);
        o.put("app_point", r.user.appPoint(app.id));
        return o;
    }
}
