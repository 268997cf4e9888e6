package com.wiyun.game.event;

/**
 * The result of one HttpApi request, delivered by EventBus. The store, save/load, charge and SNS
 * login screens read it (ChargeBuy once called it NetworkEvent).
 */
public class GameEvent {
    /** The request code of the HttpApi call that made this event. */
    public int type;

    /** The server status code (501 when the server could not be reached, 500 for other errors). */
    public int statusCode;

    /** Whether the request has failed; data then holds the message to show. */
    public boolean failed;

    /** Delivery goes on to further listeners only while this is true. */
    public boolean active = true;

    /** The parsed result (see ResponseLogger), or the response body of a path request (96). */
    public Object data;

    /** The tag given with a path request (96): the page's callback id. */
    public String tag;

    /** The total count reported by the server for a list. */
    public int total;

    /** The call id sent with the request, 0 when none. */
    public long requestId;

    /** Whether the request was a POST. */
    public boolean isPost;

    /** Set when the request failed with 401 and was given up after a login. */
    public boolean unauthorized;

    /** Request parameters in the form of { "key1", "value1", "key2", "value2", ...}. */
    public String[] params;

    /**
     * Gets a request parameter, the first one with this key.
     */
    public String getParam(String key) {
        if (params == null)
            return null;

        for (int i = 0; i < params.length - 1; i += 2) {
            if (params[i].equals(key)) {
                return params[i + 1];
            }
        }
        return null;
    }
}
