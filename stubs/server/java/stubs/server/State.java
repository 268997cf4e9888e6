/*
 * Keeps the server's records in plain in-memory collections: apps, users, device bindings,
 * sessions, scores, achievements, challenges, friend invitations, messages, notices, shares, forum
 * topics, shop purchases, saved games and SNS sign-ins. It enforces each operation's rules and
 * throws ApiError with an HTTP status when a request breaks one. Records built through newId take
 * their ids from one counter shared by every record kind, counting up from 1001, while session
 * keys and SNS tokens are random hex strings from SecureRandom, 32 and 24 characters long. A
 * session is only checked when it is looked up: session() removes one whose lastSeen is older than
 * sessionTtlMillis. Achievements and challenge results change points through addPoints, which
 * moves the global and the per-app totals together, and most social operations add a Notice for
 * the affected user, whose avatar URLs start with baseUrl, empty until it is set.
 */
package stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * Everything the stand-in game server knows: what the test or run registered and what clients
 * sent. The records have public fields so that a test can look at them or adjust them; the
 * operations below are the ones the HTTP handlers use, and a test may call them to act as
 * another user. Callers hold the lock of this object (GameServer does for every request).
 */
public class State {
    /** Neighbours and nearby scores are those within this distance. */
    public static final double NEAR_KM = 100;

    /** A game (it has a key and a secret) or an app that is only in the store catalogue. */
    public static final class App {
        public final String id;
        public final String key;
        public final String secret;
        public String name;
        public String icon = "";
        public String developer = "";
        public String seller = "";
        public float price;
        public String currency = "usd";
        public String description = "";
        public String whatsNew = "";
        public String packageName = "";
        public boolean hasAndroidVersion = true;
        /** The ad resource id handed out at login; empty means no ads. */
        public String resId = "";
        public boolean showLeaderboard = true;
        public boolean showAchievement = true;
        public boolean showChallenge = true;
        public boolean showDiscussion = true;
        public boolean showWhoIsPlaying = true;
        public final List<Screenshot> screenshots = new ArrayList<Screenshot>();
        public final List<Link> links = new ArrayList<Link>();
        public boolean inStore;
        public long storeTime;
        public final Set<String> catalogs = new LinkedHashSet<String>();

        App(String id, String key, String secret, String name) {
            this.id = id;
            this.key = key;
            this.secret = secret;
            this.name = name;
        }

        /** Lists the app in the store, in the given catalogues ("featured", "recommended"). */
        public App listIn(String... catalogNames) {
            inStore = true;
            storeTime = System.currentTimeMillis();
            for (String c : catalogNames) {
                catalogs.add(c);
            }
            return this;
        }

        public App addScreenshot(String smallUrl, String bigUrl, String name) {
            Screenshot s = new Screenshot();
            s.small = smallUrl;
            s.big = bigUrl;
            s.name = name;
            screenshots.add(s);
            return this;
        }

        public App addLink(String id, String platform, String url, String marketName, String description,
                String icon) {
            Link l = new Link();
            l.id = id;
            l.platform = platform;
            l.url = url;
            l.marketName = marketName;
            l.description = description;
            l.icon = icon;
            links.add(l);
            return this;
        }
    }

    public static final class Screenshot {
        public String small;
        public String big;
        public String name;
    }

    public static final class Link {
        public String id;
        public String platform;
        public String url;
        public String marketName;
        public String description;
        public String icon;
    }

    public static final class User {
        public final String id;
        public String name;
        /** Global points: achievements and won challenge bids. */
        public int point;
        /** Coins to spend in the games' shops (charged through the charge page). */
        public int coins;
        public final Map<String, Integer> appPoints = new HashMap<String, Integer>();
        public byte[] avatar;
        public int avatarVersion;
        public boolean shareLocation = true;
        public boolean shareStatus = true;
        public boolean hasLocation;
        public double lat;
        public double lon;
        public String email = "";
        public String mobile = "";
        /** The password as the client sends it (the client hashes it); empty = none. */
        public String password = "";
        public String platform = "android";
        public String lastAppId = "";
        /** Apps the user has played (logged in with), in order of first play. */
        public final Map<String, Long> apps = new LinkedHashMap<String, Long>();
        /** Favourite apps and the comment given when marking them. */
        public final Map<String, String> favorites = new LinkedHashMap<String, String>();
        public final Set<String> friends = new LinkedHashSet<String>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public int appPoint(String appId) {
            Integer p = appPoints.get(appId);
            return p == null ? 0 : p;
        }
    }

