/*
 * Serves an HTTP API on the loopback address; start must come before addImage, whose URL is built
 * from baseUrl. Each exchange serves avatar, blob and image GETs and shop pages unsigned, else
 * finds the Route for "METHOD path", or gives 405 or 404. Parameters come from the query for GET
 * and DELETE, else from a multipart or form body, whose names are sorted ignoring case for
 * signing. Holding the state lock, it checks the app key, MD5 signature and, if required, a
 * session of that app, then runs the handler. ApiError sets the status, other exceptions give 500.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the SDK's game server, for the tests and the example run: a small HTTP server
 * on the loopback address (ephemeral port) that answers every path ApiClient calls, checks the
 * app key and the signature as ApiClient makes them, and keeps in memory what the test or run
 * registers (apps, leaderboards, achievements, challenge definitions, store apps) and what
 * clients send (accounts, scores, unlocks, challenges, friends, messages, notices, topics, ...).
 * <p>
 * Use: {@code GameServer s = new GameServer(); String url = s.start();
 * String appId = s.addApp(key, secret, "My game"); ... s.stop();}. Requests go to url + path
 * (e.g. "/cloud/device/bind"). Errors are answered with a plain text message: 400 bad or missing
 * parameter, 401 unknown or expired session (the client logs in again), 403 bad key, signature
 * or password, 404 unknown object, 409 conflict (name taken, challenge already played).
 */
public class GameServer {
    interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static final class Route {
        final Handler handler;
        final boolean needsSession;

        Route(Handler handler, boolean needsSession) {
            this.handler = handler;
            this.needsSession = needsSession;
        }
    }

    private final State state = new State();
    private final ShopApi shop = new ShopApi(state);
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    public GameServer() {
        Views views = new Views(state);
        AccountApi account = new AccountApi(state, views);
        GameApi game = new GameApi(state, views);
        SocialApi social = new SocialApi(state, views);
        StoreApi store = new StoreApi(state, views);

        route("GET", "/cloud/device/bind", false, account::boundUsers);
        route("POST", "/cloud/device/bind", false, account::bind);
        route("DELETE", "/cloud/device/bind", false, account::unbind);
        route("POST", "/cloud/device/login", false, account::login);
        route("GET", "/cloud/ping", true, account::ping);
        route("GET", "/cloud/app/config", true, account::appConfig);
        route("GET", "/cloud/user/info", true, account::userInfo);
        route("POST", "/cloud/user/info", true, account::updateUser);
        route("DELETE", "/cloud/user/info", true, account::deleteAvatar);
        route("GET", "/cloud/user/search", true, account::search);
        route("GET", "/cloud/range", true, account::neighbors);
        route("GET", "/cloud/playing", true, account::whoIsPlaying);

        route("GET", "/scores/leader_boards", true, game::leaderboards);
        route("GET", "/scores", true, game::scores);
        route("POST", "/scores", true, game::submitScore);
        route("GET", "/scores/range", true, game::bestCompetitors);
        route("GET", "/achievement", true, game::achievements);
        route("POST", "/achievement", true, game::unlock);
        route("GET", "/challenge/pending", true, game::pending);
        route("GET", "/challenge/result", true, game::results);
        route("POST", "/challenge/result", true, game::result);
        route("POST", "/challenge/cancel", true, game::cancel);
        route("GET", "/challenge", true, game::info);
        route("POST", "/challenge", true, game::send);
        route("GET", "/challenge/define", true, game::definition);

        route("GET", "/cloud/user/friends", true, social::friends);
        route("POST", "/cloud/user/friends", true, social::addFriend);
        route("DELETE", "/cloud/user/friends", true, social::removeFriend);
        route("GET", "/cloud/user/friends/pending", true, social::invitations);
        route("POST", "/cloud/user/friends/pending", true, social::answerInvitations);
        route("GET", "/cloud/message", true, social::messages);
        route("POST", "/cloud/message", true, social::sendMessage);
        route("POST", "/cloud/message/read", true, social::markThreadRead);
        route("GET", "/cloud/notice", true, social::notices);
        route("POST", "/cloud/notice/read", true, social::markNoticesRead);
        route("GET", "/cloud/user/apps", true, social::userApps);
        route("GET", "/cloud/share", true, social::gameInvitations);
        route("POST", "/cloud/share", true, social::share);
        route("POST", "/cloud/share/read", true, social::clearShares);
        route("POST", "/cloud/app/fav", true, social::addFavorite);
        route("DELETE", "/cloud/app/fav", true, social::removeFavorite);
        route("GET", "/comment/topics", true, social::topics);
        route("POST", "/comment/topics", true, social::postTopic);
        route("POST", "/comment/replys", true, social::reply);
        route("POST", "/comment/star", true, social::star);
        route("DELETE", "/comment/star", true, social::unstar);

        route("GET", "/store/apps", true, store::apps);

        // the paths of HttpApi (the store, charge, save/load and SNS sign-in screens)
        route("POST", "/device/login", false, account::login);
        route("GET", "/user/info", true, account::userInfo);
        route("GET", "/shop", true, shop::items);
        route("POST", "/shop/buy", true, shop::buy);
        route("GET", "/shop/dlc", true, shop::dlc);
        route("GET", "/shop/restore", true, shop::restore);
        route("GET", "/charge", true, shop::charges);
        route("POST", "/savecard", true, shop::save);
        route("GET", "/savecard", true, shop::saved);
        route("DELETE", "/savecard", true, shop::delete);
        route("GET", "/sns/auth", false, shop::snsAuth);
    }

