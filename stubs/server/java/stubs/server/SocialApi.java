/*
 * Handles the friends, messages, notices, shared-game, favourites and forum calls: each handler
 * reads its parameters from a Request, reads or changes the shared State directly or through
 * State's methods, and answers with org.json objects built by Views.obj, Views.list or the local
 * done helper. List answers that are described as newest first take State's lists in stored order
 * and reverse them; conversation lists do the same, and topics are sorted by last post time
 * instead; then they cut the page through Request.page, while the total passed to Views.list is
 * the size of the whole list. Unknown users, apps, topics and invitations end the call with an
 * ApiError 404 raised through Request.userById or the local app and topic helpers. Most handlers
 * use the caller in r.user, so they need a request with a signed-in session.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * Friends and invitations (/cloud/user/friends...), messages (/cloud/message...), notices
 * (/cloud/notice...), a user's games, shares and favourites (/cloud/user/apps, /cloud/share...,
 * /cloud/app/fav) and the forum (/comment/...).
 */
class SocialApi {
    private final State state;
    private final Views views;

    SocialApi(State state, Views views) {
        this.state = state;
        this.views = views;
    }

    private static JSONObject done(String key, Object value) throws JSONException {
        JSONObject o = Views.obj();
        o.put(key, value);
        return o;
    }

    // ---- friends

    /** GET /cloud/user/friends: the user's friends by name. */
    Object friends(Request r) throws JSONException {
        State.User u = r.userParam("user_id");
        List<State.User> friends = new ArrayList<State.User>();
        for (String id : u.friends) {
            friends.add(state.users.get(id));
        }
        friends.sort(new Comparator<State.User>() {
            public int compare(State.User a, State.User b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.User f : friends) {
            items.add(views.user(f, r.user, r.app));
        }
        return Views.list(items.size(), items);
    }

    /** POST /cloud/user/friends: invites the user to be my friend. */
    Object addFriend(Request r) throws JSONException {
        State.User other = r.userById(r.require("user_id"));
        State.Invitation inv = state.inviteFriend(r.user, other, r.param("message"));
        return done("id", inv.id);
    }

    /** DELETE /cloud/user/friends */
    Object removeFriend(Request r) throws JSONException {
        State.User other = r.userById(r.require("user_id"));
        state.removeFriend(r.user, other);
        return done("user_id", other.id);
    }

    /** GET /cloud/user/friends/pending: the invitations I have received, newest first. */
    Object invitations(Request r) throws JSONException {
        if (r.userParam("user_id") != r.user) {
            throw new ApiError(403, "You can only see your own invitations.");
        }
        List<State.Invitation> list = state.invitationsTo(r.user);
        Collections.reverse(list);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Invitation i : r.page(list)) {
            State.User from = state.users.get(i.fromId);
            JSONObject o = Views.obj();
            o.put("id", i.id);
            o.put("user_id", from.id);
            o.put("username", from.name);
            o.put("avatar", state.avatarUrl(from));
            o.put("point", from.point);
            o.put("message", i.message);
            o.put("sent", i.time);
            items.add(o);
        }
        return Views.list(list.size(), items);
    }

    /** POST /cloud/user/friends/pending: action accept or decline, one invitation or all. */
    Object answerInvitations(Request r) throws JSONException {
        String action = r.require("action");
        if (!action.equals("accept") && !action.equals("decline")) {
            throw new ApiError(400, "Unknown action " + action + ".");
        }
        List<State.Invitation> list = state.invitationsTo(r.user);
        if (r.has("invitation_id")) {
            State.Invitation found = null;
            for (State.Invitation i : list) {
                if (i.id.equals(r.param("invitation_id"))) {
                    found = i;
                }
            }
            if (found == null) {
                throw new ApiError(404, "There is no such invitation.");
            }
            list = Collections.singletonList(found);
        }
        for (State.Invitation i : list) {
            if (action.equals("accept")) {
                state.acceptInvitation(i);
            } else {
                state.declineInvitation(i);
            }
        }
        return done("count", list.size());
    }

    // ---- messages

    /** GET /cloud/message: my threads, or with user_id the messages with that user, newest first. */
    Object messages(Request r) throws JSONException {
        if (r.has("user_id")) {
            State.User other = r.userById(r.param("user_id"));
            List<State.Message> list = new ArrayList<State.Message>();
            for (State.Message m : state.messages) {
                if ((m.fromId.equals(r.user.id) && m.toId.equals(other.id))
                        || (m.fromId.equals(other.id) && m.toId.equals(r.user.id))) {
                    list.add(m);
                }
            }
            Collections.reverse(list);
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (State.Message m : r.page(list)) {
                items.add(message(m));
            }
            return Views.list(list.size(), items);
        }
        // the latest message of each conversation, newest conversation first
        Map<String, State.Message> last = new LinkedHashMap<String, State.Message>();
        Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
        for (State.Message m : state.messages) {
            String other = m.fromId.equals(r.user.id) ? m.toId : m.toId.equals(r.user.id) ? m.fromId : null;
            if (other != null) {
                last.remove(other);
                last.put(other, m);
                int n = unread.containsKey(other) ? unread.get(other) : 0;
                unread.put(other, n + (m.toId.equals(r.user.id) && !m.read ? 1 : 0));
            }
        }
        List<String> others = new ArrayList<String>(last.keySet());
        Collections.reverse(others);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String id : r.page(others)) {
            State.User u = state.users.get(id);
            State.Message m = last.get(id);
            JSONObject o = Views.obj();
            o.put("user_id", u.id);
            o.put("username", u.name);
            o.put("avatar", state.avatarUrl(u));
            o.put("last_message", m.body);
            o.put("sent_time", m.time);
            o.put("unread_count", unread.get(id));
            items.add(o);
        }
        return Views.list(others.size(), items);
    }

