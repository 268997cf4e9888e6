/*
 * Builds signed HTTP calls to a game server and turns each outcome into a Response that is posted
 * through EventDispatcher. The many small entry points each choose a numeric handlerId, a path, an
 * HTTP method and name/value pairs, and runAsync or runAsyncUpload then runs executeRequest or
 * executeUpload on a new thread. Those two methods add app_key, country and session_key, append an
 * MD5 hex sig over method, path, the sorted pairs and the app secret, send the request on a client
 * built for that call, and hand the body to ResponseParser. A failed call is kept in a static map
 * keyed by handlerId, so retryOperation, resendUnauthorized and requeueUnauthorized can send it
 * again or dispatch it again later. The pending and retrying maps each have their own lock, and
 * code that holds both takes pending first.
 */
package com.wiyun.game;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.game.digest.Md5;
import com.wiyun.game.entity.GzipEntityWrapper;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.ResponseParser;
import com.wiyun.game.multipart.BinaryFormPart;
import com.wiyun.game.multipart.ByteArraySource;
import com.wiyun.game.multipart.FormDataEntity;
import com.wiyun.game.multipart.FormPart;
import com.wiyun.game.multipart.TextFormPart;
import com.wiyun.game.net.HttpsSocketFactory;
import com.wiyun.game.net.Response;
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
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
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
import org.apache.http.protocol.HttpContext;

/**
 * All members are static, so every caller in the process shares the same operation maps and the
 * same interceptor instance.
 */
class ApiClient {
    /** Base URL of the game server; the system property wiyun.api.url points it elsewhere. */
    static String apiUrl() {
        // The property is read again on each request, so changing it affects the next call. Each
        // path is appended straight after this value, and every path used here begins with '/'.
        return System.getProperty("wiyun.api.url", "https://api.cloudplay.example");
    }

    /**
     * State kept for a failed request so it can be sent again. blobName and blobData are set only
     * for uploads, and method only for plain requests.
     */
    static final class PendingOperation {
        /**
         * Path relative to apiUrl(), stored so a retry can rebuild the full URL.
         */
        String path;
        /**
         * Null for uploads, so a retry cannot tell the method from this field and relies on
         * blobName instead.
         */
        String method;
        /**
         * Copied after ResponseParser.parseResponse has run, so it holds whatever code the
         * response carried at that point. The catch blocks set 501 for connection problems and 500
         * for other exceptions, and the unauthorized passes look for 401.
         */
        int statusCode;
        /**
         * The same Response object that was posted. Its type and params are what a retry reuses.
         */
        Response response;
        String blobName;
        /**
         * Holds the caller's array reference and may be null when the upload had no image.
         */
        byte[] blobData;
    }

    /**
     * All three maps are keyed by handlerId, so each operation type holds at most one entry at a
     * time. snapshotOperations is only a working copy used by the resend and requeue passes.
     */
    private static Map<Integer, PendingOperation> pendingOperations = new HashMap<Integer, PendingOperation>();
    /**
     * Cleared and refilled at the start of each unauthorized pass, so it reflects
     * pendingOperations as of that pass.
     */
    private static Map<Integer, PendingOperation> snapshotOperations = new HashMap<Integer, PendingOperation>();
    /**
     * Keyed by response type, which equals the handlerId. Entries arrive from retryOperation and
     * requeueUnauthorized, and in this code they leave only through removeRetryingOperation and
     * clearRetryingOperations.
     */
    private static Map<Integer, PendingOperation> retryingOperations = new HashMap<Integer, PendingOperation>();