    private void route(String method, String path, boolean needsSession, Handler h) {
        routes.put(method + " " + path, new Route(h, needsSession));
    }

    // ---- start and stop

    /** Starts the server on the loopback address and an ephemeral port; returns its base URL. */
    public synchronized String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "stand-in game server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        baseUrl = "http://" + host + ":" + http.getAddress().getPort();
        synchronized (state) {
            state.baseUrl = baseUrl;
        }
        return baseUrl;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ---- seeding and looking up (for the tests and the run)

    /** Registers a game that signs its requests with this key and secret; returns its app id. */
    public String addApp(String appKey, String secret, String name) {
        synchronized (state) {
            return state.addApp(appKey, secret, name).id;
        }
    }

    /** Adds an app to the store only, in the given catalogues; fill in its details on the result. */
    public State.App addStoreApp(String name, String... catalogs) {
        synchronized (state) {
            return state.addApp(null, null, name).listIn(catalogs);
        }
    }

    /** Serves the image at the returned URL (for store icons, screenshots and market icons). */
    public String addImage(String name, byte[] data) {
        synchronized (state) {
            state.images.put(name, data);
        }
        return baseUrl + "/image/" + name;
    }

    public void addLeaderboard(String appId, String id, String name, String description) {
        synchronized (state) {
            state.leaderboards.put(id, new State.Leaderboard(id, app(appId).id, name, description));
        }
    }

    public State.Achievement addAchievement(String appId, String id, String name, String description, int point,
            boolean secret) {
        synchronized (state) {
            State.Achievement a = new State.Achievement(id, app(appId).id);
            a.name = name;
            a.description = description;
            a.point = point;
            a.secret = secret;
            state.achievements.put(id, a);
            return a;
        }
    }

    /** type: 0 one-shot, 2 repeatable. */
    public State.ChallengeDefinition addChallengeDefinition(String appId, String id, String name, String description,
            int minPoint, int maxPoint, int type) {
        synchronized (state) {
            State.ChallengeDefinition d = new State.ChallengeDefinition(id, app(appId).id);
            d.name = name;
            d.description = description;
            d.minPoint = minPoint;
            d.maxPoint = maxPoint;
            d.type = type;
            state.definitions.put(id, d);
            return d;
        }
    }

    /** Creates a player who is bound to no device (another player for the tests). */
    public State.User addUser(String name) {
        synchronized (state) {
            return state.createUser(name);
        }
    }

    /** Adds an item to the app's shop, priced in coins or else in honor; fill in the rest on the result. */
    public State.ShopItem addShopItem(String appId, String alias, String name, int coins, int honor) {
        synchronized (state) {
            return state.addShopItem(app(appId), alias, name, coins, honor);
        }
    }

    /** Adds a coin pack to the charge page, paid through the given payment button. */
    public void addChargeOption(String buttonId, int coins, String price) {
        synchronized (state) {
            state.chargeOptions.add(new State.ChargeOption(buttonId, coins, price));
        }
    }

    public State.App app(String appId) {
        synchronized (state) {
            State.App a = state.apps.get(appId);
            if (a == null) {
                throw new IllegalArgumentException("no app " + appId);
            }
            return a;
        }
    }

    public State.User user(String name) {
        synchronized (state) {
            return state.userByName(name);
        }
    }

    /** All the server's data; hold its lock while reading or changing it. */
    public State state() {
        return state;
    }

    /** Ends every session: the next call of each client gets 401. */
    public void expireSessions() {
        synchronized (state) {
            state.expireSessions();
        }
    }

