package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * One parsed API request: its parameters (query, form or multipart text parts), its uploaded
 * parts, and who sends it (the app of its app_key, and the user of its session).
 */
public class Request {
    public final String method;
    public final String path;
    /** Parameters in the order they were sent. */
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    /** Binary multipart parts by name ("blob", "avatar"). */
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    public boolean multipart;
    public State.App app;
    public State.Session session;
    /** The session's user; null on the calls that need no session. */
    public State.User user;
    State state;

    Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public boolean has(String name) {
        return param(name).length() > 0;
    }

    public String require(String name) {
        String v = param(name);
        if (v.length() == 0) {
            throw new ApiError(400, "The parameter " + name + " is missing.");
        }
        return v;
    }

    public int intParam(String name, int def) {
        if (!has(name)) {
            return def;
        }
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "The parameter " + name + " is not a number: " + param(name));
        }
    }

    public Double doubleParam(String name) {
        if (!has(name)) {
            return null;
        }
        try {
            return Double.valueOf(param(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "The parameter " + name + " is not a number: " + param(name));
        }
    }

    public boolean flag(String name) {
        return "true".equalsIgnoreCase(param(name));
    }

    /** The app named by app_id, or the calling app when app_id is absent. */
    public State.App targetApp() {
        if (!has("app_id")) {
            return app;
        }
        State.App a = state.apps.get(param("app_id"));
        if (a == null) {
            throw new ApiError(404, "There is no app " + param("app_id") + ".");
        }
        return a;
    }

    /** The user named by the parameter, or the caller when it is absent. */
    public State.User userParam(String name) {
        if (!has(name)) {
            return user;
        }
        return userById(param(name));
    }

    public State.User userById(String id) {
        State.User u = state.users.get(id);
        if (u == null) {
            throw new ApiError(404, "There is no user " + id + ".");
        }
        return u;
    }

    /** The page of the list given by the start and count parameters (default 0 and 25). */
    public <T> List<T> page(List<T> list) {
        int start = Math.max(0, intParam("start", 0));
        int count = Math.max(0, intParam("count", 25));
        int from = Math.min(start, list.size());
        int to = (int) Math.min((long) from + count, list.size());
        return new ArrayList<T>(list.subList(from, to));
    }
}
