/*
 * Hosts a charge page in a WebView and reports the outcome for one item, taken from the intent
 * extras, to the WiGame handler. setUp and bindViews prepare the poll handler, event listener,
 * item, cookies and WebView, and onPostCreate then loads the charges page. The page calls back
 * through the ajax bridge: a purchase path marks the item bought and finishes, while other paths
 * show toasts, redirect, start MoPay or hand requests to HttpApi. Those responses come back as
 * events and are fed into the page through wigame_response. A 5-second poll of unfinished
 * transactions can also mark the purchase, and onDestroy sends the final result.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.charge.ChargeItem;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChargeBuy extends Activity implements View.OnClickListener, EventListener {
    /**
     * Handles only what == 1, which checks unfinished transactions; onPostCreate and the 94 event
     * schedule it 5000 ms ahead.
     */
    private Handler handler;
    /**
     * Shared map filled by parseParams and cleared on each call, so its contents are only valid
     * until the next bridge call parses again; ajax's own params argument shadows it, hence
     * this.params there.
     */
    private Map<String, String> params;
    /**
     * Response callback ids of requests sent with showProgressWhenPageLoaded "true"; while any
     * remain, onPageFinished leaves the progress panel visible, and the 96 event removes them.
     */
    private Map<String, String> pendingRequests;
    private View progressPanel;
    private ViewGroup mainPanel;
    private WebView webView;
    /**
     * Set by the /purchase bridge path or a matching polled transaction; chooses E_OK over
     * E_CANCELLED in onDestroy and stops the poll from being rescheduled.
     */
    private boolean purchased;
    /**
     * Set only by a non-repeated back key down, so onKeyUp finishes the activity only for a press
     * that started here.
     */
    private boolean backPressed;
    /**
     * True when the alias extra is null or empty: the page opens without an item, /purchase is
     * ignored, no poll starts and onDestroy sends no result.
     */
    private boolean aliasEmpty;
    /**
     * Checked by ajax, the 96 event and the poll so callbacks arriving after teardown do not touch
     * the destroyed WebView or reschedule polling.
     */
    private boolean destroyed;
    private ChargeItem chargeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_view_embed_browser"));

        // setUp needs no views; it must run before onPostCreate, which reads chargeItem,
        // aliasEmpty and handler.
        setUp();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Set first so bridge calls and events that arrive while the WebView is being torn down
        // return early.
        destroyed = true;
        // Purchased maps to E_OK with code 1011, otherwise E_CANCELLED with 10111; the item
        // carries any receipt stored by /purchase or the poll.
        if (!aliasEmpty) {
            if (purchased) {
                chargeItem.setErrorCode(WiGame.IAPErrorCode.E_OK);
                Message msg = WiGame.getHandler().obtainMessage(1011, chargeItem);
                WiGame.getHandler().sendMessage(msg);
            }
            else {
                chargeItem.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
                Message msg = WiGame.getHandler().obtainMessage(10111, chargeItem);
                WiGame.getHandler().sendMessage(msg);
            }
        }
        EventBus.getInstance().removeListener(this);
        CookieManager cm = CookieManager.getInstance();
        String serverUrl = "http://gameportal.example";
        // Undoes the nopadding=true cookie that setUp writes into the shared cookie store.
        cm.setCookie(serverUrl, "wigame_config_nopadding=false;domain=gameportal.example");

        // Loading is stopped and both clients cleared before the view is detached and destroyed,
        // so no client callback reaches this finishing activity.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        mainPanel.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The panel stays up and the main panel disabled until the page's onPageFinished
        // re-enables it.
        progressPanel.setVisibility(View.VISIBLE);
        Utils.disableViews(mainPanel);
        if (aliasEmpty) {
            webView.loadUrl("http://" + HttpApi.getGameHost() + HttpApi.getApiBasePath() + "charges");
        } else {
            // For alias "gold" and quantity 3 this loads .../charges?item_alias=gold&item_count=3;
            // the alias is inserted as given.
            webView.loadUrl(String.format("http://" + HttpApi.getGameHost() + HttpApi.getApiBasePath() +
                    "charges?item_alias=%s&item_count=%d", chargeItem.getItemAlias(), chargeItem.getQuantity()));
        }
        if (!aliasEmpty) {
            // First poll after 5 seconds; each 94 event schedules the next until purchased or
            // destroyed.
            handler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    private void setUp() {
        params = new HashMap<String, String>();
        pendingRequests = new HashMap<String, String>();
        // Created on the UI thread in onCreate, so poll messages run on the main looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // poll the server for the state of pending orders
                        HttpApi.checkUnfinishedTransactions();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        EventBus.getInstance().addListener(this);

        Intent intent = getIntent();
        chargeItem = new ChargeItem();
        chargeItem.setItemAlias(intent.getStringExtra("alias"));
        chargeItem.setQuantity(intent.getIntExtra("quantity", 1));
        chargeItem.setDlcId(intent.getStringExtra("dlc_id"));
        // TextUtils.isEmpty treats both null and "" as empty.
        aliasEmpty = TextUtils.isEmpty(chargeItem.getItemAlias());

        // Written before onPostCreate loads the page, so the first request already carries these
        // cookies.
        CookieManager cm = CookieManager.getInstance();
        String serverUrl = "http://gameportal.example";
        cm.setCookie(serverUrl, "wigame_config_apiserver=/wiapi;domain=gameportal.example");
        cm.setCookie(serverUrl, "wigame_config_platform=android;domain=gameportal.example");
        cm.setCookie(serverUrl, "wigame_config_system=android 1.5;domain=gameportal.example");
        cm.setCookie(serverUrl, "wigame_config_shell=wigame_android;domain=gameportal.example");
        cm.setCookie(serverUrl, "wigame_config_nopadding=true;domain=gameportal.example");

        cm.setCookie(serverUrl, String.format("wigame_config_channel=%s;domain=gameportal.example", WiGame.getChannel()));
        // A density of 240 dpi or more gives 2, so 320 gives 2 and 160 gives 1.
        cm.setCookie(serverUrl, String.format("wigame_config_hidpi=%d;domain=gameportal.example", WiGame.getDensityDpi() >= 240 ? 2 : 1));
        cm.setCookie(serverUrl, String.format("wigame_config_dpi=%d;domain=gameportal.example", WiGame.getDensityDpi()));
        // Locale.US keeps a dot as decimal separator, e.g. 39.9 and 116.4 become
        // "39.900000,116.400000".
        cm.setCookie(serverUrl, String.format(Locale.US, "wigame_config_location=%f,%f;domain=%s", WiGame.getLatitude(), WiGame.getLongitude(), "gameportal.example"));
        cm.setCookie(serverUrl, String.format("wigame_config_model=%s;domain=%s", WiGame.getDeviceModel(), "gameportal.example"));

        ajax(null, null, null, null);
    }

    private void bindViews() {
        progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_close"))).setOnClickListener(this);
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_back"))).setOnClickListener(this);
        webView = (WebView) findViewById(ResourceUtil.getViewId("wy_webview"));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Reflection is used on SDKs above ECLAIR_0_1; any failure is swallowed and DOM storage
        // keeps its default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
            try {
                Method m = ws.getClass().getMethod("setDomStorageEnabled", boolean.class);
                if (m != null) {
                    m.invoke(ws, true);
                }
            } catch (Throwable ignored) {
            }
        }
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        // Before Android 4.2 page script could reach every public method of the bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On older releases no bridge is registered, so the page cannot call ajax at all.
            webView.addJavascriptInterface(this, "wigame");
        }
    }

    /**
     * When the page closes its window, a cancel result is sent right away and the activity closes.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            chargeItem.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
            Message msg = WiGame.getHandler().obtainMessage(10111, chargeItem);
            WiGame.getHandler().sendMessage(msg);
            closeCharge();
        }
    }

    private final class ViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Views are re-enabled on every load, but the panel hides only when no tracked
                    // request is still waiting.
                    if (pendingRequests.isEmpty()) {
                        progressPanel.setVisibility(View.INVISIBLE);
                    }
                    Utils.enableViews(mainPanel);
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every navigation, including redirects from /requireauth, reshows the panel
                    // and blocks input.
                    progressPanel.setVisibility(View.VISIBLE);
                    Utils.disableViews(mainPanel);
                }
            });
        }
    }

    /**
     * Bridge calls arrive off the UI thread, so toasts are posted through this runnable; failed is
     * passed on to Utils.showToast.
     */
    private final class MessageRunnable implements Runnable {
        private String message;
        private boolean failed;

        public MessageRunnable(String message, boolean failed) {
            this.message = message;
            this.failed = failed;
        }

        public void run() {
            Utils.showToast(ChargeBuy.this, message, failed);
        }
    }

    /**
     * Splits on "&" then "=" and keeps only pairs with exactly one "=", so "a=1&b&c=2=3" yields
     * {a=1}; values stay encoded and callers decode them.
     */
    private Map<String, String> parseParams(String paramsQuery) {
        params.clear();
        String[] params = paramsQuery.split("&");
        for (String param : params) {
            String[] list = param.split("=");
            if (list.length == 2) {
                this.params.put(list[0], list[1]);     // name and value
            }
        }

        return this.params;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Uses the decor view's token so the keyboard closes whichever view had focus.
        if (imm != null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceUtil.getViewId("wy_b_close")) {
            closeCharge();
        } else if (id == ResourceUtil.getViewId("wy_b_back")) {
            // Back only moves through page history; with no history the button does nothing.
            if (webView.canGoBack())
                webView.goBack();
        }
    }

    private void closeCharge() {
        hideKeyboard();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key down is consumed and remembered; repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishing on key up, not down, needs the down seen here, so a stray up does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // The page calls wigame.ajax, a bridge added on Android 4.2 and later, where only annotated
    // methods are reachable.
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void ajax(String path, String params, String jsCallbackId, String responseCallbackId) {
        // Forwards with "false", so requests from this overload are never tracked in
        // pendingRequests.
        if (path == null) return;
        ajax(path, params, jsCallbackId, responseCallbackId, "false");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void ajax(String path, String params, String jsCallbackId, String responseCallbackId, String showProgressWhenPageLoaded) {
        if (destroyed) return;
        if (path == null) return;

        // jsCallbackId holds the query with transaction_id; it is decoded, stored as the UTF-8
        // receipt, and finish leads onDestroy to report E_OK. The toast shows only for the first
        // purchase call.
        if ("/purchase".equals(path)) {
            if (aliasEmpty) return;
            if (!purchased) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChargeBuy.this, ResourceUtil.getStringId("wy_toast_payment_success"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            purchased = true;
            parseParams(jsCallbackId);
            String outOrderId = URLDecoder.decode(this.params.get("transaction_id"));
            chargeItem.setReceipt(Utils.toUtf8Bytes(outOrderId));
            chargeItem.setErrorCode(WiGame.IAPErrorCode.E_OK);
            finish();
        } else if ("/showinfo".equals(path) || "/showerror".equals(path)) {
            parseParams(jsCallbackId);
            String message = Utils.decodeUrl(this.params.get("msg"));
            runOnUiThread(new MessageRunnable(message, false));
        } else if ("/requireauth".equals(path)) {
            parseParams(jsCallbackId);
            // Taken out with remove, so the URL does not linger in the shared map.
            final String redirectUrl = Utils.decodeUrl(this.params.remove("ra_url"));
            if (!TextUtils.isEmpty(redirectUrl)) {
                // The page calls in on its bridge thread; the WebView is used on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl(redirectUrl);
                    }
                });
            }
        } else if ("/mopay".equals(path)) {
            parseParams(jsCallbackId);
            // The three values are passed exactly as parsed, without URL decoding.
            WiGame.startMoPay(this.params.get("wicoins"), this.params.get("button_id"), this.params.get("app_sec"));
        } else {
            // Any other path is sent through HttpApi. An "https" key sets the flag; every other
            // pair is flattened into alternating name and decoded value, so "https=true&a=1&b"
            // gives https true and ["a","1","b",""]. responseCallbackId becomes the tag of the 96
            // event.
            boolean https = false;
            String[] pairs = jsCallbackId.split("&");
            ArrayList<String> paramsList = new ArrayList<String>();
            for (String pair : pairs) {
                String[] nameValue = pair.split("=");
                if ("https".equalsIgnoreCase(nameValue[0])) {
                    if (nameValue.length > 1) {
                        https = Boolean.parseBoolean(nameValue[1]);
                    }
                } else {
                    // names and values alternate in the list
                    paramsList.add(nameValue[0]);
                    if (nameValue.length == 1) {
                        paramsList.add("");
                    } else {
                        paramsList.add(Utils.decodeUrl(nameValue[1]));
                    }
                }
            }

            HttpApi.requestInBackground(path, params.toUpperCase(), responseCallbackId, https,
                    paramsList.toArray(new String[paramsList.size()]));

            // Tracked so the progress panel stays up until the matching 96 event arrives.
            if ("true".equals(showProgressWhenPageLoaded)) {
                pendingRequests.put(responseCallbackId, responseCallbackId);
            }
        }
    }

    @Override
    public void onEvent(final GameEvent event) {
        // Events may come from background threads, so all view and WebView work is posted with
        // runOnUiThread.
        switch (event.type) {
            case 96:
                if (destroyed) return;
                // Builds a javascript: URL calling wigame_response(tag, status, body). A body
                // starting with "{" or "[" goes in raw as a JS literal; otherwise, or on failure,
                // it is URL-decoded, single quotes escaped and quoted, e.g. tag r1, 200, "ok"
                // becomes wigame_response('r1',200,'ok').
                final StringBuffer url = new StringBuffer();
                url.append("javascript:wigame_response(")
                   .append('\'')
                   .append(event.tag)
                   .append("',")
                   .append(event.statusCode)
                   .append(',');

                String body = (String) event.data;
                if (event.failed || (!body.startsWith("{") && !body.startsWith("["))) {
                    body = Utils.decodeUrl((String) event.data);
                    body = body.replace("'", "\\'");
                    url.append('\'')
                       .append(body)
                       .append('\'');
                } else {
                    url.append(body);
                }

                url.append(")");

                // Statuses of 300 or more also toast the raw response data.
                if (event.statusCode >= 300) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(ChargeBuy.this, (String) event.data, false);
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url.toString());
                    }
                });

                // Removing the tag is harmless for untracked requests; the panel hides once none
                // remain.
                pendingRequests.remove(event.tag);
                if (pendingRequests.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                break;
            // Carries a list of ChargeItem. The first non-restore entry whose alias equals ours
            // marks the purchase and copies its receipt, but the activity stays open; the result
            // is sent from onDestroy.
            case 94:
                if (!event.failed) {
                    if (!purchased) {
                        List<ChargeItem> charges = (List<ChargeItem>) event.data;
                        for (ChargeItem c : charges) {
                            if (!c.isRestore()) {
                                if (TextUtils.equals(c.getItemAlias(), chargeItem.getItemAlias())) {
                                    purchased = true;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ChargeBuy.this, ResourceUtil.getStringId("wy_toast_payment_success"), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    chargeItem.setReceipt(c.getReceipt());
                                    break;
                                }
                            }
                        }
                    }
                }
                // Polling continues after failed events too, and stops once purchased or
                // destroyed.
                if (!destroyed && !purchased) {
                    handler.sendEmptyMessageDelayed(1, 5000);
                }
                break;
        }
    }
}
