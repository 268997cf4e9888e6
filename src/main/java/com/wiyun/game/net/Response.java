package com.wiyun.game.net;

/**
 * Result of one API call, filled by ResponseParser and delivered by EventDispatcher.
 */
public class Response {
    /** The API method that has generated this event. */
    public int type;

    /** The server status code. */
    public int statusCode;

    /** Whether the request has failed. */
    public boolean failed;

    /** Active event will be passed to event handlers and listeners until its 'active' field is set to false. */
    public boolean active = true;

    /** The result of the API response. */
    public Object data;

    /** The total count reported by the server. */
    public int totalCount;

    /** App points reported by the server. */
    public int appPoints;

    /** Request parameters in the form of { "key1", "value1", "key2", "value2", ...}. */
    public String[] params;

    public long timestamp;

    /** Get a request parameter.
     * 
     * @param key the parameter key
     * @return the corresponding value */
    public String getParam(String key) {
        if (params == null)
            return null;

        // params holds key/value pairs, and the first matching key wins. The loop bound skips a
        // trailing key that has no value: {"a","1","b"} gives null for "b".
        for (int i = 0; i < params.length - 1; i += 2) {
            if (params[i].equals(key)) {
                return params[i + 1];
            }
        }
        return null;
    }
}
