/*
 * Builds, signs and sends the game SDK's HTTP calls and turns each answer into a GameEvent posted
 * on EventBus. Public wrappers such as getLeaderboards or saveGame start a low-priority thread
 * that runs performRequest, uploadMultipart or performRequestWithMessage. Those methods pick the
 * base URL, add the common parameters and an MD5 sig through buildRequest or the multipart path,
 * and execute on a fresh client from createHttpClient. GET answers are read from or stored in
 * ApiCache, and failed requests are recorded in pendingRequests under their request code.
 * retryPending, resumeRequest and requeueUnauthorized later replay or report the 401 failures and
 * move them into failedRequests.
 */
package com.wiyun.game;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.wiyun.game.digest.Md5;
import com.wiyun.game.entity.GzipEntityWrapper;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.event.ResponseLogger;
import com.wiyun.game.model.Session;
import com.wiyun.game.model.User;
import com.wiyun.game.multipart.BinaryFormPart;
import com.wiyun.game.multipart.ByteArraySource;
import com.wiyun.game.multipart.FormDataEntity;
import com.wiyun.game.multipart.FormPart;
import com.wiyun.game.multipart.TextFormPart;
import com.wiyun.game.net.HttpsSocketFactory;
import com.wiyun.game.util.ApiCache;
import com.wiyun.game.util.NetworkProxyMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * All members are static, so the pending and failed maps are shared by every worker thread that
 * the wrappers start.
 */
class HttpApi {
    /**
     * Status that the catch blocks give an event when the socket fails, times out or the host
     * cannot be resolved; it is set locally and is not received from the server.
     */
    final static int ERROR_CONNECTION_ERROR = 501;
    /**
     * Status that the catch blocks give an event when any other exception is thrown while
     * building, sending or reading a request, so to listeners a local failure and a real server
     * 500 look alike.
     */
    final static int ERROR_SERVER_ERROR = 500;

    /**
     * Requests whose event ended failed, keyed by request code; a second failure under the same
     * code, for example two score queries that share code 10, replaces the first entry. Writers
     * synchronize on the map itself.
     */
    private static Map<Integer, PendingRequest> pendingRequests = new HashMap<Integer, PendingRequest>();
    /**
     * Scratch copy filled under the pendingRequests lock, so that retryPending and
     * requeueUnauthorized can walk the entries without holding that lock.
     */
    private static Map<Integer, PendingRequest> pendingSnapshot = new HashMap<Integer, PendingRequest>();

    /**
     * Requests that were resumed or reported as unauthorized, keyed by event type, which equals
     * the request code; guarded by its own monitor.
     */
    private static Map<Integer, PendingRequest> failedRequests = new HashMap<Integer, PendingRequest>();

