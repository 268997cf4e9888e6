/*
 * Runs a social-network authorization page in a WebView. The page URL comes from the intent or is
 * requested through HttpApi.getSnsAuthUrl and delivered as error event type 98. The page reports
 * the outcome by calling ajax through the "wigame" JavaScript bridge. "/doneauth" extracts user_id
 * and either returns RESULT_OK when it is already the current user or starts HttpApi.login;
 * "/autherror" closes. A successful type 6 event sets authDone, and a later type 19 event then
 * opens AccountRetrieval or dispatches pending work before closing. Cookies describing the client
 * are set on the portal domain before any page loads.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import com.wiyun.game.event.ErrorListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;

import java.lang.reflect.Method;
import java.util.Locale;

public class OAuth extends Activity implements View.OnClickListener, EventListener, ErrorListener {
    private View progressPanel;
    private ViewGroup mainPanel;
    private WebView webView;
    private String url;
    private String tag;
    private String action;
    private String params;
    /**
     * Set only when a type 6 event succeeds; type 19 events are ignored until then.
     */
    private boolean authDone;
    private String type;
    /**
     * Carries tag, action and params back to the caller under whatever result code is last set.
     */
    private Intent resultIntent;
    private String userId;
    /**
     * Compared with the requestId of type 94 events to decide which of them to deactivate.
     */
    private long requestId;
    private boolean promptBinding;
    private boolean fromUseAnotherAccount;
    private boolean login;
    /**
     * Set on the first back key-down, so a back press finishes the dialog only once the key is
     * released.
     */
    private boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.serverMode);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_view_embed_browser"));

        initParams();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The panel stays disabled until a page finishes loading or a failure event arrives.
        progressPanel.setVisibility(View.VISIBLE);
        Utils.disableViews(mainPanel);

        if (TextUtils.isEmpty(url)) {
            // The URL arrives later as a type 98 event in onErrorEvent.
            HttpApi.getSnsAuthUrl(type, login);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Registered twice under both interfaces, so both registrations are removed with matching
        // casts.
        EventBus.getInstance().removeListener((ErrorListener) this);
        EventBus.getInstance().removeListener((EventListener) this);

        // The clients are detached before destroy, so no further page callbacks reach this
        // activity.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);

        mainPanel.removeView(webView);
        webView.destroy();

        super.onDestroy();
    }

    private void initParams() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
        fromUseAnotherAccount = intent.getBooleanExtra("from_use_another_account", false);
        login = intent.getBooleanExtra("login", false);
        url = intent.getStringExtra("url");
        action = intent.getStringExtra("action");

        // Null extras are replaced with defaults, "" for action and an empty JSON object for
        // params, before they go into resultIntent.
        if (action == null) {
            action = "";
        }

        tag = intent.getStringExtra("tag");
        params = intent.getStringExtra("params");

        if (params == null) {
            params = "{}";
        }

        EventBus.getInstance().addListener((ErrorListener) this);
        EventBus.getInstance().addListener((EventListener) this);

        resultIntent = new Intent();
        resultIntent.putExtra("tag", tag);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("params", params);
        // Canceled is the default; back, close and "/autherror" keep it, and only "/doneauth" for
        // the current user switches to RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);

        String domain = "gameportal.example";
        String urlRoot = "http://" + domain;
        String cookieStr;
        // Each cookie sets one wigame_config_ value for the portal domain, set through its root
        // URL.
        CookieManager cookieManager = CookieManager.getInstance();

        // Set the apiserver cookie
        cookieStr = "wigame_config_apiserver=/wiapi;domain=" + domain;
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the platform cookie
        cookieStr = "wigame_config_platform=android;domain=" + domain;
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the system cookie
        cookieStr = "wigame_config_system=android 1.5;domain=" + domain;
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the shell cookie
        cookieStr = "wigame_config_shell=wigame_android;domain=" + domain;
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the channel cookie
        cookieStr = String.format("wigame_config_channel=%s;domain=" + domain, WiGame.getChannel());
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the hidpi cookie
        cookieStr = String.format("wigame_config_hidpi=%d;domain=" + domain,
                WiGame.getDensityDpi() >= DisplayMetrics.DENSITY_HIGH ? 2 : 1);
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the dpi cookie
        cookieStr = String.format("wigame_config_dpi=%d;domain=" + domain,
                WiGame.getDensityDpi());
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the location cookie
        cookieStr = String.format(Locale.US, "wigame_config_location=%f,%f;domain=%s", WiGame.getLatitude(),
                WiGame.getLongitude(), domain);
        cookieManager.setCookie(urlRoot, cookieStr);

        // Set the model cookie
        cookieStr = String.format("wigame_config_model=%s;domain=%s", WiGame.getDeviceModel(), domain);
        cookieManager.setCookie(urlRoot, cookieStr);

        // A null path makes ajax return at once.
        ajax(null, null, null, null);
    }

    private void initViews() {
        progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));

        ((Button) findViewById(ResourceUtil.getViewId("wy_b_close"))).setOnClickListener(this);
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_back"))).setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(ResourceUtil.getViewId("wy_webview"));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The trackball is not mapped to arrow keys inside the page.
        webView.setMapTrackballToArrowKeys(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // DOM storage is enabled via reflection for older SDKs
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
            try {
                // When the method cannot be found or invoked, the error is swallowed and the page
                // loads without DOM storage.
                Method m = settings.getClass().getMethod("setDomStorageEnabled", boolean.class);

                if (m != null) {
                    m.invoke(settings, true);
                }
            } catch (Throwable ignored) {
            }
        }

        webView.setWebViewClient(new PageLoadClient());
        webView.setWebChromeClient(new ChromeEventClient());
        // Before Android 4.2 page script could reach every public method of the bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On older versions no bridge is added, so the page cannot reach ajax.
            webView.addJavascriptInterface(this, "wigame");
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Closes any soft keyboard the page opened before the activity goes away.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceUtil.getViewId("wy_b_close")) {
            finishAuth();
        }
    }

    private void finishAuth() {
        // When opened from UseAnotherAccount, that screen is reopened with the same prompt_binding
        // flag before this one closes.
        if (fromUseAnotherAccount) {
            Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
        }

        hideKeyboard();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down is consumed and finishing waits for key-up; repeated key-downs do not set the
        // flag.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            backPressed = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && backPressed) {
            backPressed = false;
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // The page calls wigame.ajax, a bridge added on Android 4.2 and later, where only annotated
    // methods are reachable.
    @JavascriptInterface
    public void ajax(String path, String params, String query, String fragment) {
        // Called from initParams with all nulls, which does nothing.
        if (path == null) {
            return;
        }

        if ("/doneauth".equals(path)) {
            // Split the query into key/value tokens and pick out the user id
            String[] paramPairs = TextUtils.isEmpty(query) ? null : query.split("&");
            String[] tokens = TextUtils.isEmpty(query) ? null
                    : new String[paramPairs.length * 2];

            if (tokens != null) {
                int i = 0;
                String[] kv;

                for (String pair : paramPairs) {
                    kv = pair.split("=");
                    tokens[i++] = kv[0];

                    if (kv.length == 1) {
                        tokens[i++] = "";
                    } else {
                        String value = Utils.decodeUrl(kv[1]);
                        tokens[i++] = value;

                        if ("user_id".equals(kv[0])) {
                            userId = value;
                        }
                    }
                }
            }

            // Bridge calls run on a WebView thread rather than the UI thread, so the view changes
            // are posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressPanel.setVisibility(View.VISIBLE);
                    Utils.disableViews(mainPanel);
                }
            });

            // When the id matches the current user, the result is returned at once; otherwise the
            // login result comes back as a type 6 event.
            if (WiGame.getCurrentUserId().equals(userId)) {
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                HttpApi.login(userId);
            }
        } else if ("/autherror".equals(path)) {
            // Auth errors leave the result canceled and, like finishAuth, return to
            // UseAnotherAccount when that is where the flow started.
            if (fromUseAnotherAccount) {
                Intent intent = new Intent(this, UseAnotherAccount.class);
                intent.putExtra("prompt_binding", promptBinding);
                startActivity(intent);
            }

            finish();
        }
    }

    @Override
    public void onErrorEvent(final GameEvent event) {
        switch (event.type) {
            // Login result: failure shows the message carried in event.data and re-enables the
            // controls, success sets authDone; active is cleared in both cases.
            case 6:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            Utils.enableViews(mainPanel);
                            Toast.makeText(OAuth.this, (String) event.data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    authDone = true;
                }

                event.active = false;
                break;
            // On success event.data holds the page URL to load.
            case 98: // auth URL
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            Utils.enableViews(mainPanel);
                            Toast.makeText(OAuth.this, (String) event.data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    webView.loadUrl((String) event.data);
                }

                break;
        }
    }

    @Override
    public void onEvent(GameEvent event) {
        switch (event.type) {
            case 94:
                // Only the event whose requestId matches this activity's is deactivated.
                if (requestId == event.requestId) {
                    event.active = false;
                }
                break;
            case 19:
                // After a successful login, a user without a usable password is sent to
                // AccountRetrieval with process_pending when promptBinding is set; otherwise
                // pending work is dispatched. The dialog closes either way.
                if (authDone) {
                    if (promptBinding && !WiGame.getCurrentUser().hasUsablePassword()) {
                        Intent intent = new Intent(this, AccountRetrieval.class);
                        intent.putExtra("process_pending", true);
                        startActivity(intent);
                    } else {
                        WiGame.dispatchPending();
                    }

                    finish();
                }
                break;
        }
    }

    /**
     * Shows the progress panel and disables the controls while a page loads, and restores them
     * when it finishes.
     */
    private final class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            OAuth.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressPanel.setVisibility(View.INVISIBLE);
                    Utils.enableViews(mainPanel);
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            OAuth.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressPanel.setVisibility(View.VISIBLE);
                    Utils.disableViews(mainPanel);
                }
            });
        }
    }

    /**
     * A page that closes its window ends the flow through finishAuth, the same as the close
     * button.
     */
    private final class ChromeEventClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            finishAuth();
        }
    }
}
