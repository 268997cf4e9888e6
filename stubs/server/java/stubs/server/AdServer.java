package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the outside ad server that {@code com.wiyun.game.ad.AdLoader} talks to. It
 * is not part of the SDK; tests use it instead of the real ad network.
 * <p>
 * The test registers ads for a res_id with {@link #addAd(String, Ad)}. {@code GET <ad path>?r=<res_id>&...}
 * answers the JSON AdLoader parses, built from the next registered ad of that res_id (the ads are
 * served in turn); a res_id with no ads gets 404. Icon and banner images given with an ad are
 * served at the URLs the JSON hands out. Click-tracking GETs ({@code <z>?r=&p=&q=&ra=}) are recorded.
 * <p>
 * Usage: {@code String base = server.start(); System.setProperty("wiyun.ad.url", server.getAdUrl());}
 */
public class AdServer {
    public static final String AD_PATH = "/adv/d/";
    public static final String CLICK_PATH = "/adv/c/";
    public static final String IMAGE_PATH = "/adv/img/";

    /** One ad as registered by a test. Unset (null or 0) optional fields are left out of the JSON. */
    public static class Ad {
        /** "p"; assigned by addAd when null. */
        public String id;
        /** "q"; assigned by addAd when null. */
        public String group;
        /** "a"; AdLoader takes only 2 (banner). */
        public int layoutType = 2;
        /** "t" */
        public String text;
        /** "st" */
        public String subtitle;
        /** "sh" (the sms body of a text/x-sms-number ad) */
        public String smsBody;
        /** "c": the url, number or map address the click opens */
        public String target;
        /** "m" */
        public String contentType = "text/html";
        /** "bc" and "tc" as #AARRGGBB */
        public Integer backgroundColor;
        public Integer textColor;
        /** "ts", "w", "h" */
        public int textSize;
        public int width;
        public int height;
        /** Image bytes served at the "i" and "b" URLs. */
        public byte[] icon;
        public byte[] banner;

        public Ad text(String text) { this.text = text; return this; }
        public Ad id(String id) { this.id = id; return this; }
        public Ad group(String group) { this.group = group; return this; }
        public Ad layoutType(int layoutType) { this.layoutType = layoutType; return this; }
        public Ad subtitle(String subtitle) { this.subtitle = subtitle; return this; }
        public Ad smsBody(String smsBody) { this.smsBody = smsBody; return this; }
        public Ad target(String target) { this.target = target; return this; }
        public Ad contentType(String contentType) { this.contentType = contentType; return this; }
        public Ad colors(int background, int text) { backgroundColor = background; textColor = text; return this; }
        public Ad textSize(int textSize) { this.textSize = textSize; return this; }
        public Ad size(int width, int height) { this.width = width; this.height = height; return this; }
        public Ad icon(byte[] png) { icon = png; return this; }
        public Ad banner(byte[] png) { banner = png; return this; }
    }

    /** One ad handed out: the res_id asked for, the ad and the record id ("ra") it was sent with. */
    public static class Impression {
        public final String resId;
        public final Ad ad;
        public final String recordId;

        Impression(String resId, Ad ad, String recordId) {
            this.resId = resId;
            this.ad = ad;
            this.recordId = recordId;
        }
    }

    /** One click-tracking GET: its r, p, q and ra parameters. */
    public static class Click {
        public final String resId;
        public final String adId;
        public final String group;
        public final String recordId;

        Click(String resId, String adId, String group, String recordId) {
            this.resId = resId;
            this.adId = adId;
            this.group = group;
            this.recordId = recordId;
        }
    }

    private final Map<String, List<Ad>> ads = new HashMap<String, List<Ad>>();
    private final Map<String, Integer> nextIndex = new HashMap<String, Integer>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<Map<String, String>> adRequests = new ArrayList<Map<String, String>>();
    private final List<Impression> impressions = new ArrayList<Impression>();
    private final List<Click> clicks = new ArrayList<Click>();
    private final List<String> imageRequests = new ArrayList<String>();
    private int adSeq;
    private int recordSeq;
    private HttpServer server;
    private String baseUrl;

    /** Starts listening on a free loopback port; returns the base URL, e.g. http://127.0.0.1:40123 */
    public synchronized String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext(AD_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleAd(ex);
            }
        });
        server.createContext(CLICK_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleClick(ex);
            }
        });
        server.createContext(IMAGE_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleImage(ex);
            }
        });
        server.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    /** The ad request URL, the value for the system property "wiyun.ad.url". */
    public synchronized String getAdUrl() {
        return baseUrl + AD_PATH;
    }

    /** Registers an ad for resId; fills in id and group when unset. Returns the ad. */
    public synchronized Ad addAd(String resId, Ad ad) {
        adSeq++;
        if (ad.id == null) {
            ad.id = String.valueOf(1000 + adSeq);
        }
        if (ad.group == null) {
            ad.group = "g" + adSeq;
        }
        List<Ad> list = ads.get(resId);
        if (list == null) {
            list = new ArrayList<Ad>();
            ads.put(resId, list);
        }
        list.add(ad);
        return ad;
    }

    /** The icon URL ("i") the server hands out for ad, or null when it has no icon. */
    public synchronized String iconUrl(Ad ad) {
        return ad.icon == null ? null : baseUrl + IMAGE_PATH + ad.id + "/icon.png";
    }

    /** The banner URL ("b") the server hands out for ad, or null when it has no banner. */
    public synchronized String bannerUrl(Ad ad) {
        return ad.banner == null ? null : baseUrl + IMAGE_PATH + ad.id + "/banner.png";
    }

    /** The click-tracking URL ("z"). */
    public synchronized String clickUrl() {
        return baseUrl + CLICK_PATH;
    }

    /** The query parameters of each ad request, in order. */
    public synchronized List<Map<String, String>> getAdRequests() {
        return new ArrayList<Map<String, String>>(adRequests);
    }

    public synchronized List<Impression> getImpressions() {
        return new ArrayList<Impression>(impressions);
    }

    public synchronized List<Click> getClicks() {
        return new ArrayList<Click>(clicks);
    }

    /** The paths of the image GETs, in order. */
    public synchronized List<String> getImageRequests() {
        return new ArrayList<String>(imageRequests);
    }

    private void handleAd(HttpExchange ex) throws IOException {
        String body;
        synchronized (this) {
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            adRequests.add(params);
            String resId = params.get("r");
            List<Ad> list = resId == null ? null : ads.get(resId);
            if (list == null || list.isEmpty()) {
                body = null;
            } else {
                Integer i = nextIndex.get(resId);
                int index = i == null ? 0 : i.intValue() % list.size();
                nextIndex.put(resId, index + 1);
                Ad ad = list.get(index);
                String recordId = String.valueOf(++recordSeq);
                impressions.add(new Impression(resId, ad, recordId));
                body = toJson(ad, recordId);
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/json; charset=utf-8", body.getBytes("UTF-8"));
        }
    }

    private String toJson(Ad ad, String recordId) {
        try {
            JSONObject o = new JSONObject();
            o.put("p", ad.id);
            o.put("q", ad.group);
            o.put("ra", recordId);
            o.put("z", clickUrl());
            o.put("a", ad.layoutType);
            putIfSet(o, "c", ad.target);
            putIfSet(o, "m", ad.contentType);
            putIfSet(o, "t", ad.text);
            putIfSet(o, "st", ad.subtitle);
            putIfSet(o, "sh", ad.smsBody);
            putIfSet(o, "i", iconUrl(ad));
            putIfSet(o, "b", bannerUrl(ad));
            if (ad.width != 0) {
                o.put("w", ad.width);
            }
            if (ad.height != 0) {
                o.put("h", ad.height);
            }
            if (ad.textSize != 0) {
                o.put("ts", ad.textSize);
            }
            if (ad.backgroundColor != null) {
                o.put("bc", String.format("#%08x", ad.backgroundColor));
            }
            if (ad.textColor != null) {
                o.put("tc", String.format("#%08x", ad.textColor));
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putIfSet(JSONObject o, String key, String value) throws JSONException {
        if (value != null) {
            o.put(key, value);
        }
    }

    private void handleClick(HttpExchange ex) throws IOException {
        synchronized (this) {
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            clicks.add(new Click(params.get("r"), params.get("p"), params.get("q"), params.get("ra")));
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data = null;
        synchronized (this) {
            imageRequests.add(path);
            String rest = path.substring(IMAGE_PATH.length());
            int slash = rest.indexOf('/');
            if (slash > 0) {
                String adId = rest.substring(0, slash);
                String kind = rest.substring(slash + 1);
                for (List<Ad> list : ads.values()) {
                    for (Ad ad : list) {
                        if (ad.id.equals(adId)) {
                            if ("icon.png".equals(kind)) {
                                data = ad.icon;
                            } else if ("banner.png".equals(kind)) {
                                data = ad.banner;
                            }
                        }
                    }
                }
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "image/png", data);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return Collections.unmodifiableMap(params);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        try {
            if (body.length > 0) {
                os.write(body);
            }
        } finally {
            os.close();
        }
    }
}