    /**
     * Added to every client from createHttpClient; it pairs with the Accept-Encoding header from
     * addCommonHeaders, so readEntityToString receives decompressed bytes.
     */
    private static HttpResponseInterceptor gzipInterceptor = new HttpResponseInterceptor() {
        @Override
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }
            // Only a gzip coding is unwrapped; an entity with no Content-Encoding, or with some
            // other coding, passes on as received.
            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null) {
                HeaderElement[] codecs = contentEncoding.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        // Returns at the first gzip element, so the entity is wrapped only once.
                        response.setEntity(new GzipEntityWrapper(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };

    /**
     * Port placed between the API host and the path prefix in getHttpBaseUrl.
     */
    static String getHttpPort() {
        if ("gamesdk.example".equals("gamesdk.example")) {
            return "80";
        } else {
            return "8000";
        }
    }

    /**
     * Port placed between the API host and the path prefix in getHttpsBaseUrl; with the first
     * branch the HTTPS base uses port 443.
     */
    static String getHttpsPort() {
        if ("gamesdk.example".equals("gamesdk.example")) {
            return "443";
        } else {
            return "8000";
        }
    }

    /**
     * Appended right after the port and before each request path; the first branch adds nothing,
     * so request paths follow the port directly.
     */
    static String getApiPathPrefix() {
        if ("gamesdk.example".equals("gamesdk.example")) {
            return "";
        } else {
            return "/wiapi";
        }
    }

    static String getApiBasePath() {
        if ("gamesdk.example".equals("gamesdk.example")) {
            return "/m/";
        } else {
            return "/wigame/";
        }
    }

    /**
     * The host of the web pages (ChargeBuy); the system property wiyun.gamesdk.host points it
     * elsewhere.
     */
    static String getGameHost() {
        if (System.getProperty("wiyun.gamesdk.host") != null) {
            return System.getProperty("wiyun.gamesdk.host");
        }
        if ("gamesdk.example".equals("gamesdk.example")) {
            // WiGame.sandboxMode is read on every call, so changing it affects the host returned
            // to every later caller.
            if (WiGame.sandboxMode) {
                return "game.sandbox.gamesdk.example";
            } else {
                return "game.gamesdk.example";
            }
        } else {
            return "gamesdk.example";
        }
    }

    /**
     * API host used by both base URLs; like getGameHost it follows WiGame.sandboxMode at each
     * call, but it has no host property of its own, because the URL property read in the base-URL
     * builders replaces the whole base instead.
     */
    static String getApiHost() {
        if ("gamesdk.example".equals("gamesdk.example")) {
            if (WiGame.sandboxMode) {
                return "api.sandbox.gamesdk.example";
            } else {
                return "api.gamesdk.example";
            }
        } else {
            return "gamesdk.example";
        }
    }

    /**
     * The system property wiyun.gamesdk.url (e.g. "http://127.0.0.1:8080") replaces both base URLs.
     */
    static String getHttpsBaseUrl() {
        if (System.getProperty("wiyun.gamesdk.url") != null) {
            return System.getProperty("wiyun.gamesdk.url");
        }
        if ("gamesdk.example".equals("gamesdk.example")) {
            // Composed as the https scheme, the host from getApiHost, a colon, the port from
            // getHttpsPort and then the prefix; buildUrl later appends the request path to this.
            return "https://" + getApiHost() + ":" + getHttpsPort() + getApiPathPrefix();
        } else {
            return getHttpBaseUrl();
        }
    }

    static String getHttpBaseUrl() {
        // When the property is set it is used exactly as given, so it serves as the HTTP base and,
        // through getHttpsBaseUrl, as the HTTPS base too, and it must contain any path prefix.
        // Otherwise the base is the http scheme, the API host and port 80.
        return System.getProperty("wiyun.gamesdk.url", "http://" + getApiHost() + ":" + getHttpPort() + getApiPathPrefix());
    }

    /**
     * Each request method builds its own client here and shuts its connection manager down in a
     * finally block, so nothing, cookies included, is carried from one call to the next.
     */
    static DefaultHttpClient createHttpClient() {
        // The result of NetworkProxyMonitor.isConnected() is read once per client and decides both
        // the timeouts and whether a proxy may be applied below.
        final boolean usingWifi = NetworkProxyMonitor.isConnected();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // If the HTTPS socket factory cannot be built, the https scheme stays unregistered; an
            // HTTPS request then fails inside execute and is reported through the generic
            // exception branch as status 500.
            schemeRegistry.register(new Scheme("https", new HttpsSocketFactory(), 443));
        } catch (Exception e) {
            // Ignore
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // Expect: 100-continue is turned off, so POST bodies are sent together with the headers
        // instead of waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

        // 非WIFI网络下使用更长的超时时间
        HttpConnectionParams.setConnectionTimeout(params, usingWifi ? 30 * 1000 : 90 * 1000);
        // Both the connect timeout and the read timeout are 30 000 ms when isConnected() is true
        // and 90 000 ms otherwise.
        HttpConnectionParams.setSoTimeout(params, usingWifi ? 30 * 1000 : 90 * 1000);

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(connectionManager, params);

        client.addResponseInterceptor(gzipInterceptor);

        // A proxy is set only when isConnected() is false, NetworkProxyMonitor reports a proxy and
        // that proxy yields a non-null host.
        if (!usingWifi && NetworkProxyMonitor.hasProxy()) {
            HttpHost proxy = NetworkProxyMonitor.getProxyHost();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        return client;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; an IOException is rethrown as
     * SocketException, so the callers report it as a connection failure with status 501.
     */
    static String readEntityToString(HttpEntity he) throws SocketException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];

            InputStream is = he.getContent();
            int n = 0;
            // The first pass writes zero bytes because n starts at 0; after that each chunk that
            // was read is written before the next read, and -1 ends the loop.
            while (n != -1) {
                baos.write(buffer, 0, n);
                n = is.read(buffer);
            }
            return Utils.toUtf8String(baos.toByteArray());
        } catch (IOException e) {
            // A body cut off while reading is a connection failure, not an empty answer.
            throw new SocketException(e.getMessage());
        } catch (Exception e) {
            // Any failure that is not I/O, such as a null entity making getContent throw, yields
            // an empty body instead of an exception.
            return "";
        }
    }

    /**
     * 构建QUERY_STRING的第一个参数
     */
    private static void appendQueryParam(StringBuilder sb, String name, String value) throws UnsupportedEncodingException {
        // A null or empty value adds nothing. Otherwise '?' separates the new pair from what sb
        // already holds, which in buildGetUrl is the base URL and path.
        if (value == null || value.length() <= 0)
            return;
        if (sb.length() > 0)
            sb.append('?');
        sb.append(name).append("=");
        sb.append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * 构建QUERY_STRING的后续参数
     */
    private static void appendFormParam(StringBuilder sb, String name, String value) throws UnsupportedEncodingException {
        // Same as appendQueryParam but joined with '&'. Both methods URL-encode only the value and
        // not the name, so for example a space in a value becomes '+'.
        if (value == null || value.length() <= 0)
            return;
        if (sb.length() > 0)
            sb.append('&');
        sb.append(name).append("=");
        sb.append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Computes the sig for GET and DELETE query parameters and adds it to the map. The hashed
     * string is the method, the path, each key=value in key order with no separator, and then
     * WiGame.getSecretKey(). For example, GET /ping with app_key=k and user_id=u hashes
     * "GET/pingapp_key=kuser_id=u" followed by the secret key. The MD5 digest is written as 32
     * lowercase hex characters.
     */
    private static void signParams(Map<String, String> params, String method, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(path);
        List<String> keys = new ArrayList<String>(params.keySet());
        // Keys are ordered by String.compareTo, which is case-sensitive; signPartParams and
        // signNameValuePairs order names ignoring case.
        Collections.sort(keys);
        for (String key : keys) {
            String value = params.get(key);
            sb.append(key).append('=').append(value);
        }
        sb.append(WiGame.getSecretKey());
        byte[] checksum = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
        sb.setLength(0);
        for (int i = 0; i < checksum.length; i++) {
            // The mask stops negative bytes from printing as sign-extended values, so each byte
            // gives exactly two hex digits.
            sb.append(String.format("%02x", checksum[i] & 0xff));
        }
        // sig is added after hashing, so it never covers itself; a caller pair named sig is
        // overwritten here.
        params.put("sig", sb.toString());
    }

    /**
     * Multipart counterpart of signParams. Only TextFormPart entries enter the hash, so binary
     * parts such as a score blob or an image are not covered by sig.
     */
    private static void signPartParams(List<FormPart> params, String method, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(path);
        List<TextFormPart> valueParams = new ArrayList<TextFormPart>();
        for (FormPart part : params) {
            if (part instanceof TextFormPart) {
                valueParams.add((TextFormPart) part);
            }
        }

        // Only the separate copy is sorted, so the form parts keep their original order and only
        // the hashed string follows name order.
        Collections.sort(valueParams, new Comparator<TextFormPart>() {
            @Override
            public int compare(TextFormPart object1, TextFormPart object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });
        for (TextFormPart part : valueParams) {
            sb.append(part.getName()).append('=').append(part.getValue());
        }
        sb.append(WiGame.getSecretKey());
        byte[] checksum = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
        sb.setLength(0);
        for (int i = 0; i < checksum.length; i++) {
            sb.append(String.format("%02x", checksum[i] & 0xff));
        }
        // The sig part goes last in the form, after the binary parts and the text parts.
        params.add(new TextFormPart("sig", sb.toString()));
    }

    /**
     * Used for POST and PUT bodies; it builds the same hash as signParams, except that names are
     * ordered ignoring case.
     */
    private static void signNameValuePairs(List<NameValuePair> params, String method, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(path);
        // This sorts the caller's list in place, so the encoded form body goes out in name order
        // with sig appended at the end.
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });
        for (NameValuePair p : params) {
            sb.append(p.getName()).append('=').append(p.getValue());
        }
        sb.append(WiGame.getSecretKey());
        byte[] checksum = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
        sb.setLength(0);
        for (int i = 0; i < checksum.length; i++) {
            sb.append(String.format("%02x", checksum[i] & 0xff));
        }
        params.add(new BasicNameValuePair("sig", sb.toString()));
    }

    /**
     * Drops a stored failure without retrying it or posting anything.
     */
    static void removePending(int requestCode) {
        synchronized (pendingRequests) {
            pendingRequests.remove(requestCode);
        }
    }

    /**
     * True once resumeRequest or requeueUnauthorized has moved the request with this code here,
     * until removeFailed is called.
     */
    static boolean containsFailed(int requestCode) {
        synchronized (failedRequests) {
            return failedRequests.containsKey(requestCode);
        }
    }

    static void removeFailed(int requestCode) {
        synchronized (failedRequests) {
            failedRequests.remove(requestCode);
        }
    }

    /**
     * Replays each stored request whose recorded status is 401; requests that failed with 500 or
     * 501 stay in pendingRequests.
     */
    static void retryPending() {
        synchronized (pendingRequests) {
            // The snapshot is filled under the lock, but the loop below runs after the lock is
            // released, so entries added in the meantime wait for the next call.
            pendingSnapshot.clear();
            pendingSnapshot.putAll(pendingRequests);
        }
        for (Map.Entry<Integer, PendingRequest> entry : pendingSnapshot.entrySet()) {
            PendingRequest r = entry.getValue();
            if (r.statusCode == 401) {
                // The event type equals the key the request was stored under, so resumeRequest
                // finds and removes this same entry.
                HttpApi.resumeRequest(r.response.type);
            }
        }
    }

    /**
     * Gives up on each stored 401 request instead of replaying it: the request is removed, flagged
     * unauthorized, moved to failedRequests, and its original event is posted again on EventBus.
     */
    static void requeueUnauthorized() {
        synchronized (pendingRequests) {
            pendingSnapshot.clear();
            pendingSnapshot.putAll(pendingRequests);
        }
        for (Map.Entry<Integer, PendingRequest> entry : pendingSnapshot.entrySet()) {
            final PendingRequest r = entry.getValue();
            if (r.statusCode == 401) {
                pendingRequests.remove(entry.getKey());

                // Listeners receive the same GameEvent instance as the first time, now with
                // unauthorized set.
                r.response.unauthorized = true;

                synchronized (failedRequests) {
                    failedRequests.put(r.response.type, r);
                }
                EventBus.getInstance().post(r.response);
            }
        }
    }

    /**
     * Takes the stored request for this code off pendingRequests, records it in failedRequests and
     * reruns it on a new minimum-priority thread; nothing happens when no request is stored under
     * the code.
     */
    static void resumeRequest(final int requestCode) {
        synchronized (pendingRequests) {
            final PendingRequest request = pendingRequests.remove(requestCode);
            if (request != null) {

                synchronized (failedRequests) {
                    failedRequests.put(request.response.type, request);
                }

                Thread th = new Thread() {
                    @Override
                    public void run() {
                        // A null partNames marks a request recorded by performRequest or
                        // performRequestWithMessage; an upload keeps its parts and goes back
                        // through uploadMultipart with the same signed flag.
                        if (request.partNames == null) {
                            // request.retryable keeps its default of true, and performRequest
                            // passes it to buildRequest as the https flag, so a replayed plain
                            // request goes to the HTTPS base URL with the original pairs. If the
                            // replay fails again, it is stored under the same code once more.
                            HttpApi.performRequest(request.path, request.method, request.retryable,
                                    request.response.type, request.response.params);
                        } else {
                            HttpApi.uploadMultipart(request.signed, request.path,
                                    request.response.type, request.partNames, request.partData,
                                    request.response.params);
                        }
                    }
                };
                th.setPriority(Thread.MIN_PRIORITY);
                th.setName("WiGame HTTP thread");
                th.start();
            }
        }
    }

    /**
     * Holds what is needed to replay a failed request; the three request methods fill it in when
     * their event ends failed.
     */
    static final class PendingRequest {
        /**
         * Set only for uploads, and handed back to uploadMultipart on replay.
         */
        boolean signed;

        String path;
        /**
         * Left null for uploads, because uploads are always POST.
         */
        String method;
        /**
         * Never assigned in this class, so every replay sees true.
         */
        boolean retryable = true;
        /**
         * Status of the failed attempt; 401 is what makes retryPending and requeueUnauthorized act
         * on the request.
         */
        int statusCode;
        /**
         * The event posted for the failed attempt; its type is the request code and its params are
         * the original key/value pairs.
         */
        GameEvent response;

        /**
         * Non-null only for uploads and parallel to partData; resumeRequest uses it to choose the
         * upload path.
         */
        String[] partNames;
        byte[][] partData;
    }

    /**
     * 为请求加上通用的请求头
     */
    static void addCommonHeaders(HttpUriRequest request) {
        // Accept-Language is sent only when the default locale has a language; the request
        // builders also send that language as a signed parameter.
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            request.setHeader("Accept-Language", lang);
        }
        // Headers are set, not added, so calling this method twice on one request still leaves a
        // single value for each name.
        request.setHeader("Accept-Encoding", "gzip,deflate");

        request.setHeader("WiYun-SDK-Version", "3.2");
        request.setHeader("WiYun-Api-Version", "3.0");
        request.setHeader("WiYun-Platform", "android");
        request.setHeader("WiYun-Brand", WiGame.getDeviceBrand());
        // The two DPI headers below follow getDensityDpi(): a density of 320 sends WiYun-HiDpi 2
        // and WiYun-Dpi 320, while 160 sends 1 and 160.
        request.setHeader("WiYun-Model", WiGame.getDeviceModel());
        // 高分辨率
        request.setHeader("WiYun-HiDpi", WiGame.getDensityDpi() >= 240 ? "2" : "1");
        // 手机屏幕DPI
        request.setHeader("WiYun-Dpi", String.valueOf(WiGame.getDensityDpi()));
        // The channel header is always sent, while the channel parameter is added only when
        // WiGame.isChannelSet() is true.
        request.setHeader("WiYun-Channel", WiGame.getChannel());
    }

    /**
     * 构建HTTP请求的URL，注意不加'/'
     */
    private static String buildUrl(String path, boolean https) {
        // The path is appended as given, so it must start with '/'; the path "/score" lands
        // directly after the port because the prefix is empty.
        StringBuilder sb;
        if (https) {
            sb = new StringBuilder(getHttpsBaseUrl());
        } else {
            sb = new StringBuilder(getHttpBaseUrl());
        }
        sb.append(path);
        return sb.toString();
    }

    /**
     * Uploads are built with this, so multipart requests always use the HTTP base URL.
     */
    private static String buildHttpUrl(String path) {
        return buildUrl(path, false);
    }

    /**
     * Returns the request URL. For GET and DELETE the signed parameters are appended as a query
     * string; for any other method the bare URL is returned, because buildRequest puts the
     * parameters in the body.
     */
    static String buildGetUrl(boolean https, String path, String method,
                              String... keyValuePairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(buildUrl(path, https));
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        if ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
            Map<String, String> params = new HashMap<String, String>();
            int m = keyValuePairs.length;
            // Pairs are read two at a time, the name at an even index and the value at the
            // following odd index. A pair with a null or empty value is dropped, so an optional
            // argument can be passed as null; when a name repeats, the last value wins.
            for (int i = 0; i < m; i += 2) {
                if (!TextUtils.isEmpty(keyValuePairs[i + 1])) {
                    params.put(keyValuePairs[i], keyValuePairs[i + 1]);
                }
            }
            // The common parameters are put after the caller's pairs, so they replace any caller
            // pairs that use the same names.
            params.put("app_key", WiGame.getAppKey());
            params.put("device_id", WiGame.getDeviceId());
            if (WiGame.isChannelSet()) {
                params.put("channel", WiGame.getChannel());
            }
            if (!TextUtils.isEmpty(country)) {
                params.put("country", country);
            }
            if (!TextUtils.isEmpty(language)) {
                params.put("language", language);
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                params.put("session_key", WiGame.getSessionKey());
            }
            // Signing happens after all parameters are in the map and before the query is written,
            // so sig becomes part of the query.
            signParams(params, method, path);

            boolean firstOne = true;
            // The query order follows HashMap iteration, not the sorted order used for signing.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (firstOne) {
                    appendQueryParam(sb, entry.getKey(), entry.getValue());
                    firstOne = false;
                } else {
                    appendFormParam(sb, entry.getKey(), entry.getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds the request for one call. GET and DELETE carry their signed parameters in the URL
     * from buildGetUrl, while POST and PUT carry them in a signed UTF-8 form body; common headers
     * are added last. Methods are matched ignoring case, and only these four are handled.
     */
    static HttpUriRequest buildRequest(int requestCode, String path, String method, boolean https,
                                       String... keyValuePairs) throws UnsupportedEncodingException {
        HttpUriRequest request = null;
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();

        // For POST and PUT this is the bare URL, since buildGetUrl adds the query only for GET and
        // DELETE.
        String url = buildGetUrl(https, path, method, keyValuePairs);

        // Nothing to add here for GET or DELETE, because their parameters are already in url.
        if ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            int m = keyValuePairs.length;
            for (int i = 0; i < m; i += 2) {
                if (!TextUtils.isEmpty(keyValuePairs[i + 1])) {
                    params.add(new BasicNameValuePair(keyValuePairs[i], keyValuePairs[i + 1]));
                }
            }
            params.add(new BasicNameValuePair("app_key", WiGame.getAppKey()));
            params.add(new BasicNameValuePair("device_id", WiGame.getDeviceId()));
            if (WiGame.isChannelSet()) {
                params.add(new BasicNameValuePair("channel", WiGame.getChannel()));
            }
            if (!TextUtils.isEmpty(country)) {
                params.add(new BasicNameValuePair("country", country));
            }
            if (!TextUtils.isEmpty(language)) {
                params.add(new BasicNameValuePair("language", language));
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                params.add(new BasicNameValuePair("session_key", WiGame.getSessionKey()));
            }
            // 登录请求附带设备信息
            if (requestCode == 6) {
                // Code 6 is the login sent by loginDevice; these device fields go only into its
                // body and are covered by the signature.
                params.add(new BasicNameValuePair("o", WiGame.isEmulator() ? "Android Emulator" : "Android"));
                params.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("b", Build.BRAND));
                params.add(new BasicNameValuePair("m", Build.MODEL));
                params.add(new BasicNameValuePair("c", WiGame.getMccMnc()));
                params.add(new BasicNameValuePair("cv", "3.2"));
            }
            // Sorts params in place and appends sig, so the body below is written in name order.
            signNameValuePairs(params, method, path);

            if ("POST".equalsIgnoreCase(method)) {
                HttpPost req = new HttpPost(url);
                req.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                request = req;
            } else if ("PUT".equalsIgnoreCase(method)) {
                HttpPut req = new HttpPut(url);
                req.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                request = req;
            }
        }
        // GET and DELETE requests are created here, after the body branch, from the already signed
        // URL.
        if ("GET".equalsIgnoreCase(method)) {
            HttpGet req = new HttpGet(url);
            request = req;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            HttpDelete req = new HttpDelete(url);
            request = req;
        }

        addCommonHeaders(request);

        return request;
    }

    /**
     * Sends one request synchronously on the caller's client with request code -1, so no login
     * fields are added. Any exception, including a failure to build the request, returns null; the
     * caller must check for null and owns both the response and the client.
     */
    static HttpResponse executeRequest(DefaultHttpClient client, String path, String method,
                                       boolean https, String... keyValuePairs) {
        HttpResponse response = null;
        try {
            HttpUriRequest request = buildRequest(-1, path, method, https, keyValuePairs);
            response = client.execute(request);
        } catch (Exception e) {
            // pass
        }
        return response;
    }

    /**
     * GET请求优先使用缓存，失败的请求会被记录以便重试
     */
    static void performRequest(String path, String method, boolean retryable, int requestCode,
                               String... keyValuePairs) {
        // client stays null on a cache hit, so the finally block shuts down only a client that was
        // actually created.
        DefaultHttpClient client = null;
        String entity = null;

        GameEvent result;
        try {
            if ("GET".equalsIgnoreCase(method)) {
                // A GET answered from ApiCache skips the network entirely. Any other method first
                // clears the whole cache, so a GET made after a write fetches fresh data.
                entity = ApiCache.get(path, keyValuePairs);
            } else {
                ApiCache.clear();
            }

            // An empty cached body counts as a miss.
            boolean cached = !TextUtils.isEmpty(entity);
            if (!cached) {
                client = createHttpClient();
            }

            // The retryable argument fills buildRequest's https parameter. true, as sendRequest
            // passes, targets the HTTPS base URL; false, as getBoundUsers, bindByUsername,
            // loginDevice and reportUbe pass, targets the HTTP one. A cache hit stands for status
            // 200 with no response object.
            HttpResponse httpResponse = cached ? null : client.execute(buildRequest(requestCode, path, method, retryable, keyValuePairs));
            int statusCode = cached ? HttpStatus.SC_OK : httpResponse.getStatusLine().getStatusCode();
            if (!cached) {
                entity = readEntityToString(httpResponse.getEntity());
            }

            // A fresh body is cached only when the status is below 300, the method is GET,
            // Cache-Control is not exactly no-cache (compared ignoring case), and the request code
            // is not one of those listed below.
            if (!cached && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                boolean isCacheable = true;
                if (isCacheable) {
                    isCacheable = "GET".equalsIgnoreCase(method);
                }
                if (isCacheable) {
                    Header cacheControl = httpResponse.getFirstHeader("Cache-Control");
                    if (cacheControl != null && "no-cache".equalsIgnoreCase(cacheControl.getValue())) {
                        isCacheable = false;
                    }
                }
                if (isCacheable) {
                    switch (requestCode) {
                        // Codes 8, 91, 93 and 94 belong to getAppConfig, pay, restoreTransactions
                        // and checkUnfinishedTransactions, so their answers are always fetched
                        // anew.
                        case 8:
                        case 91:
                        case 93:
                        case 94:
                            isCacheable = false;
                            break;
                        default:
                            break;
                    }
                }
                if (isCacheable) {
                    ApiCache.put(entity, path, keyValuePairs);
                }
            }

            result = new GameEvent();
            result.statusCode = statusCode;
            result.type = requestCode;
            result.params = keyValuePairs;
            // isPost is true only for POST; PUT and DELETE give false.
            result.isPost = "POST".equalsIgnoreCase(method);

            // Only code 98, the SNS auth request from getSnsAuthUrl, copies a cookie, and only
            // from a network reply, never from a cached one.
            if (requestCode == 98 && httpResponse != null) {
                Header[] headers = httpResponse.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        // Only the first Set-Cookie header is copied into the WebView
                        // CookieManager with a domain attribute appended; for example, a header
                        // value "a=b" is stored as "a=b;domain=" followed by the SDK's domain.
                        if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setCookie("http://gamesdk.example", String.format("%s;domain=%s", header.getValue(), "gamesdk.example"));
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // Socket failures become status 501 with the connection-problem label as the body;
            // this includes an IOException that readEntityToString rethrows while reading the
            // body.
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is not a SocketException, so read timeouts need their own
            // branch; the result is the same 501.
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (UnknownHostException e) {
            // Also 501, for an API host name that cannot be resolved, for example when there is no
            // network.
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (Exception e) {
            // Any other exception, including other I/O errors, becomes 500; entity holds whatever
            // body had been read, or null, and is only logged.
            Log.w("GameSdk", "failed opearation body: " + entity);
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_SERVER_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } finally {
            // Shutting down the manager closes the connection even when the body was not fully
            // consumed.
            if (client != null)
                client.getConnectionManager().shutdown();
        }

        // ResponseLogger.handle receives the body, or the label text, together with the event
        // before the call_id, failure and session steps below, so those steps see the event as it
        // leaves it.
        ResponseLogger.handle(entity, result);

        // The call_id that a wrapper added to the pairs, such as the timestamp in getLeaderboards,
        // becomes requestId, so the posted event carries the number that wrapper returned; a
        // missing or non-numeric value leaves requestId unset.
        String callId = result.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                result.requestId = Long.parseLong(callId);
            } catch (NumberFormatException e) {
            }
        }

        // A failed event is stored for retryPending or requeueUnauthorized under its request code,
        // replacing any earlier failure with that code.
        if (result.failed) {
            PendingRequest r = new PendingRequest();
            r.path = path;
            r.method = method;
            r.statusCode = result.statusCode;
            r.response = result;

            synchronized (pendingRequests) {
                pendingRequests.put(requestCode, r);
            }
        }

        // Session state is updated before the event is posted, so its listeners already see the
        // new session key and user.
        updateSession(result);

        // Posted from the worker thread that ran the request.
        EventBus.getInstance().post(result);
    }

    /**
     * The login (6) and user info (19) of this client keep WiGame's session and current user, as
     * ApiClient's login (7) and user info (15) do through WiGame's handler on EventDispatcher. A
     * login also fetches the user info, which the SNS login screen waits for.
     */
    private static void updateSession(GameEvent result) {
        // Code 6 always clears the logging-in flag, whether the login failed or not, which lets
        // loginDevice send the next login.
        if (result.type == 6) {
            WiGame.setLoggingIn(false);
            if (!result.failed) {
                // The success branch depends on result.data holding a Session for this code.
                Session session = (Session) result.data;
                User me = WiGame.getCurrentUser();
                WiGame.setSessionKey(session.getSessionKey());
                WiGame.saveUserId(session.getUserId());
                WiGame.saveUserName(session.getUsername());
                me.setId(session.getUserId());
                me.setName(session.getUsername());
                me.setAvatarUrl(session.getAvatarUrl());
                me.setPoint(session.getPoint());
                // Starts a second background request with code 19, whose answer is handled by the
                // branch below.
                getUserInfo(session.getUserId());
            }
        } else if (result.type == 19 && !result.failed) {
            User user = (User) result.data;
            User me = WiGame.getCurrentUser();
            // Only an answer about the current user updates WiGame's user; info about any other
            // user leaves it unchanged.
            if (user.getId().equals(me.getId())) {
                me.setPoint(user.getPoint());
                me.setCoins(user.getCoins());
                me.setHasUsablePassword(user.hasUsablePassword());
            }
        }
    }

    /**
     * 以multipart方式POST上传二进制数据. The parts of this program's multipart entity report no
     * upload progress, so signed (a save's upload, tagged for progress in the other version) is
     * only kept for the retry.
     */
    static void uploadMultipart(boolean signed, String path, int requestCode, String[] partNames,
                                byte[][] partData, String... keyValuePairs) {
        // The client is created before the try, so it exists on every path and is always shut down
        // in finally.
        DefaultHttpClient client = createHttpClient();
        String entity = null;

        GameEvent result;
        try {
            // 删除缓存
            ApiCache.clear();

            // sb holds only the URL; all parameters travel in the multipart body, not in the
            // query.
            StringBuilder sb = new StringBuilder(buildHttpUrl(path));
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();
            List<FormPart> entityPairs = new ArrayList<FormPart>();
            int m = keyValuePairs.length;
            // partNames and partData are parallel arrays. A part with an empty name or a null
            // array is skipped, so a score without a blob sends only text fields; a partData
            // shorter than partNames throws and ends as status 500.
            if (partData != null && partNames != null) {
                int n = partNames.length;
                for (int i = 0; i < n; i++) {
                    if (!TextUtils.isEmpty(partNames[i]) && partData[i] != null) {
                        BinaryFormPart part = new BinaryFormPart(partNames[i], new ByteArraySource("blob", partData[i]));
                        entityPairs.add(part);
                    }
                }
            }
            // Text pairs follow the binary parts and use the same empty-value rule as the other
            // request builders.
            for (int i = 0; i < m; i += 2) {
                if (!TextUtils.isEmpty(keyValuePairs[i + 1])) {
                    entityPairs.add(new TextFormPart(keyValuePairs[i], keyValuePairs[i + 1]));
                }
            }
            entityPairs.add(new TextFormPart("app_key", WiGame.getAppKey()));
            entityPairs.add(new TextFormPart("device_id", WiGame.getDeviceId()));
            if (WiGame.isChannelSet()) {
                entityPairs.add(new TextFormPart("channel", WiGame.getChannel()));
            }
            if (!TextUtils.isEmpty(country)) {
                entityPairs.add(new TextFormPart("country", country));
            }
            if (!TextUtils.isEmpty(language)) {
                entityPairs.add(new TextFormPart("language", language));
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                entityPairs.add(new TextFormPart("session_key", WiGame.getSessionKey()));
            }
            // The signature uses method "POST" and only the text parts; the sig part is added last
            // to entityPairs.
            signPartParams(entityPairs, "POST", path);

            HttpPost post = new HttpPost(sb.toString());
            // All parts, binary ones first, go into one FormDataEntity in list order.
            post.setEntity(new FormDataEntity(entityPairs.toArray(new FormPart[entityPairs.size()])));
            addCommonHeaders(post);

            HttpResponse httpResponse = client.execute(post);
            // Unlike performRequest, nothing is cached here and updateSession is not called for
            // uploads.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            entity = readEntityToString(httpResponse.getEntity());
            result = new GameEvent();
            result.statusCode = statusCode;
            result.type = requestCode;
            result.params = keyValuePairs;
            result.isPost = true;
        } catch (SocketException e) {
            // Failure handling mirrors performRequest: socket errors, timeouts and unknown hosts
            // give 501 with the connection label, anything else gives 500, and isPost is true in
            // every case.
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = true;
        } catch (SocketTimeoutException e) {
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = true;
        } catch (UnknownHostException e) {
            entity = ResourceUtil.getString("wy_label_connection_problem");
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = true;
        } catch (Exception e) {
            Log.w("GameSdk", "failed opearation body: " + entity);
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_SERVER_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = true;
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }

        ResponseLogger.handle(entity, result);

        String callId = result.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                result.requestId = Long.parseLong(callId);
            } catch (NumberFormatException e) {
            }
        }

        // The stored entry keeps the caller's arrays themselves, so a replay sends whatever those
        // arrays hold at that time; method stays null.
        if (result.failed) {
            PendingRequest r = new PendingRequest();
            r.signed = signed;
            r.path = path;
            r.statusCode = result.statusCode;
            r.response = result;
            r.partNames = partNames;
            r.partData = partData;

            synchronized (pendingRequests) {
                pendingRequests.put(requestCode, r);
            }
        }

        EventBus.getInstance().post(result);
    }

    /**
     * 请求完成后会将服务器返回的响应内容（出错时为其消息）设置到结果中
     */
    static void performRequestWithMessage(String path, String method, int requestCode,
                                          String requestMessage,
                                          boolean retryable,
                                          String... keyValuePairs) {
        DefaultHttpClient client = null;
        String entity = null;

        GameEvent result;
        try {
            if ("GET".equalsIgnoreCase(method)) {
                entity = ApiCache.get(path, keyValuePairs);
            } else {
                ApiCache.clear();
            }

            boolean cached = !TextUtils.isEmpty(entity);
            if (!cached) {
                client = createHttpClient();
            }

            // Request code -1 keeps login fields out of the body even though the event's type is
            // requestCode; retryable again selects HTTPS.
            HttpResponse httpResponse = cached ? null : client.execute(buildRequest(-1, path, method, retryable, keyValuePairs));
            int statusCode = cached ? HttpStatus.SC_OK : httpResponse.getStatusLine().getStatusCode();
            if (!cached) {
                entity = readEntityToString(httpResponse.getEntity());
            }

            // Caches each 2xx GET answer whose Cache-Control header is absent or not exactly
            // no-cache; unlike performRequest, no request code is excluded.
            if (!cached && statusCode < HttpStatus.SC_MULTIPLE_CHOICES
                    && "GET".equalsIgnoreCase(method)) {
                Header cacheControl = httpResponse.getFirstHeader("Cache-Control");
                if (cacheControl != null) {
                    if (!"no-cache".equalsIgnoreCase(cacheControl.getValue())) {
                        ApiCache.put(entity, path, keyValuePairs);
                    }
                } else {
                    ApiCache.put(entity, path, keyValuePairs);
                }
            }

            result = new GameEvent();
            result.statusCode = statusCode;
            result.type = requestCode;
            // the server answers an error with its message as the body, as ResponseLogger reads it
            result.data = entity;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);

            // Each network reply here, whatever the request code, has its first Set-Cookie copied
            // into the WebView cookie manager in the same way as code 98 in performRequest.
            if (httpResponse != null) {
                Header[] headers = httpResponse.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setCookie("http://gamesdk.example", String.format("%s;domain=%s", header.getValue(), "gamesdk.example"));
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On connection failures the label text becomes data; this method never hands the body
            // to ResponseLogger, so data is what listeners read.
            result = new GameEvent();
            result.data = ResourceUtil.getString("wy_label_connection_problem");
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (SocketTimeoutException e) {
            result = new GameEvent();
            result.data = ResourceUtil.getString("wy_label_connection_problem");
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (UnknownHostException e) {
            result = new GameEvent();
            result.data = ResourceUtil.getString("wy_label_connection_problem");
            result.type = requestCode;
            result.statusCode = ERROR_CONNECTION_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } catch (Exception e) {
            // data stays null here, and the failure step below fills it.
            Log.w("GameSdk", "failed opearation body: " + entity);
            result = new GameEvent();
            result.type = requestCode;
            result.statusCode = ERROR_SERVER_ERROR;
            result.failed = true;
            result.params = keyValuePairs;
            result.isPost = "POST".equalsIgnoreCase(method);
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        // the page's callback id goes with every answer, a failed one too
        result.tag = requestMessage;

        String callId = result.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                result.requestId = Long.parseLong(callId);
            } catch (NumberFormatException e) {
            }
        }

        // A failure is stored as in performRequest, and resumeRequest later reruns it through
        // performRequest with the stored pairs.
        if (result.failed) {
            PendingRequest r = new PendingRequest();
            r.path = path;
            r.method = method;
            r.statusCode = result.statusCode;
            r.response = result;

            synchronized (pendingRequests) {
                pendingRequests.put(requestCode, r);
            }

            // Only the exception paths mark the event failed here, so an error status that the
            // server sends with a body reaches listeners unchanged; the label fills the null data
            // of the generic branch, while a 501 keeps the connection label.
            if (result.data == null || result.statusCode == ERROR_SERVER_ERROR) {
                result.data = ResourceUtil.getString("wy_toast_server_error");
            }
        }

        EventBus.getInstance().post(result);
    }

    /**
     * Runs performRequestWithMessage on a new minimum-priority thread with the fixed request code
     * 96 and returns at once, so all such requests share one pendingRequests slot.
     */
    static void requestInBackground(String path, String method, String requestMessage,
                                    boolean retryable, final String... keyValuePairs) {
        Thread th = new Thread() {
            @Override
            public void run() {
                HttpApi.performRequestWithMessage(path, method, 96, requestMessage, retryable, keyValuePairs);
            }
        };
        th.setPriority(Thread.MIN_PRIORITY);
        th.setName("WiGame HTTP thread");
        th.start();
    }

    /**
     * Runs performRequest on a new minimum-priority thread and returns at once; the answer arrives
     * only as a GameEvent on EventBus.
     */
    static void requestInBackground(final int requestCode, final int successEventType, final String successEventName,
                                    final String apiPath,
                                    final String method,
                                    final boolean retryable,
                                    final String... keyValuePairs) {
        Thread th = new Thread() {
            @Override
            public void run() {
                HttpApi.performRequest(apiPath, method, retryable, requestCode, keyValuePairs);
            }
        };
        th.setPriority(Thread.MIN_PRIORITY);
        th.setName("WiGame HTTP thread");
        th.start();
    }

    /**
     * Shorthand that always passes true, which performRequest turns into an HTTPS request.
     */
    static void sendRequest(final int requestCode, final int successEventType,
                            final String successEventName,
                            final String apiPath,
                            final String method, final String... keyValuePairs) {
        requestInBackground(requestCode, successEventType, successEventName, apiPath, method,
                true, keyValuePairs);
    }

    /**
     * 上传单个二进制数据部分
     */
    static void sendMultipart(final int requestCode, final int successEventType,
                              final String successEventName,
                              final String apiPath,
                              final String partName, final byte[] partData,
                              final String... keyValuePairs) {
        // Wraps the single part in one-element arrays and starts an unsigned upload; a null
        // partData is dropped by uploadMultipart, so only the text fields are sent.
        requestInBackground(false, requestCode, successEventType, successEventName, apiPath, new String[]{partName},
                new byte[][]{partData}, keyValuePairs);
    }

    /**
     * 在后台线程中上传多个二进制数据部分
     */
    static void requestInBackground(final boolean signed, final int requestCode,
                                    final int successEventType,
                                    final String successEventName,
                                    final String apiPath,
                                    final String[] partNames, final byte[][] partData,
                                    final String... keyValuePairs) {
        // Starts uploadMultipart on a new minimum-priority thread and returns at once, passing
        // signed through unchanged.
        Thread th = new Thread() {
            @Override
            public void run() {
                HttpApi.uploadMultipart(signed, apiPath, requestCode, partNames, partData, keyValuePairs);
            }
        };
        th.setPriority(Thread.MIN_PRIORITY);
        th.setName("WiGame HTTP thread");
        th.start();
    }

    static long getBoundUsers() {
        // The current time in milliseconds serves as the call id, so two calls made in the same
        // millisecond get the same id.
        long callId = System.currentTimeMillis();
        // Passes false, so this GET goes to the HTTP base URL, while checkBoundUsers reaches the
        // same path over HTTPS with code 4.
        requestInBackground(3, 200, "EV_GET_BOUND_USERS_new", "/device/bind", "GET", false,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long checkBoundUsers() {
        long callId = System.currentTimeMillis();
        sendRequest(4, 200, "EV_CHECK_BOUND_USERS", "/device/bind", "GET",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void bindByUsername(String username, String password, boolean createIfNotExist) {
        // Passes false, so this POST goes to the HTTP base URL; the createIfNotExist flag is sent
        // as the guest pair.
        requestInBackground(1, 200, "EV_BIND_BY_USERNAME", "/device/bind", "POST", false,
                "username", username,
                "gender", password,
                "guest", String.valueOf(createIfNotExist),
                "unique_id", WiGame.getDeviceId());
    }

    static void unbindAccount(String userId) {
        sendRequest(2, 200, "EV_UNBIND_ACCOUNT",
                "/device/bind", "DELETE",
                "user_id", userId);
    }

    static void bindByEmailMobilePassword(String email, String mobile, String password) {
        sendRequest(5, 200, "EV_BIND_BY_EMAIL_MOBILE_PASSWORD", "/device/bind", "POST",
                "email", email,
                "mobile", mobile,
                "password", password);
    }

    static void login(String userId) {
        // Delegates with force false, which is sent as guest=false.
        loginDevice(userId, false);
    }

    static void loginDevice(String userId, boolean force) {
        // Only one login runs at a time: a call made while the flag is set is dropped rather than
        // queued, and updateSession clears the flag when the code 6 event finishes.
        if (!WiGame.isLoggingIn()) {
            WiGame.setLoggingIn(true);
            requestInBackground(6, 200, "EV_LOGIN", "/device/login", "POST", false,
                    "platform", "android",
                    "brand", WiGame.getDeviceBrand(),
                    "guest", String.valueOf(force),
                    "user_id", userId);
        }
    }

    static void sendHeartBeat() {
        // An empty current user id drops the user_id pair, so the ping then carries only the
        // common parameters.
        sendRequest(7, 200, "EV_HEART_BEAT", "/ping", "GET",
                "user_id", WiGame.getCurrentUserId());
    }

    static void getAppConfig(String appId) {
        // Code 8 is excluded from caching in performRequest, so each call reaches the server.
        sendRequest(8, 200, "EV_GET_APP_CONFIG", "/app/config", "GET",
                "offline", "true",
                "app_id", appId);
    }

    static long getLeaderboards(String appId, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(9, 200, "EV_GET_LEADERBOARDS", "/score/leaderboard", "GET",
                "app_id", appId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getGlobalScores(String appId, String leaderboardId, String timeScale, int offset, int limit) {
        long callId = System.currentTimeMillis();
        // The global, friend and nearby score queries all use code 10, so a stored failure of one
        // replaces that of another.
        sendRequest(10, 200, "EV_GET_SCORES_global", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeScale,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getFriendScores(String appId, String leaderboardId, String timeScale, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(10, 200, "EV_GET_SCORES_friend", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "time_tab", timeScale,
                "friend_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getNearbyScores(String appId, String leaderboardId, String timeScale,
                                double latitude, double longitude, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(10, 200, "EV_GET_SCORES_near", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude),
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "time_tab", timeScale,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyScore(String appId, String leaderboardId, String timeScale, double latitude, double longitude) {
        long callId = System.currentTimeMillis();
        // getMyScore, getMyFriendScore and getMySelfScore share one event name but use codes 15,
        // 14 and 13, so each keeps its own pending slot.
        sendRequest(15, 200, "EV_GET_MY_SCORE", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeScale,
                "me", "true",
                "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyFriendScore(String appId, String leaderboardId, String timeScale) {
        long callId = System.currentTimeMillis();
        sendRequest(14, 200, "EV_GET_MY_SCORE", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeScale,
                "me", "true",
                "friend_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMySelfScore(String appId, String leaderboardId, String timeScale) {
        long callId = System.currentTimeMillis();
        sendRequest(13, 200, "EV_GET_MY_SCORE", "/score", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeScale,
                "me", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long submitScore(String leaderboardId, int scoreValue,
                            byte[] scoreBlob, String scoreExtraValue,
                            double latitude, double longitude) {
        long callId = System.currentTimeMillis();
        // A coordinate of exactly 0 becomes null and is dropped; for example, latitude 0.0 sends
        // no lat pair. A null scoreBlob sends no blob part.
        sendMultipart(17, 401, "EV_SUBMIT_SCORE", "/score", "blob", scoreBlob,
                "ext_value", scoreExtraValue,
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(scoreValue),
                "lat", latitude == 0 ? null : String.valueOf(latitude),
                "lon", longitude == 0 ? null : String.valueOf(longitude),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void submitCachedScore(String leaderboardId, int scoreValue,
                                  byte[] scoreBlob, double latitude, double longitude) {
        // Same upload as submitScore but under code 18 and without ext_value or call_id, so no
        // call id is returned.
        sendMultipart(18, 200, "EV_SUBMIT_CACHED_SCORE", "/score", "blob", scoreBlob,
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(scoreValue),
                "lat", latitude == 0 ? null : String.valueOf(latitude),
                "lon", longitude == 0 ? null : String.valueOf(longitude));
    }

    static long getUserInfo(String userId) {
        long callId = System.currentTimeMillis();
        // For code 19, updateSession copies points, coins and the password state into the current
        // user when the answer is about that user.
        sendRequest(19, 200, "EV_GET_USER_INFO", "/user/info", "GET",
                "user_id", userId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getNeighbors(double latitude, double longitude, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(26, 200, "EV_GET_NEIGHBORS", "/user/range", "GET",
                "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude),
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getBestCompetitor(String leaderboardId, int scoreValue) {
        long callId = System.currentTimeMillis();
        sendRequest(27, 200, "EV_GET_BEST_COMPETITOR", "/score/range", "GET",
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(scoreValue),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getFriends(String userId, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(28, 200, "EV_GET_FRIENDS", "/friends", "GET",
                "user_id", userId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long addFriend(String targetUserId, String message) {
        long callId = System.currentTimeMillis();
        sendRequest(30, 200, "EV_ADD_FRIEND", "/friends", "POST",
                "user_id", targetUserId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getAchievements(String appId, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(43, 200, "EV_GET_ACHIEVEMENTS", "/achievement", "GET",
                "app_id", appId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void unlockAchievement(String achievementId) {
        // unlockAchievement and unlockCachedAchievement send the same POST, differing only in code
        // 46 or 47 and in the event name.
        sendRequest(46, 200, "EV_UNLOCK_ACHIEVEMENT", "/achievement", "POST",
                "achievement_id", achievementId);
    }

    static void unlockCachedAchievement(String achievementId) {
        sendRequest(47, 200, "EV_UNLOCK_CACHED_ACHIEVEMENT", "/achievement", "POST",
                "achievement_id", achievementId);
    }

    static void acceptChallenge(String accountId) {
        sendRequest(49, 200, "EV_ACCEPT_CHALLENGE", "/challenge/pending", "POST",
                "challenge_to_user_id", accountId);
    }

    static void getChallengeDefinition(String challengeId) {
        sendRequest(55, 200, "EV_GET_CHALLENGE_DEFINITION", "/challenge/define", "GET",
                "challenge_definition_id", challengeId);
    }

    static void sendChallenge(String challengeCode, String message, String toUserIds, int score, int bid, byte[] resultBlob) {
        // toUserIds is sent as one string value, in whatever form the caller joined the ids.
        sendMultipart(56, 200, "EV_SEND_CHALLENGE", "/challenge", "blob", resultBlob,
                "challenge_definition_id", challengeCode,
                "message", message,
                "to_user_ids", toUserIds,
                "score", String.valueOf(score),
                "bid_point", String.valueOf(bid));
    }

    static void submitChallengeResult(String accountId, int verdict, int score, byte[] resultBlob) {
        sendMultipart(58, 200, "EV_SUBMIT_CHALLENGE_RESULT", "/challenge/result", "blob", resultBlob,
                "challenge_to_user_id", accountId,
                "score", String.valueOf(score),
                "result", String.valueOf(verdict));
    }

    static void submitCachedChallengeResult(String accountId, int verdict, int score, byte[] resultBlob) {
        sendMultipart(59, 200, "EV_SUBMIT_CACHED_CHALLENGE_RESULT", "/challenge/result", "blob", resultBlob,
                "challenge_to_user_id", accountId,
                "score", String.valueOf(score),
                "result", String.valueOf(verdict));
    }

    static void updateUserSettings(boolean shareLocation, boolean shareStatus) {
        sendRequest(20, 200, "EV_UPDATE_USER_SETTINGS", "/user/info", "POST",
                "share_location", String.valueOf(shareLocation),
                "share_status", String.valueOf(shareStatus));
    }

    static void updateMyLocation(double latitude, double longitude) {
        sendRequest(21, 200, "EV_UPDATE_MY_LOCATION", "/user/info", "POST",
                "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude));
    }

    static void updateMyPortrait(byte[] imageData) {
        // Uploads the image as the avatar part with no text pairs besides the common ones;
        // setPortraitName uses the same code 23 with a text field instead.
        sendMultipart(23, 200, "EV_UPDATE_MY_PORTRAIT", "/user/info", "avatar", imageData);
    }

    static void setPortraitName(String portraitName) {
        sendRequest(23, 200, "EV_UPDATE_MY_PORTRAIT", "/user/info", "POST",
                "portrait", portraitName);
    }

    static void enableAccountRetrieval(String email, String mobile,
                                       String defaultPassword, String password) {
        sendRequest(25, 200, "EV_ENABLE_ACCOUNT_RETRIEVAL", "/user/info", "POST",
                "email", email,
                "mobile", mobile,
                "old_password", defaultPassword,
                "new_password", password);
    }

    static void replyTopic(String appId, String topicId, String content, byte[] imageData) {
        sendMultipart(65, 200, "EV_REPLY_TOPIC", "/replys", "pic", imageData,
                "app_id", appId,
                "topic_id", topicId,
                "content", content);
    }

    static void postTopic(String appId, String title, String messageTitle, byte[] imageData) {
        sendMultipart(63, 200, "EV_POST_TOPIC", "/topics", "pic", imageData,
                "app_id", appId,
                "title", title,
                "content", messageTitle);
    }

    static void postActivity(String content, byte[] imageData) {
        sendMultipart(60, 200, "EV_POST_ACTIVITY", "/feeds", "pic", imageData,
                "content", content);
    }

    static long getStoreItems(String appId, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(90, 200, "EV_GET_STORE_ITEMS", "/shop", "GET",
                "app_id", appId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void saveGame(String tag, String identifier, byte[] data) {
        // The tag argument is sent as app_id and identifier as tag, in an upload with signed set
        // to true.
        requestInBackground(true, 81, 200, "EV_SAVE_GAME", "/savecard",
                new String[]{"blob"}, new byte[][]{data},
                "app_id", tag,
                "tag", identifier
        );
    }

    /**
     * Saves a game with its description and screenshot (image may be null); event 81.
     */
    static void saveGame(String appId, String name, String description, byte[] data, byte[] image) {
        // A null image is skipped by uploadMultipart, which leaves only the blob part.
        requestInBackground(true, 81, 200, "EV_SAVE_GAME", "/savecard",
                new String[]{"blob", "image"}, new byte[][]{data, image},
                "app_id", appId,
                "tag", name,
                "desc", description
        );
    }

    static void deleteGame(String tag) {
        // A DELETE puts tag and the common parameters into the signed query string.
        sendRequest(80, 200, "EV_DELETE_GAME", "/savecard", "DELETE", "tag", tag);
    }

    /**
     * Lists the saved games of the current user; event 79.
     */
    static long loadSlots(String appId, int offset, int limit) {
        long callId = System.currentTimeMillis();
        sendRequest(79, 200, "EV_GET_SAVED_GAMES", "/savecard", "GET",
                "app_id", appId,
                "start", String.valueOf(offset),
                "count", String.valueOf(limit),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getItemInfo(String appId, String itemId) {
        long callId = System.currentTimeMillis();
        sendRequest(89, 200, "EV_GET_ITEM_INFO", "/shop", "GET",
                "app_id", appId,
                "item_alias", itemId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long pay(String tag) {
        long callId = System.currentTimeMillis();
        // Code 91 is on performRequest's no-cache list, and as a POST this call also clears
        // ApiCache.
        sendRequest(91, 200, "EV_PAY", "/shop/buy", "POST",
                "order", tag,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long finishTransaction(String transactionId) {
        long callId = System.currentTimeMillis();
        sendRequest(92, 200, "EV_FINISH_TRANSACTION", "/shop/finish", "POST",
                "transaction_id", transactionId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long restoreTransactions() {
        long callId = System.currentTimeMillis();
        // Codes 93 and 94 use the same path and are both kept out of the cache.
        sendRequest(93, 200, "EV_RESTORE_TRANSACTIONS", "/shop/restore", "GET",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long checkUnfinishedTransactions() {
        long callId = System.currentTimeMillis();
        sendRequest(94, 200, "EV_CHECK_UNFINISHED_TRANSACTIONS", "/shop/restore", "GET",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long verifyTransaction(byte[] receipt) {
        long callId = System.currentTimeMillis();
        // The receipt bytes are decoded as UTF-8 and sent as transaction_id in the GET query.
        sendRequest(95, 200, "EV_VERIFY_TRANSACTION", "/shop/check", "GET",
                "transaction_id", Utils.toUtf8String(receipt),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Appends call_id and the path itself to the caller's pairs; for example, path "/x" with pairs
     * ["a","1"] sends ["a","1","call_id",id,"path","/x"], and a null pair array is treated as
     * empty. The request then runs through performRequestWithMessage with code 96.
     */
    static long requestWithPath(String path, String method, String requestMessage,
                                boolean retryable, final String... keyValuePairs) {
        long callId = System.currentTimeMillis();
        String[] newStrings;
        int i = 0;
        if (keyValuePairs == null) {
            newStrings = new String[4];
        } else {
            newStrings = new String[keyValuePairs.length + 4];
            for (String keyValuePair : keyValuePairs) {
                newStrings[i++] = keyValuePair;
            }
        }
        newStrings[i++] = "call_id";
        newStrings[i++] = String.valueOf(callId);
        newStrings[i++] = "path";
        newStrings[i] = path;
        requestInBackground(path, method, requestMessage, retryable, newStrings);
        return callId;
    }

    static long getSnsChannels() {
        long callId = System.currentTimeMillis();
        sendRequest(97, 200, "EV_GET_SNS_CHANNELS",
                "/sns/list", "GET",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getSnsAuthUrl(String channelCode, boolean forceQrCode) {
        long callId = System.currentTimeMillis();
        // forceQrCode is sent as the login pair, and code 98 makes performRequest copy the reply's
        // first cookie into the WebView cookie manager.
        sendRequest(98, 200, "EV_GET_SNS_AUTH_URL",
                "/sns/auth", "GET",
                "type", channelCode,
                "login", Boolean.toString(forceQrCode),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Flattens the pairs into one JSON-like object string sent as key_value_pair, so
     * ["lvl","3","hp","10"] gives {"lvl":"3","hp":"10"}. Names and values are copied verbatim, and
     * an odd-length array throws on the caller's thread before any request starts.
     */
    static long reportCheckpoint(String[] keyValuePairs) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            sb.append('\"').append(keyValuePairs[i]).append("\":\"").append(keyValuePairs[i + 1]).append("\",");
        }
        // Removes the trailing comma; with no pairs sb is just "{", and the result becomes "{}".
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length() - 1);
        sb.append('}');
        long callId = System.currentTimeMillis();
        sendRequest(99, 200, "EV_CHECKPOINT", "/venture/check_point", "POST",
                "key_value_pair", sb.toString(),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void getLabel() {
        // No caller pairs are given, so only the common parameters and sig are sent.
        sendRequest(100, 200, "EV_GET_LABEL", "/label", "GET");
    }

    static void reportUbe(String eventName) {
        // Passes false, so this POST goes to the HTTP base URL; time is the client clock in
        // milliseconds.
        requestInBackground(101, 200, "EV_UBE", "/ube", "POST", false,
                "event", eventName,
                "time", String.valueOf(System.currentTimeMillis()));
    }
}