    public static final class Session {
        public final String key;
        public final String userId;
        public final String appId;
        public final String deviceId;
        public long lastSeen;

        Session(String key, String userId, String appId, String deviceId) {
            this.key = key;
            this.userId = userId;
            this.appId = appId;
            this.deviceId = deviceId;
        }
    }

    public static final class Leaderboard {
        public final String id;
        public final String appId;
        public String name;
        public String description;

        Leaderboard(String id, String appId, String name, String description) {
            this.id = id;
            this.appId = appId;
            this.name = name;
            this.description = description;
        }
    }

    public static final class Score {
        public final String id;
        public final String leaderboardId;
        public final String userId;
        public final int value;
        public long time;
        public boolean hasLocation;
        public double lat;
        public double lon;
        public String country = "";
        public byte[] blob;

        Score(String id, String leaderboardId, String userId, int value, long time) {
            this.id = id;
            this.leaderboardId = leaderboardId;
            this.userId = userId;
            this.value = value;
            this.time = time;
        }
    }

    public static final class Achievement {
        public final String id;
        public final String appId;
        public String name;
        public String description;
        public int point;
        public String icon = "";
        public boolean secret;
        /** user id to unlock time, in unlock order. */
        public final Map<String, Long> unlocks = new LinkedHashMap<String, Long>();

        Achievement(String id, String appId) {
            this.id = id;
            this.appId = appId;
        }
    }

    public static final class ChallengeDefinition {
        public final String id;
        public final String appId;
        public String name;
        public String description;
        public String icon = "";
        public int minPoint;
        public int maxPoint;
        /** 0 one-shot, 2 repeatable. */
        public int type;

        ChallengeDefinition(String id, String appId) {
            this.id = id;
            this.appId = appId;
        }
    }

    public static final class Challenge {
        public final String id;
        public final ChallengeDefinition definition;
        public final String fromUserId;
        public String message = "";
        public int score;
        public int bid;
        public byte[] blob;
        public long time;
        public final List<Receiver> receivers = new ArrayList<Receiver>();

        Challenge(String id, ChallengeDefinition definition, String fromUserId) {
            this.id = id;
            this.definition = definition;
            this.fromUserId = fromUserId;
        }
    }

    /** One receiver of a challenge ("challenge to user"). */
    public static final class Receiver {
        public static final int PENDING = -2;
        public static final int REJECTED = 2;
        public final String id;
        public final Challenge challenge;
        public final String userId;
        /** -2 pending, -1 lost, 0 tie, 1 won (from the receiver's side), 2 rejected. */
        public int result = PENDING;
        public int score;
        public byte[] blob;
        public long time;

        Receiver(String id, Challenge challenge, String userId) {
            this.id = id;
            this.challenge = challenge;
            this.userId = userId;
        }
    }

    public static final class Invitation {
        public final String id;
        public final String fromId;
        public final String toId;
        public final String message;
        public final long time;