    /** "METHOD /path STATUS" of every request so far. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("GET".equals(method) && (path.startsWith("/avatar/") || path.startsWith("/blob/challenge/")
                    || path.startsWith("/image/"))) {
                out = file(path);
                type = contentType(out);
            } else if ("GET".equals(method) && shop.serves(path)) {
                Object page = shop.serve(path, parseUrlEncoded(ex.getRequestURI().getRawQuery()));
                out = page instanceof byte[] ? (byte[]) page : String.valueOf(page).getBytes(StandardCharsets.UTF_8);
                type = page instanceof byte[] ? contentType(out) : "text/html; charset=utf-8";
            } else {
                Object result = api(ex, method, path, body);
                out = result instanceof byte[] ? (byte[]) result : String.valueOf(result).getBytes(StandardCharsets.UTF_8);
                if (result instanceof byte[]) {
                    type = contentType(out);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } catch (Exception e) {
            status = 500;
            out = ("The server failed: " + e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        requestLog.add(method + " " + path + " " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** An uploaded avatar, a challenge blob or an added image (plain GET, no signature). */
    private byte[] file(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        byte[] data = null;
        synchronized (state) {
            if (path.startsWith("/avatar/")) {
                State.User u = state.users.get(id);
                data = u == null ? null : u.avatar;
            } else if (path.startsWith("/image/")) {
                data = state.images.get(id);
            } else {
                State.Challenge c = state.challenges.get(id);
                data = c == null ? null : c.blob;
            }
        }
        if (data == null) {
            throw new ApiError(404, "There is no such file.");
        }
        return data;
    }

    private static String contentType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        } else if (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private Object api(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        Route route = routes.get(method + " " + path);
        if (route == null) {
            for (String key : routes.keySet()) {
                if (key.endsWith(" " + path)) {
                    throw new ApiError(405, method + " is not allowed on " + path + ".");
                }
            }
            throw new ApiError(404, "Unknown path " + path + ".");
        }

        Request r = new Request(method, path);
        // the signed pairs in the order ApiClient sorts them before hashing
        List<String[]> pairs;
        boolean ignoreCase;
        String signedMethod = method;
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if ("GET".equals(method) || "DELETE".equals(method)) {
            pairs = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            ignoreCase = false;
        } else if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            r.multipart = true;
            pairs = parseMultipart(body, contentType, r.files);
            ignoreCase = true;
            signedMethod = "POST";
        } else {
            pairs = parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            ignoreCase = true;
        }
        for (String[] p : pairs) {
            r.params.put(p[0], p[1]);
        }

        synchronized (state) {
            r.state = state;
            r.app = state.appByKey(r.param("app_key"));
            if (r.app == null) {
                throw new ApiError(403, "Unknown app key " + r.param("app_key") + ".");
            }
            String sig = sign(signedMethod, path, pairs, ignoreCase, r.app.secret);
            if (!sig.equals(r.param("sig"))) {
                throw new ApiError(403, "The signature of the request is wrong.");
            }
            r.session = state.session(r.params.get("session_key"));
            if (r.session != null && !r.session.appId.equals(r.app.id)) {
                r.session = null;
            }
            if (route.needsSession) {
                if (r.session == null) {
                    throw new ApiError(401, "You are not logged in, or your session has expired.");
                }
                r.session.lastSeen = State.now();
                r.user = state.users.get(r.session.userId);
            }
            return route.handler.handle(r);
        }
    }

    /**
     * The hex MD5 of METHOD + PATH + k1=v1k2=v2... + secret over the pairs without sig, sorted
     * by name (ignoring case for forms and multipart, as ApiClient does).
     */
    static String sign(String method, String path, List<String[]> pairs, final boolean ignoreCase, String secret)
            throws Exception {
        List<String[]> sorted = new ArrayList<String[]>();
        for (String[] p : pairs) {
            if (!p[0].equals("sig")) {
                sorted.add(p);
            }
        }
        sorted.sort(new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return ignoreCase ? a[0].compareToIgnoreCase(b[0]) : a[0].compareTo(b[0]);
            }
        });
        StringBuilder s = new StringBuilder(method).append(path);
        for (String[] p : sorted) {
            s.append(p[0]).append('=').append(p[1]);
        }
        s.append(secret);
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static List<String[]> parseUrlEncoded(String s) throws UnsupportedEncodingException {
        List<String[]> pairs = new ArrayList<String[]>();
        if (s == null || s.length() == 0) {
            return pairs;
        }
        for (String part : s.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
        }
        return pairs;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Reads a multipart/form-data body: parts with a filename go to files, the others are the
     * returned text pairs.
     */
    static List<String[]> parseMultipart(byte[] body, String contentType, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            throw new ApiError(400, "The multipart body has no boundary.");
        }
        byte[] delimiter = ("--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        List<String[]> pairs = new ArrayList<String[]>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end > start && body[end - 1] == '\n') {
                end--;
            }
            if (end > start && body[end - 1] == '\r') {
                end--;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int separator = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                separator = 2;
            }
            if (headerEnd < 0 || headerEnd > end) {
                throw new ApiError(400, "A part of the multipart body has no headers.");
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, Math.min(headerEnd + separator, end), end);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher filename = FILENAME.matcher(headers);
                if (filename.find()) {
                    files.put(name.group(1), content);
                } else {
                    Matcher cs = CHARSET.matcher(headers);
                    Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
                    pairs.add(new String[] {name.group(1), new String(content, charset)});
                }
            }
            pos = next;
        }
        return pairs;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