    // Wraps gzip-encoded response entities so they are decompressed transparently.
    private static HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor() {
        // Only the first "gzip" token is acted on. An entity without Content-Encoding is left as
        // it is.
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            // A response without a body, such as many 204 or HEAD replies, has a null entity and
            // needs no wrapping.
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }
            final Header h = entity.getContentEncoding();
            if (h != null) {
                // A header such as "gzip, deflate" splits into two elements, so the loop looks at
                // each one, and the name test ignores case.
                final HeaderElement[] codecs = h.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        // Replacing the entity means a later getContent returns the decompressed
                        // stream. Returning at once keeps the entity from being wrapped twice.
                        response.setEntity(new GzipEntityWrapper(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };

    /**
     * Builds a fresh client for each request. On Wi-Fi both the connect and read timeouts are 10
     * s, and otherwise 30 s. A proxy is only applied when not on Wi-Fi.
     */
    private static DefaultHttpClient createHttpClient() {
        // The value is read once, so the timeout and proxy choices below both follow the same
        // reading.
        final boolean isNetworkOpen = NetworkProxyMonitor.isConnected();
        // The registry maps a scheme name to its socket factory and default port, so URLs without
        // a port use 80 for http and 443 for https.
        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // If the https scheme cannot be registered, the failure is swallowed, and requests to
            // the https base URL then end on the generic 500 path.
            supportedSchemes.register(new Scheme("https", new HttpsSocketFactory(), 443));
        } catch (Exception e) {
        }

        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // With expect-continue off, a POST or PUT body is sent at once rather than after waiting
        // for a 100 Continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, isNetworkOpen ? 10000 : 30000);
        // The socket timeout bounds each wait for data, not the whole exchange, so a slow but
        // steady download can run longer than 10 or 30 s.
        HttpConnectionParams.setSoTimeout(params, isNetworkOpen ? 10000 : 30000);

        // The pool belongs to this one client, and each request builds its own client, so in
        // practice the pool serves a single request.
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
        final DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        // Responses with a gzip Content-Encoding are unwrapped before readEntity sees them.
        client.addResponseInterceptor(gzipResponseInterceptor);

        if (!isNetworkOpen) {
            if (NetworkProxyMonitor.hasProxy()) {
                // A proxy is applied only when hasProxy is true and getProxyHost returns a
                // non-null host. Otherwise the client connects directly.
                final HttpHost proxy = NetworkProxyMonitor.getProxyHost();
                if (proxy != null) {
                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                }
            }
        }

        return client;
    }

    /**
     * Reads the whole entity as UTF-8. An I/O failure while reading yields null, and any other
     * failure yields "". The first pass through the loop writes 0 bytes, because len starts at 0.
     */
    private static String readEntity(HttpEntity entity) {
        // The output stream grows as needed, so there is no size limit on the body beyond memory.
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];
            int len = 0;
            final InputStream stream = entity.getContent();
            // Worked example for a 3000-byte body: pass one writes 0 and reads 2048, pass two
            // writes 2048 and reads 952, pass three writes 952 and reads -1, and the loop exits
            // without writing the -1.
            while (len != -1) {
                bytes.write(buffer, 0, len);
                len = stream.read(buffer);
            }

            return Utils.toUtf8String(bytes.toByteArray());
        } catch (IOException e) {
            // The callers turn null into a SocketException, so a read failure is reported like any
            // other connection problem, with code 501.
            return null;
        } catch (Exception e) {
            // A null entity makes getContent throw NullPointerException and lands here. The empty
            // string passes the callers' null check and goes on to the parser with the real status
            // code.
            return "";
        }
    }

    /**
     * Writes '?' before the pair whenever the builder is non-empty. Null or empty values are
     * skipped entirely.
     */
    private static void appendQueryParam(StringBuilder param, String name, String value) throws UnsupportedEncodingException {
        if (value != null && value.length() > 0) {
            if (param.length() > 0) {
                param.append('?');
            }

            // Only the value is URL-encoded. The name is appended as given, so names must already
            // be safe in a URL.
            param.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * Same as appendQueryParam, but uses '&' as the separator for every pair after the first.
     */
    private static void appendFormParam(StringBuilder param, String name, String value) throws UnsupportedEncodingException {
        if (value != null && value.length() > 0) {
            if (param.length() > 0) {
                param.append('&');
            }

            // Worked example: after "?a=1", adding ("b", "2") gives "?a=1&b=2".
            param.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    // The signature is a hex digest of method, path, the sorted parameters and the app secret.
    private static void signParams(Map<String, String> params, String method, String path) {
        // Worked example: method "GET", path "/scores" and pairs {count=10, app_key=K} hash the
        // text "GET/scores" + "app_key=K" + "count=10" + secret, with no separator between pairs.
        final StringBuilder digest = new StringBuilder();
        digest.append(method).append(path);
        // The natural String order is case-sensitive, so every uppercase name sorts before any
        // lowercase name.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (String k : keys) {
            // Values go into the digest raw, before any URL encoding, so the hashed text differs
            // from the query string that is sent.
            digest.append(k).append('=').append(params.get(k));
        }
        digest.append(WiGame.getSecretKey());

        // The digest bytes become a hex string twice as long, since every byte gives two
        // characters.
        final byte[] sig = Md5.digest(Utils.toUtf8Bytes(digest.toString()));
        digest.setLength(0);
        // Masking with 0xff gives 0..255, so every byte turns into exactly two lowercase hex
        // digits. For example 0x0a becomes "0a" and 0xff becomes "ff".
        for (int i = 0; i < sig.length; i++) {
            digest.append(String.format("%02x", sig[i] & 0xff));
        }

        // sig is added after hashing, so it never covers itself. A caller pair named sig would be
        // hashed first and then overwritten here.
        params.put("sig", digest.toString());
    }

    /**
     * Only text parts are signed, and the binary image is left out. Names are sorted ignoring
     * case, unlike signParams, which sorts case-sensitively. The sig part is appended last, after
     * the digest is taken.
     */
    private static void signMultipartParts(List<FormPart> parts, String method, String path) {
        final StringBuilder digest = new StringBuilder();
        digest.append(method).append(path);
        // Only text parts are collected into a separate list, so sorting it leaves the order of
        // the parts in the body unchanged.
        List<TextFormPart> keys = new ArrayList<TextFormPart>();
        TextFormPart t;
        for (FormPart part : parts) {
            if (part instanceof TextFormPart) {
                t = (TextFormPart) part;
                keys.add(t);
            }
        }

        // Collections.sort is stable, so two parts whose names differ only in case keep their
        // original relative order.
        Collections.sort(keys, new Comparator<TextFormPart>() {
            public int compare(TextFormPart p1, TextFormPart p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });

        // Each value comes from getValue as stored in the part, so the hash covers the same text
        // that the form part carries.
        for (TextFormPart k : keys) {
            digest.append(k.getName()).append('=').append(k.getValue());
        }
        digest.append(WiGame.getSecretKey());

        final byte[] sig = Md5.digest(Utils.toUtf8Bytes(digest.toString()));
        digest.setLength(0);
        for (int i = 0; i < sig.length; i++) {
            digest.append(String.format("%02x", sig[i] & 0xff));
        }

        // Adding to the caller's list puts the sig part into the body that executeUpload builds
        // right after this call.
        parts.add(new TextFormPart("sig", digest.toString()));
    }

    /**
     * This sorts the caller's list in place, so the form body is sent in the same case-insensitive
     * name order that was hashed.
     */
    private static void signNameValuePairs(List<NameValuePair> params, String method, String path) {
        final StringBuilder digest = new StringBuilder();
        digest.append(method).append(path);
        Collections.sort(params, new Comparator<NameValuePair>() {
            public int compare(NameValuePair p1, NameValuePair p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
        // The stable sort keeps duplicate names in the order the caller added them, so the body
        // and the hash list them the same way.
        for (NameValuePair k : params) {
            digest.append(k.getName()).append('=').append(k.getValue());
        }
        digest.append(WiGame.getSecretKey());

        final byte[] sig = Md5.digest(Utils.toUtf8Bytes(digest.toString()));
        digest.setLength(0);
        for (int i = 0; i < sig.length; i++) {
            digest.append(String.format("%02x", sig[i] & 0xff));
        }

        // Appended after the sort, so sig is the last field of the form body.
        params.add(new BasicNameValuePair("sig", digest.toString()));
    }

    /**
     * The caller supplies the handlerId of the entry to drop.
     */
    static void removePendingOperation(int type) {
        // Removing a key that is absent does nothing, so it is harmless to call this for a type
        // with no stored failure.
        synchronized (pendingOperations) {
            pendingOperations.remove(type);
        }
    }

    static void clearPendingOperations() {
        synchronized (pendingOperations) {
            // After this, the unauthorized passes and retryOperation find nothing to act on until
            // a new failure is stored.
            pendingOperations.clear();
        }
    }

    /**
     * True while an operation of this type has been moved here for a retry and not yet removed.
     */
    static boolean isRetrying(int type) {
        synchronized (retryingOperations) {
            // The lock pairs with the writers in retryOperation and requeueUnauthorized, so a
            // caller sees either the state before the move or the state after it.
            return retryingOperations.containsKey(type);
        }
    }

    static void removeRetryingOperation(int type) {
        synchronized (retryingOperations) {
            // Dropping the entry makes isRetrying false again for this type. A failed retry may
            // still leave a new entry in pendingOperations.
            retryingOperations.remove(type);
        }
    }

    static void clearRetryingOperations() {
        synchronized (retryingOperations) {
            // Clears every retry mark at once and leaves pendingOperations untouched.
            retryingOperations.clear();
        }
    }

    /**
     * Retries every stored operation that failed with HTTP 401. The map is copied under the lock
     * and the copy is walked outside it, because retryOperation takes the same lock and removes
     * from pendingOperations while the loop is running.
     */
    static void resendUnauthorized() {
        synchronized (pendingOperations) {
            // Clearing first drops entries left from an earlier pass, so the copy holds only what
            // is pending now.
            snapshotOperations.clear();
            snapshotOperations.putAll(pendingOperations);
        }

        for (Map.Entry<Integer, PendingOperation> p : snapshotOperations.entrySet()) {
            PendingOperation op = p.getValue();
            // Entries with any other code, such as 500 or 501, stay in pendingOperations for a
            // later pass.
            if (op.statusCode == 401) {
                // The response type equals the handlerId that keyed the entry, so this removes
                // exactly the entry that was read.
                retryOperation(op.response.type);
            }
        }
    }

    /**
     * Moves 401 failures into retryingOperations and dispatches their stored response again as
     * active, without sending any request. The two locks are taken one after the other while
     * moving an entry, never nested, so this keeps the pending-then-retrying lock order.
     */
    static void requeueUnauthorized() {
        synchronized (pendingOperations) {
            // The same snapshot map is reused here, so this pass also starts from a fresh copy.
            snapshotOperations.clear();
            snapshotOperations.putAll(pendingOperations);
        }

        for (Map.Entry<Integer, PendingOperation> p : snapshotOperations.entrySet()) {
            PendingOperation op = p.getValue();
            if (op.statusCode == 401) {
                synchronized (pendingOperations) {
                    // The entry is removed by the key it was read under, which is its handlerId.
                    pendingOperations.remove(p.getKey());
                }
                // The object already posted once is marked active and posted again. No new
                // Response is created.
                op.response.active = true;
                synchronized (retryingOperations) {
                    // Keying by response type matches the handlerId key of pendingOperations,
                    // because executeRequest sets type to handlerId.
                    retryingOperations.put(op.response.type, op);
                }
                // Posting happens after the move, so a listener that checks isRetrying for this
                // type already sees true.
                EventDispatcher.getInstance().post(op.response);
            }
        }
    }

    /**
     * Re-sends a failed operation on a new thread. The entry is removed from pendingOperations
     * while that lock is held, so two callers can never start the same retry twice. The lock order
     * here is pendingOperations first, then retryingOperations; any new code that holds both must
     * keep that order.
     */
    static void retryOperation(int operationId) {
        synchronized (pendingOperations) {
            // remove returns null for an unknown id or for an entry already taken, so a second
            // call for the same id does nothing.
            final PendingOperation op = pendingOperations.remove(operationId);
            if (op != null) {
                synchronized (retryingOperations) {
                    // Marking the retry while still holding the pending lock means no caller can
                    // see the entry in neither map.
                    retryingOperations.put(op.response.type, op);
                }

                final Thread t = new Thread() {
                    @Override
                    public void run() {
                        // A non-empty blobName is the only mark of an upload. executeUpload always
                        // stores its field name here, even when the image was null, so a failed
                        // upload is always retried as an upload.
                        if (TextUtils.isEmpty(op.blobName)) {
                            // The retry rebuilds and re-signs the request from the stored path,
                            // method and params. Session key, country and language are read again
                            // at this point, so a retry made after a new login goes out with the
                            // new session key.
                            executeRequest(op.path, op.method, op.response.type, op.response.params);
                        } else {
                            // blobData may be null, and executeUpload then sends only the text
                            // parts.
                            executeUpload(op.path, op.response.type, op.blobName, op.blobData, op.response.params);
                        }
                    }
                };
                // Same priority and thread name that runAsync uses, so retries look like first
                // sends.
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("WiGame HTTP thread");
                t.start();
            }
        }
    }

    /**
     * Runs on the calling thread and blocks until the response is read or fails. GET and DELETE
     * put the signed pairs in the query string, while POST and PUT send them as a UTF-8 form body.
     */
    public static void executeRequest(String path, String method, int handlerId, String... params) {
        // Created before the try block so the finally block can shut down its connection manager
        // on every path.
        final DefaultHttpClient client = createHttpClient();
        // Stays null until a body is read or a catch fills in a message, and the general catch
        // logs whatever it holds at that point.
        String body = null;
        Response resp = null;

        try {
            final StringBuilder url = new StringBuilder(apiUrl());
            url.append(path);

            HttpUriRequest req = null;
            // Country and language come from the default Locale at call time, for example "US" and
            // "en". An empty country is left out.
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();

            // Any method other than GET or DELETE takes the form branch, including an unknown one.
            if ("GET".equals(method) || "DELETE".equals(method)) {
                final Map<String, String> plain = new HashMap<String, String>();
                final int len = params.length;
                // params holds name/value pairs, so its length must be even. With an odd length,
                // params[i + 1] runs past the end, and the exception falls through to the generic
                // 500 path. A pair with a null or empty value is dropped, so it is neither sent
                // nor signed.
                for (int i = 0; i < len; i += 2) {
                    if (!TextUtils.isEmpty(params[i + 1])) {
                        plain.put(params[i], params[i + 1]);
                    }
                }

                // Put after the caller's pairs, so a caller pair named app_key, country or
                // session_key is overwritten by the map.
                plain.put("app_key", WiGame.getAppKey());
                if (!TextUtils.isEmpty(country)) {
                    plain.put("country", country);
                }

                // A signed-out state with no session key simply omits session_key from both the
                // query and the signature.
                if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                    plain.put("session_key", WiGame.getSessionKey());
                }

                // Signing adds sig to the same map, so the loop below writes it into the URL with
                // the other pairs.
                signParams(plain, method, path);

                // HashMap iteration order is arbitrary, so the query pairs can come out in any
                // order. The server-side check does not depend on that order, because the
                // signature was computed over sorted keys.
                final Set<Map.Entry<String, String>> entrySet = plain.entrySet();
                // Only the first pair goes through appendQueryParam, so only one '?' is written.
                boolean first = true;
                for (Map.Entry<String, String> pair : entrySet) {
                    if (first) {
                        // The URL builder already contains the base address, so appendQueryParam
                        // always adds '?' before the first pair it writes.
                        appendQueryParam(url, pair.getKey(), pair.getValue());
                        first = false;
                    } else {
                        appendFormParam(url, pair.getKey(), pair.getValue());
                    }
                }

                if ("GET".equals(method)) {
                    // HttpGet and HttpDelete take the full URL with its query string and carry no
                    // body.
                    req = new HttpGet(url.toString());
                } else if ("DELETE".equals(method)) {
                    req = new HttpDelete(url.toString());
                }
            } else {
                // A list rather than a map, so duplicate names are all kept and sent, unlike the
                // GET branch.
                final List<NameValuePair> plain = new ArrayList<NameValuePair>();
                final int len = params.length;
                // The same even-length rule as the GET branch holds here, and empty values are
                // dropped the same way.
                for (int i = 0; i < len; i += 2) {
                    if (!TextUtils.isEmpty(params[i + 1])) {
                        plain.add(new BasicNameValuePair(params[i], params[i + 1]));
                    }
                }

                // Added to the list, not replaced, so a caller pair with the same name would
                // appear twice in the body.
                plain.add(new BasicNameValuePair("app_key", WiGame.getAppKey()));
                if (!TextUtils.isEmpty(country)) {
                    plain.add(new BasicNameValuePair("country", country));
                }

                if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                    plain.add(new BasicNameValuePair("session_key", WiGame.getSessionKey()));
                }

                // The login request also reports device and client details.
                if (handlerId == 7) {
                    // These device fields enter the list only for handlerId 7, the id that
                    // loginDevice passes.
                    plain.add(new BasicNameValuePair("o", WiGame.isEmulator() ? "Android Emulator" : "Android"));
                    plain.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
                    plain.add(new BasicNameValuePair("b", Build.BRAND));
                    plain.add(new BasicNameValuePair("m", Build.MODEL));
                    plain.add(new BasicNameValuePair("c", WiGame.getMccMnc()));
                    // A fixed string, so it is the same on every login request.
                    plain.add(new BasicNameValuePair("cv", "1.3.3"));
                }

                // The login-only device fields are added before signing, so they are covered by
                // sig.
                signNameValuePairs(plain, method, path);

                if ("POST".equals(method)) {
                    final HttpPost post = new HttpPost(url.toString());
                    // UrlEncodedFormEntity writes the pairs as an
                    // application/x-www-form-urlencoded body in the list's sorted order.
                    post.setEntity(new UrlEncodedFormEntity(plain, "utf-8"));
                    req = post;
                } else if ("PUT".equals(method)) {
                    final HttpPut put = new HttpPut(url.toString());
                    put.setEntity(new UrlEncodedFormEntity(plain, "utf-8"));
                    req = put;
                }
            }

            // A method other than GET, DELETE, POST or PUT leaves req null. setHeader then throws,
            // and the call ends on the 500 path.
            if (!TextUtils.isEmpty(language)) {
                // Skipped when the Locale has no language, so no empty header is sent.
                req.setHeader("Accept-Language", language);
            }
            // The interceptor added in createHttpClient unwraps gzip replies before readEntity
            // reads them.
            req.setHeader("Accept-Encoding", "gzip,deflate");
            // The response body is read fully here, before the finally block shuts down the
            // connection manager. After that shutdown the entity can no longer be read.
            final HttpResponse resp2 = client.execute(req);
            // The status code is taken as returned, so a 401 or 500 from the server is not an
            // exception here and reaches the parser.
            final int code = resp2.getStatusLine().getStatusCode();
            body = readEntity(resp2.getEntity());
            if (body == null) {
                // Throwing here sends a failed body read into the SocketException catch, so it
                // gets code 501 and the connection message.
                throw new SocketException();
            }

            // failed is not set on this path, so a Response built here counts as failed only if
            // the parser marks it.
            resp = new Response();
            resp.statusCode = code;
            resp.type = handlerId;
            resp.params = params;
        } catch (SocketException e) {
            // The body becomes a localized message, and that text is what ResponseParser receives.
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            // 501 marks a connection-level failure and keeps it apart from the 500 used for other
            // exceptions.
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is not a subclass of SocketException, so it needs its own
            // catch to get the same 501 handling.
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (UnknownHostException e) {
            // A failed DNS lookup is treated like any other connection problem.
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (Exception e) {
            // body is usually still null here, because the failure came before the entity was
            // read, and that null goes on to ResponseParser.
            Log.w("CloudPlay", "failed opearation body: " + body);
            resp = new Response();
            resp.type = handlerId;
            // 500 covers everything else, such as an odd-length params array, an unknown method or
            // an exception while building the request.
            resp.statusCode = 500;
            resp.failed = true;
            resp.params = params;
        } finally {
            // A new client is built for each call, and its connection pool is closed on every
            // path, so no connections outlive the request.
            client.getConnectionManager().shutdown();
        }

        // This call sits outside the try block, so an exception from the parser ends the method
        // before anything is stored or posted.
        ResponseParser.parseResponse(body, resp);

        // When call_id is present and numeric it becomes the response timestamp. A non-numeric
        // value is ignored, and the timestamp is left as it was.
        final String callId = resp.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                // Long.parseLong accepts an optional sign and digits only, so "12345" sets 12345,
                // while "12a" is ignored.
                resp.timestamp = Long.parseLong(callId);
            } catch (NumberFormatException e) {
            }
        }

        // A failed call is stored under its handlerId, replacing any earlier failure with the same
        // id. Only failures are stored, so a later success never removes an older entry here.
        if (resp.failed) {
            // Only path and method are copied. The params stay reachable through response.params
            // for a retry.
            final PendingOperation p = new PendingOperation();
            p.path = path;
            p.method = method;
            p.statusCode = resp.statusCode;
            p.response = resp;
            synchronized (pendingOperations) {
                // put replaces any earlier failure with the same handlerId, so only the latest one
                // is retried.
                pendingOperations.put(handlerId, p);
            }
        }

        // The response is dispatched on every path, success or failure, after the failure has been
        // recorded. That way, listeners that call retryOperation can find the stored entry.
        EventDispatcher.getInstance().post(resp);
    }

    /**
     * Always sends a multipart POST and signs it as "POST". When image is non-null it is added
     * first, as a binary part named fieldName.
     */
    public static void executeUpload(String path, int handlerId, String fieldName, byte[] image, String... params) {
        // Works like executeRequest, but the body is multipart and the catch and store steps carry
        // the image data.
        final DefaultHttpClient client = createHttpClient();
        String body = null;
        Response resp = null;

        try {
            // The path is appended to the base URL with no query string, since every field goes in
            // the multipart body.
            final StringBuilder url = new StringBuilder(apiUrl());
            url.append(path);

            HttpUriRequest req = null;
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();

            final List<FormPart> plain = new ArrayList<FormPart>();
            final int len = params.length;
            // A null image adds no binary part, and the request still goes out with its text
            // fields.
            if (image != null) {
                // The binary part is always given the file name "blob", whatever fieldName is.
                plain.add(new BinaryFormPart(fieldName, new ByteArraySource("blob", image)));
            }
            // The even-length and empty-value rules of executeRequest hold here too, and an odd
            // length ends on the 500 path.
            for (int i = 0; i < len; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    plain.add(new TextFormPart(params[i], params[i + 1]));
                }
            }

            // Added after the caller's parts, so these fields follow them in the body, before sig
            // is appended.
            plain.add(new TextFormPart("app_key", WiGame.getAppKey()));
            if (!TextUtils.isEmpty(country)) {
                plain.add(new TextFormPart("country", country));
            }

            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                plain.add(new TextFormPart("session_key", WiGame.getSessionKey()));
            }

            // The method in the hash is fixed to "POST", matching the HttpPost built next.
            signMultipartParts(plain, "POST", path);

            final HttpPost post = new HttpPost(url.toString());
            // Parts are sent in list order: the image first, then caller fields, the defaults and
            // sig last.
            post.setEntity(new FormDataEntity(plain.toArray(new FormPart[plain.size()])));
            // Unlike executeRequest, the header is set on the HttpPost before it is assigned to
            // req.
            if (!TextUtils.isEmpty(language)) {
                post.setHeader("Accept-Language", language);
            }
            req = post;

            req.setHeader("Accept-Encoding", "gzip,deflate");
            final HttpResponse resp2 = client.execute(req);
            final int code = resp2.getStatusLine().getStatusCode();
            // The body is read before the finally block shuts down the connection manager.
            body = readEntity(resp2.getEntity());
            if (body == null) {
                throw new SocketException();
            }

            resp = new Response();
            resp.statusCode = code;
            resp.type = handlerId;
            resp.params = params;
        } catch (SocketException e) {
            // The same 501 connection handling as executeRequest applies to uploads.
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (SocketTimeoutException e) {
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (UnknownHostException e) {
            body = WiGame.getString(R.string.wy_label_connection_problem);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 501;
            resp.failed = true;
            resp.params = params;
        } catch (Exception e) {
            // body is usually null here, because the failure came before the response was read.
            Log.w("CloudPlay", "failed opearation body: " + body);
            resp = new Response();
            resp.type = handlerId;
            resp.statusCode = 500;
            resp.failed = true;
            resp.params = params;
        } finally {
            client.getConnectionManager().shutdown();
        }

        // As in executeRequest, this call is outside the try, so a parser exception stops the
        // method.
        ResponseParser.parseResponse(body, resp);

        // A numeric call_id becomes the timestamp, while anything else leaves it unchanged.
        final String callId = resp.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                resp.timestamp = Long.parseLong(callId);
            } catch (NumberFormatException e) {
            }
        }

        // method is not stored for uploads. The retry takes the upload branch because blobName is
        // set.
        if (resp.failed) {
            final PendingOperation p = new PendingOperation();
            p.path = path;
            p.statusCode = resp.statusCode;
            p.response = resp;
            p.blobName = fieldName;
            // The stored array is the caller's own reference, so changing it before a retry
            // changes what the retry sends.
            p.blobData = image;
            synchronized (pendingOperations) {
                pendingOperations.put(handlerId, p);
            }
        }

        // The failure is recorded before posting, so a listener can call retryOperation on it
        // right away.
        EventDispatcher.getInstance().post(resp);
    }

    /**
     * Runs executeRequest on a new minimum-priority thread for each call and returns at once. The
     * result arrives only through the dispatched Response.
     */
    static void runAsync(final int handlerId, final int expectedCode, final String ev, final String path,
                         final String method, final String... params) {
        // The parameters are final so the anonymous thread can capture them, and each call starts
        // its own thread with no pooling.
        final Thread t = new Thread() {
            @Override
            public void run() {
                // Any exception that escapes executeRequest ends this thread, and no Response is
                // posted for it.
                executeRequest(path, method, handlerId, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Upload counterpart of runAsync, with the same threading.
     */
    static void runAsyncUpload(final int handlerId, final int expectedCode, final String ev, final String path,
                               final String fieldName, final byte[] image, final String... params) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                // Each call starts its own thread, the same way runAsync does.
                executeUpload(path, handlerId, fieldName, image, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    static void enableCloudService() {
        // handlerId 1 identifies this call in the dispatched Response, and device_id is its only
        // caller field.
        runAsync(1, 200, "EV_ENABLE_CLOUDPLAY_CLOUD",
                "/cloud/device/bind", "GET",
                "device_id", WiGame.getDeviceId());
    }

    /**
     * The call_id sent is the current time in milliseconds, and the same value is returned to the
     * caller.
     */
    static long requestBoundUsers() {
        // The value is taken once and used both as the call_id sent and as the return value.
        final long callId = System.currentTimeMillis();
        runAsync(4, 200, "EV_GET_BOUND_USERS_new",
                "/cloud/device/bind", "GET",
                "device_id", WiGame.getDeviceId(),
                "call_id", String.valueOf(callId));
        // Worked example: if the clock reads 12345, the request carries call_id=12345 and this
        // method returns 12345.
        return callId;
    }

    /**
     * This uses the same endpoint as requestBoundUsers. The different handlerId is what tells the
     * two responses apart.
     */
    static long checkBoundUsers() {
        final long callId = System.currentTimeMillis();
        // Both methods build the same request, so the server sees no difference between them, only
        // the handlerId changes.
        runAsync(5, 200, "EV_CHECK_BOUND_USERS",
                "/cloud/device/bind", "GET",
                "device_id", WiGame.getDeviceId(),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void bindByUsername(String username) {
        // POST sends the pairs as a form body, and a null or empty username is dropped from the
        // request.
        runAsync(2, 200, "EV_BIND_BY_USERNAME",
                "/cloud/device/bind", "POST",
                "device_id", WiGame.getDeviceId(),
                "username", username);
    }

    static void unbindAccount(String userId) {
        // DELETE puts device_id and user_id into the signed query string instead of a body.
        runAsync(3, 200, "EV_UNBIND_ACCOUNT",
                "/cloud/device/bind", "DELETE",
                "device_id", WiGame.getDeviceId(),
                "user_id", userId);
    }

    static void bindByEmailMobilePassword(String email, String mobile, String pass) {
        // Each of email, mobile and password is dropped when empty, so a call with only email and
        // password sends just those two.
        runAsync(6, 200, "EV_BIND_BY_EMAIL_MOBILE_PASSWORD",
                "/cloud/device/bind", "POST",
                "device_id", WiGame.getDeviceId(),
                "email", email, "mobile", mobile, "password", pass);
    }

    /**
     * The logging-in flag is set before the thread starts, so a second call made before it is
     * cleared sends nothing.
     */
    static void loginDevice(String userId) {
        // The check and the set are not done under a lock, so two threads calling at once could
        // both pass the check.
        if (!WiGame.isLoggingIn()) {
            WiGame.setLoggingIn(true);
            // Login is a POST with handlerId 7, so executeRequest adds the device and client
            // fields to it.
            runAsync(7, 400, "EV_LOGIN_failed",
                    "/cloud/device/login", "POST",
                    "device_id", WiGame.getDeviceId(),
                    "platform", "android",
                    "user_id", userId);
        }
    }

    static void sendHeartBeat() {
        // A null or empty current user id drops user_id, so the ping then carries only device_id
        // and the defaults.
        runAsync(8, 200, "EV_HEART_BEAT",
                "/cloud/ping", "GET",
                "device_id", WiGame.getDeviceId(),
                "user_id", WiGame.getCurrentUserId());
    }

    static void getAppConfig(String lang) {
        // The argument is sent under the name app_id, and it is dropped when empty.
        runAsync(9, 200, "EV_GET_APP_CONFIG",
                "/cloud/app/config", "GET",
                "app_id", lang);
    }

    static long getLeaderboards(String tab) {
        final long callId = System.currentTimeMillis();
        // The argument is sent as app_id, with a call_id taken from the clock.
        runAsync(10, 200, "EV_GET_LEADERBOARDS",
                "/scores/leader_boards", "GET",
                "app_id", tab,
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Global, friend and near score queries all share handlerId 11. They differ only in the
     * parameters sent.
     */
    static long getGlobalScores(String appId, String leaderboardId, String timeTab, int start, int count) {
        final long callId = System.currentTimeMillis();
        // start and count go through String.valueOf, so 0 becomes "0", which is non-empty and is
        // sent.
        runAsync(11, 200, "EV_GET_SCORES_global",
                "/scores", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeTab,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getFriendScores(String appId, String leaderboardId, String timeTab, int start, int count) {
        final long callId = System.currentTimeMillis();
        // The pairs come in a different order than the global query, but the signature sorts
        // names, so the order does not matter.
        runAsync(11, 200, "EV_GET_SCORES_friend",
                "/scores", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "time_tab", timeTab,
                "friend_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getNearScores(String appId, String leaderboardId, String timeTab, double lat, double lon,
                              int start, int count) {
        final long callId = System.currentTimeMillis();
        // Here a latitude or longitude of 0.0 is sent as "0.0", unlike submitScore, which drops
        // zero coordinates.
        runAsync(11, 200, "EV_GET_SCORES_near",
                "/scores", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "lat", String.valueOf(lat),
                "lon", String.valueOf(lon),
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "time_tab", timeTab,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyScore(String appId, String leaderboardId, String timeTab) {
        final long callId = System.currentTimeMillis();
        // handlerId 12 keeps this apart from the list queries on the same path, which use 11.
        runAsync(12, 200, "EV_GET_MY_SCORE",
                "/scores", "GET",
                "app_id", appId,
                "leaderboard_id", leaderboardId,
                "time_tab", timeTab,
                "me", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * A latitude or longitude of exactly 0 is sent as null, so it is dropped from the request and
     * from the signature.
     */
    static void submitScore(String leaderboardId, int score, byte[] snapshot, double lat,
                            double lon) {
        // Sent as a multipart upload, with the snapshot as the "blob" part when it is non-null.
        runAsyncUpload(13, 401, "EV_SUBMIT_SCORE",
                "/scores", "blob", snapshot,
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(score),
                "device_id", WiGame.getDeviceId(),
                "lat", lat == 0 ? null : String.valueOf(lat),
                "lon", lon == 0 ? null : String.valueOf(lon));
    }

    static void submitCachedScore(String leaderboardId, int score, byte[] snapshot, double lat,
                                  double lon) {
        // Same path and fields as submitScore, and only handlerId 14 tells the two responses
        // apart.
        runAsyncUpload(14, 200, "EV_SUBMIT_CACHED_SCORE",
                "/scores", "blob", snapshot,
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(score),
                "device_id", WiGame.getDeviceId(),
                "lat", lat == 0 ? null : String.valueOf(lat),
                "lon", lon == 0 ? null : String.valueOf(lon));
    }

    static long getUserInfo(String userId) {
        final long callId = System.currentTimeMillis();
        // A GET with user_id and call_id, both in the query string.
        runAsync(15, 200, "EV_GET_USER_INFO",
                "/cloud/user/info", "GET",
                "user_id", userId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getNeighbors(double lat, double lon, int start, int count) {
        final long callId = System.currentTimeMillis();
        // Coordinates are sent as they are, so 0.0 values are kept.
        runAsync(22, 200, "EV_GET_NEIGHBORS",
                "/cloud/range", "GET",
                "lat", String.valueOf(lat),
                "lon", String.valueOf(lon),
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getBestCompetitor(String leaderboardId, int score) {
        final long callId = System.currentTimeMillis();
        // score goes through String.valueOf, so a negative score is sent with its minus sign.
        runAsync(23, 200, "EV_GET_BEST_COMPETITOR",
                "/scores/range", "GET",
                "leaderboard_id", leaderboardId,
                "score", String.valueOf(score),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getFriends(String userId) {
        final long callId = System.currentTimeMillis();
        // A null userId drops user_id, and the request then carries only call_id and the defaults.
        runAsync(24, 200, "EV_GET_FRIENDS",
                "/cloud/user/friends", "GET",
                "user_id", userId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getPendingFriends(String userId, int start, int count) {
        final long callId = System.currentTimeMillis();
        // The same user_id drop rule applies, and start and count are always sent.
        runAsync(25, 200, "EV_GET_PENDING_FRIENDS",
                "/cloud/user/friends/pending", "GET",
                "user_id", userId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long addFriend(String userId, String message) {
        final long callId = System.currentTimeMillis();
        // A null or empty message is dropped, so the request can carry just user_id and call_id.
        runAsync(26, 200, "EV_ADD_FRIEND",
                "/cloud/user/friends", "POST",
                "user_id", userId,
                "message", message,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long removeFriend(String userId) {
        final long callId = System.currentTimeMillis();
        // DELETE on the same path as addFriend, with the pairs in the query string.
        runAsync(27, 200, "EV_REMOVE_FRIEND",
                "/cloud/user/friends", "DELETE",
                "user_id", userId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long acceptFriendInvitation(String invitationId) {
        final long callId = System.currentTimeMillis();
        // Accept and decline share this path and differ only in the action value and handlerId.
        runAsync(28, 200, "EV_ACCEPT_FRIEND_INVITATION",
                "/cloud/user/friends/pending", "POST",
                "invitation_id", invitationId,
                "action", "accept",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long acceptAllFriendInvitations() {
        final long callId = System.currentTimeMillis();
        // No invitation_id is sent, which is the only difference from the single-invitation form.
        runAsync(29, 200, "EV_ACCEPT_ALL_FRIEND_INVITATIONS",
                "/cloud/user/friends/pending", "POST",
                "action", "accept",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long declineFriendInvitation(String invitationId) {
        final long callId = System.currentTimeMillis();
        // Sends action "decline" with the invitation id on the same path as accept.
        runAsync(30, 200, "EV_DECLINE_FRIEND_INVITATION",
                "/cloud/user/friends/pending", "POST",
                "invitation_id", invitationId,
                "action", "decline",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long declineAllFriendInvitations() {
        final long callId = System.currentTimeMillis();
        // Like acceptAllFriendInvitations, but with action "decline" and handlerId 31.
        runAsync(31, 200, "EV_DECLINE_ALL_FRIEND_INVITATIONS",
                "/cloud/user/friends/pending", "POST",
                "action", "decline",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getUserApps(String userId, boolean favoriteOnly, int start, int count) {
        final long callId = System.currentTimeMillis();
        // String.valueOf(false) gives "false", a non-empty string, so favorite_only is sent either
        // way.
        runAsync(32, 200, "EV_GET_USER_APPS",
                "/cloud/user/apps", "GET",
                "user_id", userId,
                "favorite_only", String.valueOf(favoriteOnly),
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long queryMyApp(String appId) {
        final long callId = System.currentTimeMillis();
        // app_only is fixed to "true" and goes out with every query.
        runAsync(33, 200, "EV_QUERY_MY_APP",
                "/cloud/user/apps", "GET",
                "app_id", appId,
                "app_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getGameInvitations(int start, int count) {
        final long callId = System.currentTimeMillis();
        // Only paging values and call_id are caller-set here.
        runAsync(34, 200, "EV_GET_GAME_INVITATIONS",
                "/cloud/share", "GET",
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long shareApp(String sharedAppId, String message, String recipients) {
        final long callId = System.currentTimeMillis();
        // recipients is sent as a single string under user_ids, and no splitting is done here.
        runAsync(35, 200, "EV_SHARE_APP",
                "/cloud/share", "POST",
                "shared_app_id", sharedAppId,
                "message", message,
                "user_ids", recipients,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long clearInvitations(String invitationIds) {
        final long callId = System.currentTimeMillis();
        // invitationIds is sent as one string under shared_app_ids.
        runAsync(36, 200, "EV_CLEAR_INVITATIONS",
                "/cloud/share/read", "POST",
                "shared_app_ids", invitationIds,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long addAppToFavorite(String appId, String comment) {
        final long callId = System.currentTimeMillis();
        // An empty comment is dropped, so only favorite_app_id and call_id are sent.
        runAsync(37, 200, "EV_ADD_APP_TO_FAVORITE",
                "/cloud/app/fav", "POST",
                "favorite_app_id", appId,
                "comment", comment,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long removeAppFromFavorite(String appId) {
        final long callId = System.currentTimeMillis();
        // DELETE, so favorite_app_id goes in the query string.
        runAsync(38, 200, "EV_REMOVE_APP_FROM_FAVORITE",
                "/cloud/app/fav", "DELETE",
                "favorite_app_id", appId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void getAchievements(String appId, int start, int count) {
        // No call_id is sent, and the method returns nothing.
        runAsync(39, 200, "EV_GET_ACHIEVEMENTS",
                "/achievement", "GET",
                "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static long getAchievementAccomplishers(String appId, String achievementId, boolean friendOnly,
                                            int start, int count) {
        final long callId = System.currentTimeMillis();
        // The two branches differ only in friend_only. When friendOnly is false the pair is left
        // out entirely rather than sent as "false".
        if (friendOnly) {
            runAsync(40, 200, "EV_GET_ACHIEVEMENT_ACCOMPLISHERS",
                    "/achievement", "GET",
                    "app_id", appId,
                    "achievement_id", achievementId,
                    "friend_only", "true",
                    "start", String.valueOf(start),
                    "count", String.valueOf(count),
                    "call_id", String.valueOf(callId));
        } else {
            // Same handlerId and path as the friend branch, so listeners get both kinds of
            // response under id 40.
            runAsync(40, 200, "EV_GET_ACHIEVEMENT_ACCOMPLISHERS",
                    "/achievement", "GET",
                    "app_id", appId,
                    "achievement_id", achievementId,
                    "start", String.valueOf(start),
                    "count", String.valueOf(count),
                    "call_id", String.valueOf(callId));
        }
        return callId;
    }

    static void unlockAchievement(String achievementId) {
        // The body is a POST form holding achievement_id and the defaults.
        runAsync(41, 200, "EV_UNLOCK_ACHIEVEMENT",
                "/achievement", "POST",
                "achievement_id", achievementId);
    }

    static void unlockCachedAchievement(String achievementId) {
        // Identical request to unlockAchievement, and handlerId 42 is the only difference.
        runAsync(42, 200, "EV_UNLOCK_CACHED_ACHIEVEMENT",
                "/achievement", "POST",
                "achievement_id", achievementId);
    }

    static long getPendingChallenges(String appId, int start, int count) {
        final long callId = System.currentTimeMillis();
        // A GET with paging values and call_id.
        runAsync(43, 200, "EV_GET_PENDING_CHALLENGES",
                "/challenge/pending", "GET",
                "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getChallengeResults(String appId, int start, int count) {
        final long callId = System.currentTimeMillis();
        // Shares the path with the history queries, and handlerId 44 tells them apart.
        runAsync(44, 200, "EV_GET_CHALLENGE_RESULTS",
                "/challenge/result", "GET",
                "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void cancelPendingChallenge(String challengeToUserId) {
        // The argument is sent under the name challenge_id.
        runAsync(45, 200, "EV_CANCEL_PENDING_CHALLENGE",
                "/challenge/cancel", "POST",
                "challenge_id", challengeToUserId);
    }

    static void getChallengeHistory(String appId, String challengeDefinitionId, int start, int count) {
        // Without a me pair, which getMyChallengeHistory adds.
        runAsync(46, 200, "EV_GET_CHALLENGE_HISTORY",
                "/challenge/result", "GET",
                "app_id", appId,
                "challenge_definition_id", challengeDefinitionId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static void getMyChallengeHistory(String appId, String challengeDefinitionId, int start, int count) {
        // me is fixed to "true", so it is always sent.
        runAsync(47, 200, "EV_GET_MY_CHALLENGE_HISTORY",
                "/challenge/result", "GET",
                "app_id", appId,
                "me", "true",
                "challenge_definition_id", challengeDefinitionId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static long getChallengeInfo(String appId, String challengeId) {
        final long callId = System.currentTimeMillis();
        // Both ids and call_id go into the query string.
        runAsync(48, 200, "EV_GET_CHALLENGE_INFO",
                "/challenge", "GET",
                "app_id", appId,
                "challenge_id", challengeId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void getChallengeDefinition(String challengeDefinitionId) {
        // A GET with one caller field and no call_id.
        runAsync(49, 200, "EV_GET_CHALLENGE_DEFINITION",
                "/challenge/define", "GET",
                "challenge_definition_id", challengeDefinitionId);
    }

    static void sendChallenge(String challengeDefinitionId, String message, String recipients,
                              int score, int bidPoint, byte[] snapshot) {
        // A multipart POST, where score and bid_point are always non-empty and so are always
        // signed.
        runAsyncUpload(50, 200, "EV_SEND_CHALLENGE",
                "/challenge", "blob", snapshot,
                "challenge_definition_id", challengeDefinitionId,
                "message", message,
                "to_user_ids", recipients,
                "score", String.valueOf(score),
                "bid_point", String.valueOf(bidPoint));
    }

    static void submitChallengeResult(String challengeToUserId, int result, int score, byte[] snapshot) {
        // The result code is formatted with String.valueOf and sent as text.
        runAsyncUpload(52, 200, "EV_SUBMIT_CHALLENGE_RESULT",
                "/challenge/result", "blob", snapshot,
                "challenge_to_user_id", challengeToUserId,
                "score", String.valueOf(score),
                "result", String.valueOf(result));
    }

    static void submitCachedChallengeResult(String challengeToUserId, int result, int score, byte[] snapshot) {
        // Same fields as submitChallengeResult, and only handlerId 53 differs.
        runAsyncUpload(53, 200, "EV_SUBMIT_CACHED_CHALLENGE_RESULT",
                "/challenge/result", "blob", snapshot,
                "challenge_to_user_id", challengeToUserId,
                "score", String.valueOf(score),
                "result", String.valueOf(result));
    }

    static void rejectChallenge(String challengeToUserId) {
        // Sent as a plain form POST, not an upload, with result fixed to "2".
        runAsync(51, 200, "EV_REJECT_CHALLENGE",
                "/challenge/result", "POST",
                "challenge_to_user_id", challengeToUserId,
                "result", String.valueOf(2));
    }

    static void updateUserSettings(boolean shareLocation, boolean shareStatus) {
        // Both booleans become "true" or "false", so both fields are always sent.
        runAsync(16, 200, "EV_UPDATE_USER_SETTINGS",
                "/cloud/user/info", "POST",
                "share_location", String.valueOf(shareLocation),
                "share_status", String.valueOf(shareStatus));
    }

    static void updateMyLocation(double lat, double lon) {
        // Both coordinates are always sent, including 0.0.
        runAsync(17, 200, "EV_UPDATE_MY_LOCATION",
                "/cloud/user/info", "POST",
                "lat", String.valueOf(lat),
                "lon", String.valueOf(lon));
    }

    static void updateMyName(String username) {
        // An empty username is dropped, leaving only the default fields.
        runAsync(18, 200, "EV_UPDATE_MY_NAME",
                "/cloud/user/info", "POST",
                "username", username);
    }

    static void updateMyPortrait(byte[] avatar) {
        // The only caller field is the avatar image, so a null avatar sends just app_key, country,
        // session_key and sig.
        runAsyncUpload(19, 200, "EV_UPDATE_MY_PORTRAIT",
                "/cloud/user/info", "avatar", avatar);
    }

    /**
     * With no parameters, only app_key, country and session_key are sent.
     */
    static void deleteMyPortrait() {
        runAsync(20, 200, "EV_DELETE_MY_PORTRAIT",
                "/cloud/user/info", "DELETE");
    }

    static void enableAccountRetrieval(String email, String mobile, String oldPass, String newPass) {
        // Each field is dropped when empty, so the server may receive any subset of the four.
        runAsync(21, 200, "EV_ENABLE_ACCOUNT_RETRIEVAL",
                "/cloud/user/info", "POST",
                "email", email,
                "mobile", mobile,
                "old_password", oldPass,
                "new_password", newPass);
    }

    static void getTopics(String appId, int start, int count) {
        // Shares the path with getPosts, which adds topic_id.
        runAsync(54, 200, "EV_GET_TOPICS",
                "/comment/topics", "GET",
                "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static void getPosts(String appId, String topicId, int start, int count) {
        // The topic id is sent as topic_id and selects the posts, with paging values alongside it.
        runAsync(56, 200, "EV_GET_POSTS",
                "/comment/topics", "GET",
                "app_id", appId,
                "topic_id", topicId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static void replyTopic(String appId, String topicId, String content) {
        // Posts the reply text under content with app_id and topic_id.
        runAsync(57, 200, "EV_REPLY_TOPIC",
                "/comment/replys", "POST",
                "app_id", appId,
                "topic_id", topicId,
                "content", content);
    }

    static void postTopic(String appId, String title, String body, String tags) {
        // The body argument is sent as content and tags as category.
        runAsync(55, 200, "EV_POST_TOPIC",
                "/comment/topics", "POST",
                "app_id", appId,
                "title", title,
                "content", body,
                "category", tags);
    }

    static long getWhoIsPlaying(String appId, boolean friendOnly, int start, int count) {
        final long callId = System.currentTimeMillis();
        // friend_only is sent as "true" or "false", so it is always present.
        runAsync(60, 200, "EV_GET_WHO_IS_PLAYING",
                "/cloud/playing", "GET",
                "app_id", appId,
                "friend_only", String.valueOf(friendOnly),
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void focusTopic(String topicId) {
        // POST and the DELETE below share the same path and differ in method and handlerId.
        runAsync(58, 200, "EV_FOCUS_TOPIC",
                "/comment/star", "POST",
                "topic_id", topicId);
    }

    static void removeTopicFocus(String topicId) {
        // DELETE, so topic_id goes in the query string.
        runAsync(59, 200, "EV_REMOVE_TOPIC_FOCUS",
                "/comment/star", "DELETE",
                "topic_id", topicId);
    }

    static void searchUser(String name) {
        // An empty name is dropped, leaving a query with only the default fields.
        runAsync(61, 200, "EV_SEARCH_USER",
                "/cloud/user/search", "GET",
                "name", name);
    }

    static void getThreads(int start, int count) {
        // Paging values only, sent on the same path that getMessages uses.
        runAsync(62, 200, "EV_GET_THREADS",
                "/cloud/message", "GET",
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static void getMessages(String userId, int start, int count) {
        // Adding user_id and using handlerId 63 is what sets this apart from getThreads.
        runAsync(63, 200, "EV_GET_MESSAGES",
                "/cloud/message", "GET",
                "user_id", userId,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static void markThreadRead(String userId) {
        // A POST with user_id in the form body.
        runAsync(64, 200, "EV_MARK_THREAD_READ",
                "/cloud/message/read", "POST",
                "user_id", userId);
    }

    static void sendMessage(String userId, String body) {
        // The message text is sent under body, and an empty one is dropped.
        runAsync(65, 200, "EV_SEND_MESSAGE",
                "/cloud/message", "POST",
                "user_id", userId,
                "body", body);
    }

    static long getNotices(int start, int count) {
        final long callId = System.currentTimeMillis();
        // The clock value is sent as call_id and returned to the caller.
        runAsync(66, 200, "EV_GET_NOTICES",
                "/cloud/notice", "GET",
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long markNoticeRead(String noticeId) {
        final long callId = System.currentTimeMillis();
        // One notice id and a call_id, sent as a form POST.
        runAsync(67, 200, "EV_MARK_NOTICE_READ",
                "/cloud/notice/read", "POST",
                "notice_id", noticeId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void getStoreSummary() {
        // A GET with no caller fields, so the query holds only the defaults and sig.
        runAsync(68, 200, "EV_GET_STORE_SUMMARY",
                "/store/apps", "GET");
    }

    static void getAppCatalog(String nodeType, int start, int count) {
        // The node type is sent under the name catalog, with paging values.
        runAsync(69, 200, "EV_GET_APP_CATALOG",
                "/store/apps", "GET",
                "catalog", nodeType,
                "start", String.valueOf(start),
                "count", String.valueOf(count));
    }

    static long getAppInfo(String appId) {
        final long callId = System.currentTimeMillis();
        // Shares the path with the other store calls, and app_id with a call_id selects a single
        // app.
        runAsync(70, 200, "EV_GET_APP_INFO",
                "/store/apps", "GET",
                "app_id", appId,
                "call_id", String.valueOf(callId));
        return callId;
    }
}
