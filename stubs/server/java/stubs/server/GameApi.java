/*
 * Serves leaderboards, scores, achievements and challenges from the shared State, turning records
 * into JSON through Views. Score lists come from State.ranking, which takes a leaderboard, a start
 * time set by time_tab and an optional filter for friends or nearby players. Each rank given back
 * is a position in that ranking, shifted by the page start. A challenge is created by send, then
 * each receiver plays or rejects it through result, or its sender cancels it. The pending and
 * received-history lists give the newest first, and an unknown leaderboard, achievement or
 * challenge id raises ApiError 404.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * Leaderboards and scores (/scores...), achievements (/achievement) and challenges
 * (/challenge...).
 */
class GameApi {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final State state;
    private final Views views;

    GameApi(State state, Views views) {
        this.state = state;
        this.views = views;
    }

    // ---- leaderboards

    /** GET /scores/leader_boards */
    Object leaderboards(Request r) throws JSONException {
        State.App app = r.targetApp();
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Leaderboard lb : state.leaderboards.values()) {
            if (lb.appId.equals(app.id)) {
                JSONObject o = Views.obj();
                o.put("id", lb.id);
                o.put("name", lb.name);
                o.put("description", lb.description);
                items.add(o);
            }
        }
        return Views.list(items.size(), items);
    }

    private State.Leaderboard leaderboard(Request r, State.App app) {
        State.Leaderboard lb = state.leaderboards.get(r.require("leaderboard_id"));
        if (lb == null || (app != null && !lb.appId.equals(app.id))) {
            throw new ApiError(404, "There is no leaderboard " + r.param("leaderboard_id") + " in this game.");
        }
        return lb;
    }

    /** The start of the period of time_tab: A all time, D the last day, W week, M 30 days. */
    private static long since(String tab) {
        long now = State.now();
        if ("D".equals(tab)) {
            return now - DAY;
        } else if ("W".equals(tab)) {
            return now - 7 * DAY;
        } else if ("M".equals(tab)) {
            return now - 30 * DAY;
        }
        return 0;
    }

    /**
     * GET /scores: the best score of each player in the period (global, friends with me, or
     * near lat/lon), or with me=true my own best with its global rank ({} when I have none).
     */
    Object scores(Request r) throws JSONException {
        State.Leaderboard lb = leaderboard(r, r.targetApp());
        long since = since(r.param("time_tab"));
        if (r.flag("me")) {
            List<State.Score> ranking = state.ranking(lb, since, null);
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i).userId.equals(r.user.id)) {
                    return views.score(ranking.get(i), i + 1);
                }
            }
            return Views.obj();
        }
        final Double lat = r.doubleParam("lat");
        final Double lon = r.doubleParam("lon");
        final State.User me = r.user;
        Predicate<State.Score> filter = null;
        if (r.flag("friend_only")) {
            filter = s -> s.userId.equals(me.id) || me.friends.contains(s.userId);
        } else if (lat != null && lon != null) {
            filter = s -> s.hasLocation && state.users.get(s.userId).shareLocation
                    && State.distanceKm(lat, lon, s.lat, s.lon) <= State.NEAR_KM;
        }
        List<State.Score> list = state.ranking(lb, since, filter);
        int start = Math.max(0, r.intParam("start", 0));
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Score s : r.page(list)) {
            items.add(views.score(s, start + items.size() + 1));
        }
        return Views.list(list.size(), items);
    }

    /** POST /scores (multipart): a score of the calling game, with an optional blob. */
    Object submitScore(Request r) throws JSONException {
        State.Leaderboard lb = leaderboard(r, r.app);
        r.require("score");
        int value = r.intParam("score", 0);
        State.Score s = state.submitScore(r.user, lb, value, r.doubleParam("lat"), r.doubleParam("lon"),
                r.param("country"), r.files.get("blob"));
        List<State.Score> ranking = state.ranking(lb, 0, null);
        JSONObject o = Views.obj();
        o.put("id", s.id);
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).userId.equals(r.user.id)) {
                o.put("rank", i + 1);
            }
        }
        return o;
    }

    /** GET /scores/range: the other players whose best score is nearest to the given one. */
    Object bestCompetitors(Request r) throws JSONException {
        State.Leaderboard lb = leaderboard(r, null);
        final int score = r.intParam("score", 0);
        List<State.Score> ranking = new ArrayList<State.Score>(state.ranking(lb, 0, null));
        for (State.Score s : new ArrayList<State.Score>(ranking)) {
            if (s.userId.equals(r.user.id)) {
                ranking.remove(s);
            }
        }
        ranking.sort(new Comparator<State.Score>() {
            public int compare(State.Score a, State.Score b) {
                return Long.compare(Math.abs((long) a.value - score), Math.abs((long) b.value - score));
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Score s : ranking.subList(0, Math.min(10, ranking.size()))) {
            JSONObject o = views.user(state.users.get(s.userId), r.user, state.apps.get(lb.appId));
            o.put("score", s.value);
            items.add(o);
        }
        return Views.list(items.size(), items);
    }

    // ---- achievements

    /** GET /achievement: the game's achievements, or with achievement_id the users who have it. */
    Object achievements(Request r) throws JSONException {
        State.App app = r.targetApp();
        if (r.has("achievement_id")) {
            return accomplishers(r, achievement(r, app));
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Achievement a : state.achievements.values()) {
            if (a.appId.equals(app.id)) {
                Long done = a.unlocks.get(r.user.id);
                JSONObject o = Views.obj();
                o.put("id", a.id);
                o.put("name", a.name);
                o.put("description", a.description);
                o.put("point", a.point);
                o.put("icon", a.icon);
                o.put("secret", a.secret);
                o.put("completed", done != null);
                o.put("complete_time", done == null ? 0 : done);
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    private State.Achievement achievement(Request r, State.App app) {
        State.Achievement a = state.achievements.get(r.require("achievement_id"));
        if (a == null || !a.appId.equals(app.id)) {
            throw new ApiError(404, "There is no achievement " + r.param("achievement_id") + " in this game.");
        }
        return a;
    }

    private Object accomplishers(Request r, State.Achievement a) throws JSONException {
        boolean friendOnly = r.flag("friend_only");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Map.Entry<String, Long> e : a.unlocks.entrySet()) {
            State.User u = state.users.get(e.getKey());
            if (!friendOnly || u == r.user || r.user.friends.contains(u.id)) {
                JSONObject o = Views.obj();
                o.put("user_id", u.id);
                o.put("username", u.name);
                o.put("avatar", state.avatarUrl(u));
                o.put("status", state.isOnline(u) ? 1 : 0);
                o.put("complete_time", e.getValue());
                o.put("score", u.appPoint(a.appId));
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    /** POST /achievement: unlocks an achievement of the calling game. */
    Object unlock(Request r) throws JSONException {
        State.Achievement a = achievement(r, r.app);
        boolean first = state.unlock(r.user, a);
        JSONObject o = Views.obj();
        o.put("id", a.id);
        o.put("new", first);
        o.put("point", r.user.point);
        return o;
    }

    // ---- challenges

    private State.ChallengeDefinition definition(String id) {
        State.ChallengeDefinition d = state.definitions.get(id);
        if (d == null) {
            throw new ApiError(404, "There is no challenge " + id + ".");
        }
        return d;
    }

    private State.Challenge challenge(Request r) {
        State.Challenge c = state.challenges.get(r.require("challenge_id"));
        if (c == null) {
            throw new ApiError(404, "There is no challenge " + r.param("challenge_id") + ".");
        }
        return c;
    }

    /** GET /challenge/define */
    Object definition(Request r) throws JSONException {
        State.ChallengeDefinition d = definition(r.require("challenge_definition_id"));
        JSONObject o = Views.obj();
        o.put("id", d.id);
        o.put("name", d.name);
        o.put("icon", d.icon);
        o.put("description", d.description);
        o.put("min_point", d.minPoint);
        o.put("max_point", d.maxPoint);
        o.put("challenge_type", d.type);
        return o;
    }

    /** POST /challenge (multipart): challenges users to beat my score in the calling game. */
    Object send(Request r) throws JSONException {
        State.ChallengeDefinition d = definition(r.require("challenge_definition_id"));
        if (!d.appId.equals(r.app.id)) {
            throw new ApiError(404, "There is no challenge " + d.id + " in this game.");
        }
        List<State.User> to = new ArrayList<State.User>();
        for (String id : r.require("to_user_ids").split(",")) {
            if (id.trim().length() > 0) {
                to.add(r.userById(id.trim()));
            }
        }
        State.Challenge c = state.sendChallenge(r.user, d, to, r.param("message"), r.intParam("score", 0),
                r.intParam("bid_point", 0), r.files.get("blob"));
        JSONObject o = Views.obj();
        o.put("id", c.id);
        return o;
    }

    /** POST /challenge/result: a receiver's result (multipart with score and blob), or result=2 to reject. */
    Object result(Request r) throws JSONException {
        State.Receiver rec = state.receivers.get(r.require("challenge_to_user_id"));
        if (rec == null) {
            throw new ApiError(404, "There is no such challenge for you.");
        }
        int result = r.intParam("result", 0);
        if (result == State.Receiver.REJECTED) {
            state.reject(r.user, rec);
        } else {
            state.submitResult(r.user, rec, result, r.intParam("score", 0), r.files.get("blob"));
        }
        JSONObject o = Views.obj();
        o.put("id", rec.id);
        o.put("result", rec.result);
        o.put("point", r.user.point);
        return o;
    }

    /** POST /challenge/cancel */
    Object cancel(Request r) throws JSONException {
        State.Challenge c = challenge(r);
        state.cancel(r.user, c);
        JSONObject o = Views.obj();
        o.put("id", c.id);
        return o;
    }

    private void putChallenge(JSONObject o, State.Challenge c, String idKey) throws JSONException {
        State.User from = state.users.get(c.fromUserId);
        o.put(idKey, c.id);
        o.put("username", from.name);
        o.put("user_id", from.id);
        o.put("avatar", state.avatarUrl(from));
        o.put("message", c.message);
        o.put("bid_point", c.bid);
        o.put("score", c.score);
        o.put("has_blob", c.blob != null);
        o.put("type", c.definition.type);
    }

    private List<State.Receiver> receiversOf(State.User u, State.App app) {
        List<State.Receiver> list = new ArrayList<State.Receiver>();
        for (State.Challenge c : state.challenges.values()) {
            if (c.definition.appId.equals(app.id)) {
                for (State.Receiver rec : c.receivers) {
                    if (rec.userId.equals(u.id)) {
                        list.add(rec);
                    }
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** GET /challenge/pending: the challenges I have not played yet, newest first. */
    Object pending(Request r) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Receiver rec : receiversOf(r.user, r.targetApp())) {
            if (rec.result == State.Receiver.PENDING) {
                State.ChallengeDefinition d = rec.challenge.definition;
                JSONObject o = Views.obj();
                o.put("definition_id", d.id);
                o.put("app_id", d.appId);
                o.put("definition_name", d.name);
                o.put("definition_icon", d.icon);
                putChallenge(o, rec.challenge, "challenge_id");
                o.put("id", rec.id);
                o.put("result", rec.result);
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    /**
     * GET /challenge/result: with me=true the challenges I sent; with challenge_definition_id
     * the ones I received and played or rejected; otherwise my statistics per challenge.
     */
    Object results(Request r) throws JSONException {
        State.App app = r.targetApp();
        if (r.flag("me")) {
            return sentHistory(r, app);
        } else if (r.has("challenge_definition_id")) {
            return receivedHistory(r, app);
        }
        return statistics(r, app);
    }

    private Object receivedHistory(Request r, State.App app) throws JSONException {
        String defId = r.param("challenge_definition_id");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Receiver rec : receiversOf(r.user, app)) {
            State.Challenge c = rec.challenge;
            if (rec.result != State.Receiver.PENDING && c.definition.id.equals(defId)) {
                JSONObject o = Views.obj();
                o.put("app_id", c.definition.appId);
                o.put("name", c.definition.name);
                o.put("icon", c.definition.icon);
                putChallenge(o, c, "id");
                o.put("blob", blobUrl(c));
                o.put("result", rec.result);
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    private Object sentHistory(Request r, State.App app) throws JSONException {
        String defId = r.param("challenge_definition_id");
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<State.Challenge> sent = new ArrayList<State.Challenge>(state.challenges.values());
        Collections.reverse(sent);
        for (State.Challenge c : sent) {
            if (c.fromUserId.equals(r.user.id) && c.definition.appId.equals(app.id)
                    && (defId.length() == 0 || c.definition.id.equals(defId)) && !c.receivers.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (State.Receiver rec : c.receivers) {
                    names.append(names.length() > 0 ? ", " : "").append(state.users.get(rec.userId).name);
                }
                State.Receiver first = c.receivers.get(0);
                JSONObject o = Views.obj();
                o.put("app_id", c.definition.appId);
                o.put("name", c.definition.name);
                o.put("icon", c.definition.icon);
                o.put("id", c.id);
                o.put("message", c.message);
                o.put("bid_point", c.bid);
                o.put("score", c.score);
                o.put("has_blob", c.blob != null);
                o.put("user_count", c.receivers.size());
                o.put("username", names.toString());
                o.put("avatar", state.avatarUrl(state.users.get(first.userId)));
                o.put("result", first.result);
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    /** Wins, losses, ties and rejections per challenge, as receiver and as challenger. */
    private Object statistics(Request r, State.App app) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.ChallengeDefinition d : state.definitions.values()) {
            if (!d.appId.equals(app.id)) {
                continue;
            }
            int win = 0, loss = 0, tie = 0, reject = 0, winPoint = 0, lossPoint = 0;
            boolean any = false;
            for (State.Challenge c : state.challenges.values()) {
                if (c.definition != d) {
                    continue;
                }
                boolean mine = c.fromUserId.equals(r.user.id);
                for (State.Receiver rec : c.receivers) {
                    if (!mine && !rec.userId.equals(r.user.id) || rec.result == State.Receiver.PENDING) {
                        continue;
                    }
                    any = true;
                    // the result seen from my side
                    int res = mine && rec.result != State.Receiver.REJECTED ? -rec.result : rec.result;
                    if (res == 1) {
                        win++;
                        winPoint += c.bid;
                    } else if (res == -1) {
                        loss++;
                        // negative: the client adds it to the win points for the balance
                        lossPoint -= c.bid;
                    } else if (res == 0) {
                        tie++;
                    } else {
                        reject++;
                    }
                }
            }
            if (any) {
                JSONObject o = Views.obj();
                o.put("id", d.id);
                o.put("name", d.name);
                o.put("icon", d.icon);
                o.put("win_count", win);
                o.put("loss_count", loss);
                o.put("tie_count", tie);
                o.put("reject_count", reject);
                o.put("win_point", winPoint);
                o.put("loss_point", lossPoint);
                items.add(o);
            }
        }
        return Views.list(items.size(), r.page(items));
    }

    /** GET /challenge: the challenge, its blob URL and all its receivers. */
    Object info(Request r) throws JSONException {
        State.Challenge c = challenge(r);
        State.ChallengeDefinition d = c.definition;
        JSONObject o = Views.obj();
        o.put("definition_id", d.id);
        o.put("app_id", d.appId);
        o.put("definition_name", d.name);
        o.put("definition_icon", d.icon);
        putChallenge(o, c, "id");
        o.put("blob", blobUrl(c));
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Receiver rec : c.receivers) {
            State.User u = state.users.get(rec.userId);
            JSONObject j = Views.obj();
            j.put("id", rec.id);
            j.put("user_id", u.id);
            j.put("username", u.name);
            j.put("avatar", state.avatarUrl(u));
            j.put("result", rec.result);
            j.put("score", rec.score);
            j.put("status", state.isOnline(u) ? 1 : 0);
            items.add(j);
        }
        o.put("total_count", items.size());
        o.put("items", new org.json.JSONArray(items));
        return o;
    }

    private String blobUrl(State.Challenge c) {
        return c.blob == null ? "" : state.baseUrl + "/blob/challenge/" + c.id;
    }
}