        Invitation(String id, String fromId, String toId, String message, long time) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.message = message;
            this.time = time;
        }
    }

    public static final class Message {
        public final String id;
        public final String fromId;
        public final String toId;
        public final String body;
        public final long time;
        public boolean read;

        Message(String id, String fromId, String toId, String body, long time) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.body = body;
            this.time = time;
        }
    }

    public static final class Notice {
        public final String id;
        public final String userId;
        public final String type;
        public final String body;
        public final long time;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public boolean read;

        Notice(String id, String userId, String type, String body, long time) {
            this.id = id;
            this.userId = userId;
            this.type = type;
            this.body = body;
            this.time = time;
        }
    }

    public static final class Share {
        public final String id;
        public final String fromId;
        public final String toId;
        public final String appId;
        public final String message;
        public final long time;
        public boolean cleared;

        Share(String id, String fromId, String toId, String appId, String message, long time) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.appId = appId;
            this.message = message;
            this.time = time;
        }
    }

    public static final class Topic {
        public final String id;
        public final String appId;
        public final String userId;
        public final String title;
        public final String content;
        public final String category;
        public final long time;
        public String lastPostUserId = "";
        public long lastPostTime;
        public final Set<String> starredBy = new LinkedHashSet<String>();
        public final List<Reply> replies = new ArrayList<Reply>();

        Topic(String id, String appId, String userId, String title, String content, String category, long time) {
            this.id = id;
            this.appId = appId;
            this.userId = userId;
            this.title = title;
            this.content = content;
            this.category = category;
            this.time = time;
        }
    }

    public static final class Reply {
        public final String id;
        public final String userId;
        public final String content;
        public final long time;

        Reply(String id, String userId, String content, long time) {
            this.id = id;
            this.userId = userId;
            this.content = content;
            this.time = time;
        }
    }

    public final Map<String, App> apps = new LinkedHashMap<String, App>();
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    /** device id to the ids of the users bound to it. */
    public final Map<String, List<String>> devices = new HashMap<String, List<String>>();
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    public final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();
    public final List<Score> scores = new ArrayList<Score>();
    public final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    public final Map<String, ChallengeDefinition> definitions = new LinkedHashMap<String, ChallengeDefinition>();
    public final Map<String, Challenge> challenges = new LinkedHashMap<String, Challenge>();
    public final Map<String, Receiver> receivers = new HashMap<String, Receiver>();
    public final List<Invitation> invitations = new ArrayList<Invitation>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<Notice> notices = new ArrayList<Notice>();
    public final List<Share> shares = new ArrayList<Share>();
    public final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    /** Images added by the test or run, served at /image/NAME. */
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** A session not used for this long is expired: the client then gets 401. */
    public long sessionTtlMillis = 24L * 60 * 60 * 1000;
    /** "http://127.0.0.1:PORT" once the server runs; URLs of avatars and blobs start with it. */
    public String baseUrl = "";

    private long lastId = 1000;
    private final SecureRandom random = new SecureRandom();

    public String newId() {
        return String.valueOf(++lastId);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- apps and users

    public App addApp(String key, String secret, String name) {
        App app = new App(newId(), key, secret, name);
        apps.put(app.id, app);
        return app;
    }

    public App appByKey(String key) {
        for (App a : apps.values()) {
            if (a.key != null && a.key.equals(key)) {
                return a;
            }
        }
        return null;
    }

    public User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    public User createUser(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new ApiError(400, "A name is required.");
        }
        if (userByName(name) != null) {
            throw new ApiError(409, "The name " + name + " is already taken.");
        }
        User u = new User(newId(), name);
        users.put(u.id, u);
        return u;
    }

    public void rename(User u, String name) {
        User other = userByName(name);
        if (other != null && other != u) {
            throw new ApiError(409, "The name " + name + " is already taken.");
        }
        u.name = name;
    }

    /** A free name for a new player on this device. */
    public String suggestName() {
        int n = users.size() + 1;
        while (userByName("player" + n) != null) {
            n++;
        }
        return "player" + n;
    }

    public List<User> boundUsers(String deviceId) {
        List<User> list = new ArrayList<User>();
        List<String> ids = devices.get(deviceId);
        if (ids != null) {
            for (String id : ids) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    public boolean isBound(String deviceId, String userId) {
        List<String> ids = devices.get(deviceId);
        return ids != null && ids.contains(userId);
    }

    public void bind(String deviceId, User u) {
        List<String> ids = devices.get(deviceId);
        if (ids == null) {
            ids = new ArrayList<String>();
            devices.put(deviceId, ids);
        }
        if (!ids.contains(u.id)) {
            ids.add(u.id);
        }
    }

    /** Unbinds the user from the device and ends his sessions there. */
    public void unbind(String deviceId, String userId) {
        if (!isBound(deviceId, userId)) {
            throw new ApiError(404, "This account is not bound to this device.");
        }
        devices.get(deviceId).remove(userId);
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (s.userId.equals(userId) && s.deviceId.equals(deviceId)) {
                sessions.remove(s.key);
            }
        }
    }

    public Session login(String deviceId, User u, App app) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) {
            key.append(String.format("%02x", x & 0xff));
        }
        Session s = new Session(key.toString(), u.id, app.id, deviceId);
        s.lastSeen = now();
        sessions.put(s.key, s);
        play(u, app);
        return s;
    }

    /** The live session with this key, or null when it is unknown or expired. */
    public Session session(String key) {
        if (key == null) {
            return null;
        }
        Session s = sessions.get(key);
        if (s != null && now() - s.lastSeen > sessionTtlMillis) {
            sessions.remove(key);
            return null;
        }
        return s;
    }

    public void expireSessions() {
        sessions.clear();
    }

    /** Online: the user has a live session, and shows his status. */
    public boolean isOnline(User u) {
        if (!u.shareStatus) {
            return false;
        }
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (s.userId.equals(u.id) && session(s.key) != null) {
                return true;
            }
        }
        return false;
    }

    public void play(User u, App app) {
        if (!u.apps.containsKey(app.id)) {
            u.apps.put(app.id, now());
        }
        u.lastAppId = app.id;
    }

    public void addPoints(User u, String appId, int points) {
        u.point += points;
        u.appPoints.put(appId, u.appPoint(appId) + points);
    }

    public int favoriteCount(App app) {
        int n = 0;
        for (User u : users.values()) {
            if (u.favorites.containsKey(app.id)) {
                n++;
            }
        }
        return n;
    }

    public int playerCount(App app) {
        int n = 0;
        for (User u : users.values()) {
            if (u.apps.containsKey(app.id)) {
                n++;
            }
        }
        return n;
    }

    // ---- leaderboards and achievements

    public Score submitScore(User u, Leaderboard lb, int value, Double lat, Double lon, String country, byte[] blob) {
        Score s = new Score(newId(), lb.id, u.id, value, now());
        if (lat != null && lon != null) {
            s.hasLocation = true;
            s.lat = lat;
            s.lon = lon;
        }
        s.country = country == null ? "" : country;
        s.blob = blob;
        scores.add(s);
        return s;
    }

    /**
     * The best score of each user on the leaderboard since the given time, among the scores that
     * pass the filter (null: all), highest first (the earlier one first when equal).
     */
    public List<Score> ranking(Leaderboard lb, long since, Predicate<Score> filter) {
        Map<String, Score> best = new HashMap<String, Score>();
        for (Score s : scores) {
            if (s.leaderboardId.equals(lb.id) && s.time >= since && (filter == null || filter.test(s))) {
                Score b = best.get(s.userId);
                if (b == null || s.value > b.value) {
                    best.put(s.userId, s);
                }
            }
        }
        List<Score> list = new ArrayList<Score>(best.values());
        list.sort(new Comparator<Score>() {
            public int compare(Score a, Score b) {
                if (a.value != b.value) {
                    return a.value > b.value ? -1 : 1;
                }
                return Long.compare(a.time, b.time);
            }
        });
        return list;
    }

    /** Unlocks the achievement for the user; points are given only the first time. */
    public boolean unlock(User u, Achievement a) {
        if (a.unlocks.containsKey(u.id)) {
            return false;
        }
        a.unlocks.put(u.id, now());
        addPoints(u, a.appId, a.point);
        return true;
    }

    // ---- challenges

    public Challenge sendChallenge(User from, ChallengeDefinition def, List<User> to, String message, int score,
            int bid, byte[] blob) {
        if (to.isEmpty()) {
            throw new ApiError(400, "Choose at least one user to challenge.");
        }
        if (to.contains(from)) {
            throw new ApiError(400, "You cannot challenge yourself.");
        }
        if (bid < 0 || bid < def.minPoint || (def.maxPoint > 0 && bid > def.maxPoint)) {
            throw new ApiError(400, "The bid must be between " + def.minPoint + " and " + def.maxPoint + " points.");
        }
        if (bid > from.point) {
            throw new ApiError(400, "You have only " + from.point + " points, not enough to bid " + bid + ".");
        }
        Challenge c = new Challenge(newId(), def, from.id);
        c.message = message == null ? "" : message;
        c.score = score;
        c.bid = bid;
        c.blob = blob;
        c.time = now();
        challenges.put(c.id, c);
        for (User u : to) {
            Receiver r = new Receiver(newId(), c, u.id);
            c.receivers.add(r);
            receivers.put(r.id, r);
            Notice n = notify(u, "challenge_to_user", from.name + " challenges you in " + apps.get(def.appId).name);
            n.params.put("user_id", from.id);
            n.params.put("username", from.name);
            n.params.put("avatar", avatarUrl(from));
            n.params.put("challenge_id", c.id);
            n.params.put("app_id", def.appId);
        }
        return c;
    }

    /**
     * Records the receiver's result (-1 lost, 0 tie, 1 won) and moves the bid from the loser to
     * the winner.
     */
    public void submitResult(User u, Receiver r, int result, int score, byte[] blob) {
        checkPendingReceiver(u, r);
        r.result = result < 0 ? -1 : result > 0 ? 1 : 0;
        r.score = score;
        r.blob = blob;
        r.time = now();
        Challenge c = r.challenge;
        User from = users.get(c.fromUserId);
        if (r.result == 1) {
            addPoints(u, c.definition.appId, c.bid);
            addPoints(from, c.definition.appId, -c.bid);
        } else if (r.result == -1) {
            addPoints(u, c.definition.appId, -c.bid);
            addPoints(from, c.definition.appId, c.bid);
        }
        Notice n = notify(from, "challenge_completed", u.name + " has played your challenge in "
                + apps.get(c.definition.appId).name);
        n.params.put("user_id", u.id);
        n.params.put("username", u.name);
        n.params.put("avatar", avatarUrl(u));
        n.params.put("challenge_id", c.id);
        n.params.put("app_id", c.definition.appId);
    }

    public void reject(User u, Receiver r) {
        checkPendingReceiver(u, r);
        r.result = Receiver.REJECTED;
        r.time = now();
    }

    private void checkPendingReceiver(User u, Receiver r) {
        if (!r.userId.equals(u.id)) {
            throw new ApiError(403, "This challenge was not sent to you.");
        }
        if (r.result != Receiver.PENDING) {
            throw new ApiError(409, "This challenge is already completed.");
        }
    }

    /** Withdraws the challenge from the receivers who have not played it yet. */
    public void cancel(User u, Challenge c) {
        if (!c.fromUserId.equals(u.id)) {
            throw new ApiError(403, "Only the challenger can cancel a challenge.");
        }
        for (Receiver r : new ArrayList<Receiver>(c.receivers)) {
            if (r.result == Receiver.PENDING) {
                c.receivers.remove(r);
                receivers.remove(r.id);
            }
        }
    }

    // ---- friends

    public Invitation inviteFriend(User from, User to, String message) {
        if (from == to) {
            throw new ApiError(400, "You cannot add yourself as a friend.");
        }
        if (from.friends.contains(to.id)) {
            throw new ApiError(409, to.name + " is already your friend.");
        }
        for (Invitation i : new ArrayList<Invitation>(invitations)) {
            if (i.fromId.equals(to.id) && i.toId.equals(from.id)) {
                // the other one has asked already: this is an acceptance
                acceptInvitation(i);
                return i;
            }
            if (i.fromId.equals(from.id) && i.toId.equals(to.id)) {
                throw new ApiError(409, "You have already invited " + to.name + ".");
            }
        }
        Invitation inv = new Invitation(newId(), from.id, to.id, message == null ? "" : message, now());
        invitations.add(inv);
        Notice n = notify(to, "friends_invite", from.name + " wants to be your friend");
        n.params.put("user_id", from.id);
        n.params.put("username", from.name);
        n.params.put("avatar", avatarUrl(from));
        n.params.put("message", inv.message);
        return inv;
    }

    public void acceptInvitation(Invitation inv) {
        invitations.remove(inv);
        User from = users.get(inv.fromId);
        User to = users.get(inv.toId);
        from.friends.add(to.id);
        to.friends.add(from.id);
        Notice n = notify(from, "friends_accept", to.name + " has accepted your friend invitation");
        n.params.put("user_id", to.id);
        n.params.put("username", to.name);
        n.params.put("avatar", avatarUrl(to));
    }

    public void declineInvitation(Invitation inv) {
        invitations.remove(inv);
    }

    public List<Invitation> invitationsTo(User u) {
        List<Invitation> list = new ArrayList<Invitation>();
        for (Invitation i : invitations) {
            if (i.toId.equals(u.id)) {
                list.add(i);
            }
        }
        return list;
    }

    public void removeFriend(User u, User other) {
        if (!u.friends.remove(other.id)) {
            throw new ApiError(404, other.name + " is not your friend.");
        }
        other.friends.remove(u.id);
    }

    // ---- messages, notices and shares

    public Message sendMessage(User from, User to, String body) {
        if (body == null || body.length() == 0) {
            throw new ApiError(400, "The message is empty.");
        }
        Message m = new Message(newId(), from.id, to.id, body, now());
        messages.add(m);
        Notice n = notify(to, "messages_received", from.name + " sent you a message");
        n.params.put("user_id", from.id);
        n.params.put("username", from.name);
        n.params.put("avatar", avatarUrl(from));
        return m;
    }

    public int unreadMessageCount(User u) {
        int n = 0;
        for (Message m : messages) {
            if (m.toId.equals(u.id) && !m.read) {
                n++;
            }
        }
        return n;
    }

    public Notice notify(User u, String type, String body) {
        Notice n = new Notice(newId(), u.id, type, body, now());
        notices.add(n);
        return n;
    }

    public List<Notice> unreadNotices(User u) {
        List<Notice> list = new ArrayList<Notice>();
        for (Notice n : notices) {
            if (n.userId.equals(u.id) && !n.read) {
                list.add(n);
            }
        }
        return list;
    }

    public void shareApp(User from, App app, Collection<User> to, String message) {
        if (to.isEmpty()) {
            throw new ApiError(400, "Choose at least one friend to share with.");
        }
        for (User u : to) {
            Share s = new Share(newId(), from.id, u.id, app.id, message == null ? "" : message, now());
            shares.add(s);
            Notice n = notify(u, "app_share", from.name + " recommends " + app.name + " to you");
            n.params.put("user_id", from.id);
            n.params.put("username", from.name);
            n.params.put("avatar", avatarUrl(from));
            n.params.put("app_id", app.id);
            n.params.put("app_name", app.name);
            n.params.put("app_icon", app.icon);
            n.params.put("message", s.message);
        }
    }

    public List<Share> pendingShares(User u) {
        List<Share> list = new ArrayList<Share>();
        for (Share s : shares) {
            if (s.toId.equals(u.id) && !s.cleared) {
                list.add(s);
            }
        }
        return list;
    }

    // ---- forum

    public Topic postTopic(User u, App app, String title, String content, String category) {
        if (content == null || content.length() == 0) {
            throw new ApiError(400, "The content is empty.");
        }
        Topic t = new Topic(newId(), app.id, u.id, title == null ? "" : title, content,
                category == null ? "" : category, now());
        t.lastPostTime = t.time;
        topics.put(t.id, t);
        return t;
    }

    /** Adds a reply and tells the author and the followers of the topic (but not the replier). */
    public Reply reply(User u, Topic t, String content) {
        if (content == null || content.length() == 0) {
            throw new ApiError(400, "The reply is empty.");
        }
        Reply r = new Reply(newId(), u.id, content, now());
        t.replies.add(r);
        t.lastPostUserId = u.id;
        t.lastPostTime = r.time;
        Set<String> told = new LinkedHashSet<String>();
        told.add(t.userId);
        told.addAll(t.starredBy);
        told.remove(u.id);
        for (String id : told) {
            Notice n = notify(users.get(id), "comment_new_reply", u.name + " replied to " + t.title);
            n.params.put("app_id", t.appId);
            n.params.put("topic_id", t.id);
            n.params.put("topic_title", t.title);
        }
        return r;
    }

    // ---- the games' shops, coin charges, saved games and SNS sign-in (ShopApi)

    /** An item of a game's shop. */
    public static final class ShopItem {
        public final String id;
        public final String appId;
        public final String alias;
        public String name;
        public String description = "";
        /** The price per unit in coins, or else in honor (points); both 0: free. */
        public int coins;
        public int honor;
        /** 0 consumable, else kept once bought. */
        public int type;
        /** The most one user may buy of it in all; 0 no limit. */
        public int maxQuantity;
        public String icon = "";
        /** The file that comes with the item (DLC), "" none. */
        public String dlcId = "";
        public byte[] dlc;

        ShopItem(String id, String appId, String alias) {
            this.id = id;
            this.appId = appId;
            this.alias = alias;
        }
    }

    /** A purchase the server confirmed (its id is the transaction id). */
    public static final class Purchase {
        public final String id;
        public final String userId;
        public final ShopItem item;
        public final int count;
        public final int coins;
        public final int honor;
        public final long time;
        /** Whether a /shop/buy answer carried it to the client (one made here alone was not). */
        public boolean told;

        Purchase(String id, String userId, ShopItem item, int count, int coins, int honor, long time) {
            this.id = id;
            this.userId = userId;
            this.item = item;
            this.count = count;
            this.coins = coins;
            this.honor = honor;
            this.time = time;
        }
    }

    /** A game a user saved: its name is the tag the game gave. */
    public static final class SaveCard {
        public final String id;
        public final String userId;
        public final String appId;
        public final String name;
        public String description = "";
        public byte[] blob;
        public byte[] image;
        public long time;

        SaveCard(String id, String userId, String appId, String name) {
            this.id = id;
            this.userId = userId;
            this.appId = appId;
            this.name = name;
        }
    }

    /** A coin pack of the charge page, paid through the payment button of a payment provider. */
    public static final class ChargeOption {
        public final String buttonId;
        public final int coins;
        public final String price;

        ChargeOption(String buttonId, int coins, String price) {
            this.buttonId = buttonId;
            this.coins = coins;
            this.price = price;
        }
    }

    /** A sign-in through an SNS started by a device: login signs in as the SNS account's user. */
    public static final class SnsAuth {
        public final String token;
        public final String type;
        public final String deviceId;
        /** The user of the session that asked, null without one. */
        public final String userId;
        public final boolean login;

        SnsAuth(String token, String type, String deviceId, String userId, boolean login) {
            this.token = token;
            this.type = type;
            this.deviceId = deviceId;
            this.userId = userId;
            this.login = login;
        }
    }

    public final Map<String, ShopItem> shopItems = new LinkedHashMap<String, ShopItem>();
    public final List<Purchase> purchases = new ArrayList<Purchase>();
    public final Map<String, SaveCard> saveCards = new LinkedHashMap<String, SaveCard>();
    public final List<ChargeOption> chargeOptions = new ArrayList<ChargeOption>();
    public final Map<String, SnsAuth> snsAuths = new HashMap<String, SnsAuth>();
    /** "type:account name" of an SNS account to the id of the user it signs in. */
    public final Map<String, String> snsAccounts = new HashMap<String, String>();

    public ShopItem addShopItem(App app, String alias, String name, int coins, int honor) {
        ShopItem item = new ShopItem(newId(), app.id, alias);
        item.name = name;
        item.coins = coins;
        item.honor = honor;
        shopItems.put(item.id, item);
        return item;
    }

    public ShopItem shopItem(App app, String alias) {
        for (ShopItem item : shopItems.values()) {
            if (item.appId.equals(app.id) && item.alias.equals(alias)) {
                return item;
            }
        }
        return null;
    }

    public int boughtCount(User u, ShopItem item) {
        int n = 0;
        for (Purchase p : purchases) {
            if (p.userId.equals(u.id) && p.item == item) {
                n += p.count;
            }
        }
        return n;
    }

    /** Sells count units of the item for coins, or for honor (points) when byHonor. */
    public Purchase buy(User u, ShopItem item, int count, boolean byHonor) {
        if (count <= 0) {
            throw new ApiError(400, "Buy at least one " + item.name + ".");
        }
        if (item.maxQuantity > 0 && boughtCount(u, item) + count > item.maxQuantity) {
            throw new ApiError(409, "You may buy at most " + item.maxQuantity + " of " + item.name + ".");
        }
        int coins = byHonor ? 0 : item.coins * count;
        int honor = byHonor ? item.honor * count : 0;
        if (byHonor && item.honor <= 0 || !byHonor && item.coins <= 0 && item.honor > 0) {
            throw new ApiError(400, item.name + " is not sold for " + (byHonor ? "honor." : "coins."));
        }
        if (coins > u.coins) {
            throw new ApiError(402, "You have " + u.coins + " coins, not enough to pay " + coins + ".");
        }
        if (honor > u.point) {
            throw new ApiError(402, "You have " + u.point + " honor, not enough to pay " + honor + ".");
        }
        u.coins -= coins;
        u.point -= honor;
        Purchase p = new Purchase(newId(), u.id, item, count, coins, honor, now());
        purchases.add(p);
        return p;
    }

    /** Saves the game under its name: a save of the same name replaces the older one. */
    public SaveCard saveGame(User u, App app, String name, String description, byte[] blob, byte[] image) {
        for (SaveCard c : new ArrayList<SaveCard>(saveCards.values())) {
            if (c.userId.equals(u.id) && c.appId.equals(app.id) && c.name.equals(name)) {
                saveCards.remove(c.id);
            }
        }
        SaveCard c = new SaveCard(newId(), u.id, app.id, name);
        c.description = description == null ? "" : description;
        c.blob = blob;
        c.image = image;
        c.time = now();
        saveCards.put(c.id, c);
        return c;
    }

    /** The user's saved games of the app, the newest first. */
    public List<SaveCard> saveCards(User u, App app) {
        List<SaveCard> list = new ArrayList<SaveCard>();
        for (SaveCard c : saveCards.values()) {
            if (c.userId.equals(u.id) && c.appId.equals(app.id)) {
                list.add(0, c);
            }
        }
        return list;
    }

    public SnsAuth startSnsAuth(String type, String deviceId, String userId, boolean login) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x & 0xff));
        }
        SnsAuth auth = new SnsAuth(token.toString(), type, deviceId, userId, login);
        snsAuths.put(auth.token, auth);
        return auth;
    }

    /**
     * The SNS account signed in on the page of the sign-in: it is linked to the user who asked
     * (unless login), or it signs in its own user, a new one for a new account. The user is then
     * bound to the device.
     */
    public User snsSignIn(SnsAuth auth, String accountName) {
        if (accountName == null || accountName.trim().length() == 0) {
            throw new ApiError(400, "Enter your " + auth.type + " account.");
        }
        String key = auth.type + ":" + accountName.trim().toLowerCase();
        User u;
        if (!auth.login && auth.userId != null) {
            u = users.get(auth.userId);
            snsAccounts.put(key, u.id);
        } else if (snsAccounts.containsKey(key)) {
            u = users.get(snsAccounts.get(key));
        } else {
            u = createUser(userByName(accountName.trim()) == null ? accountName.trim() : suggestName());
            snsAccounts.put(key, u.id);
        }
        bind(auth.deviceId, u);
        snsAuths.remove(auth.token);
        return u;
    }

    // ---- helpers

    /** The URL of the user's uploaded avatar on this server, "" without one. */
    public String avatarUrl(User u) {
        return u.avatar == null ? "" : baseUrl + "/avatar/" + u.id + "?v=" + u.avatarVersion;
    }

    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