    private static JSONObject message(State.Message m) throws JSONException {
        JSONObject o = Views.obj();
        o.put("id", m.id);
        o.put("user_id", m.fromId);
        o.put("body", m.body);
        o.put("sent_time", m.time);
        return o;
    }

    /** POST /cloud/message */
    Object sendMessage(Request r) throws JSONException {
        State.User to = r.userById(r.require("user_id"));
        return message(state.sendMessage(r.user, to, r.param("body")));
    }

    /** POST /cloud/message/read: the messages from that user are read. */
    Object markThreadRead(Request r) throws JSONException {
        State.User other = r.userById(r.require("user_id"));
        int n = 0;
        for (State.Message m : state.messages) {
            if (m.fromId.equals(other.id) && m.toId.equals(r.user.id) && !m.read) {
                m.read = true;
                n++;
            }
        }
        return done("count", n);
    }

    // ---- notices

    /** GET /cloud/notice: my unread notices, newest first. */
    Object notices(Request r) throws JSONException {
        List<State.Notice> list = state.unreadNotices(r.user);
        Collections.reverse(list);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Notice n : r.page(list)) {
            items.add(views.notice(n));
        }
        return Views.list(list.size(), items);
    }

    /** POST /cloud/notice/read: notice_id is one id or a comma list. */
    Object markNoticesRead(Request r) throws JSONException {
        List<String> ids = Arrays.asList(r.require("notice_id").split(","));
        int n = 0;
        for (State.Notice notice : state.notices) {
            if (notice.userId.equals(r.user.id) && ids.contains(notice.id) && !notice.read) {
                notice.read = true;
                n++;
            }
        }
        return done("count", n);
    }

    // ---- games of a user, shares and favourites

    private State.App app(String id) {
        State.App a = state.apps.get(id);
        if (a == null) {
            throw new ApiError(404, "There is no app " + id + ".");
        }
        return a;
    }

    /**
     * GET /cloud/user/apps: with app_only=true and app_id my entry for that app; otherwise the
     * games of user_id, latest first (favorite_only: his favourites).
     */
    Object userApps(Request r) throws JSONException {
        if (r.flag("app_only")) {
            State.App a = r.targetApp();
            List<JSONObject> items = new ArrayList<JSONObject>();
            items.add(views.app(a, r.user, r.user));
            return Views.list(1, items);
        }
        State.User u = r.userParam("user_id");
        List<String> ids = new ArrayList<String>(r.flag("favorite_only") ? u.favorites.keySet() : u.apps.keySet());
        Collections.reverse(ids);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String id : r.page(ids)) {
            items.add(views.app(state.apps.get(id), u, r.user));
        }
        return Views.list(ids.size(), items);
    }

    /** GET /cloud/share: the games shared with me that I have not cleared, newest first. */
    Object gameInvitations(Request r) throws JSONException {
        List<State.Share> list = state.pendingShares(r.user);
        Collections.reverse(list);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Share s : r.page(list)) {
            State.User from = state.users.get(s.fromId);
            State.App a = state.apps.get(s.appId);
            JSONObject o = Views.obj();
            o.put("id", s.id);
            o.put("app_id", a.id);
            o.put("app_name", a.name);
            o.put("app_icon", a.icon);
            o.put("user_id", from.id);
            o.put("username", from.name);
            o.put("avatar", state.avatarUrl(from));
            o.put("message", s.message);
            o.put("sent_time", s.time);
            items.add(o);
        }
        return Views.list(list.size(), items);
    }

    /** POST /cloud/share: recommends an app to users (comma list). */
    Object share(Request r) throws JSONException {
        State.App a = app(r.require("shared_app_id"));
        List<State.User> to = new ArrayList<State.User>();
        for (String id : r.require("user_ids").split(",")) {
            if (id.trim().length() > 0) {
                to.add(r.userById(id.trim()));
            }
        }
        state.shareApp(r.user, a, to, r.param("message"));
        return done("count", to.size());
    }

    /** POST /cloud/share/read: clears the shares with these ids (comma list), or all. */
    Object clearShares(Request r) throws JSONException {
        List<String> ids = Arrays.asList(r.param("shared_app_ids").split(","));
        int n = 0;
        for (State.Share s : state.pendingShares(r.user)) {
            if (!r.has("shared_app_ids") || ids.contains(s.id)) {
                s.cleared = true;
                n++;
            }
        }
        return done("count", n);
    }

    /** POST /cloud/app/fav */
    Object addFavorite(Request r) throws JSONException {
        State.App a = app(r.require("favorite_app_id"));
        r.user.favorites.put(a.id, r.param("comment"));
        return done("id", a.id);
    }

    /** DELETE /cloud/app/fav */
    Object removeFavorite(Request r) throws JSONException {
        State.App a = app(r.require("favorite_app_id"));
        if (r.user.favorites.remove(a.id) == null) {
            throw new ApiError(404, a.name + " is not one of your favourites.");
        }
        return done("id", a.id);
    }

    // ---- forum

    private State.Topic topic(Request r) {
        State.Topic t = state.topics.get(r.require("topic_id"));
        if (t == null) {
            throw new ApiError(404, "There is no topic " + r.param("topic_id") + ".");
        }
        return t;
    }

    private JSONObject post(State.User u, String title, String content, long time) throws JSONException {
        JSONObject o = Views.obj();
        o.put("user_id", u.id);
        o.put("username", u.name);
        o.put("avatar", state.avatarUrl(u));
        if (title != null) {
            o.put("title", title);
        }
        o.put("content", content);
        o.put("create_time", time);
        return o;
    }

    /**
     * GET /comment/topics: the app's topics, latest activity first; with topic_id the topic and
     * a page of its replies, oldest first.
     */
    Object topics(Request r) throws JSONException {
        if (r.has("topic_id")) {
            State.Topic t = topic(r);
            JSONObject o = Views.obj();
            o.put("topic", post(state.users.get(t.userId), t.title, t.content, t.time));
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (State.Reply reply : r.page(t.replies)) {
                items.add(post(state.users.get(reply.userId), null, reply.content, reply.time));
            }
            o.put("total_count", t.replies.size());
            o.put("items", new org.json.JSONArray(items));
            return o;
        }
        State.App app = r.targetApp();
        List<State.Topic> list = new ArrayList<State.Topic>();
        for (State.Topic t : state.topics.values()) {
            if (t.appId.equals(app.id)) {
                list.add(t);
            }
        }
        list.sort(new Comparator<State.Topic>() {
            public int compare(State.Topic a, State.Topic b) {
                return Long.compare(b.lastPostTime, a.lastPostTime);
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (State.Topic t : r.page(list)) {
            State.User last = state.users.get(t.lastPostUserId);
            JSONObject o = Views.obj();
            o.put("id", t.id);
            o.put("title", t.title);
            o.put("category", t.category);
            o.put("username", state.users.get(t.userId).name);
            o.put("create_time", t.time);
            o.put("last_post_username", last == null ? "" : last.name);
            o.put("last_post_time", last == null ? 0 : t.lastPostTime);
            o.put("starred", t.starredBy.contains(r.user.id));
            items.add(o);
        }
        return Views.list(list.size(), items);
    }

    /** POST /comment/topics */
    Object postTopic(Request r) throws JSONException {
        State.Topic t = state.postTopic(r.user, r.targetApp(), r.param("title"), r.param("content"),
                r.param("category"));
        return done("id", t.id);
    }

    /** POST /comment/replys */
    Object reply(Request r) throws JSONException {
        State.Reply reply = state.reply(r.user, topic(r), r.param("content"));
        return done("id", reply.id);
    }

    /** POST /comment/star: follow a topic. */
    Object star(Request r) throws JSONException {
        State.Topic t = topic(r);
        t.starredBy.add(r.user.id);
        return done("id", t.id);
    }

    /** DELETE /comment/star */
    Object unstar(Request r) throws JSONException {
        State.Topic t = topic(r);
        t.starredBy.remove(r.user.id);
        return done("id", t.id);
    }
}
