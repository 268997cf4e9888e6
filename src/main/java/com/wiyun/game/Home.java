/*
 * Tab activity that hosts three tab activities behind custom image buttons, with a shared title
 * bar, a notice text switcher and an ad banner. onCreate registers the broadcast receiver and
 * event handler, builds the tabs and selects the first one. onPostCreate then shows the offline
 * state, starts a device login or schedules the welcome notice, and runs any pending action from
 * the intent. Login broadcasts enable the other two tabs and the ad, and user-info events refill
 * the notice lines. Static fields expose the bars, the instance and per-tab name stacks to other
 * classes; onDestroy nulls them, and the static stack methods tolerate a null map.
 */
package com.wiyun.game;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.User;
import com.wiyun.game.ad.AdView;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.Response;
import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpStatus;

public class Home extends TabActivity implements View.OnClickListener,
        TabHost.OnTabChangeListener, AdView.AdListener, EventListener {
    /**
     * These static views and the instance are set during onCreate and setupTabs and set back to
     * null in onDestroy, so they are null outside that span.
     */
    static View bannerBar;
    static View titleBar;
    static TextView titleText;
    static View homeButton;
    static View backButton;
    static Home instance;

    private View cloudBanner;
    private View adBanner;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextSwitcher textSwitcher;
    private AdView adView;
    private ImageButton appTabButton;
    private ImageButton myWiYunTabButton;
    private ImageButton wiYunTabButton;

    /**
     * Read from the "offline" intent extra in registerReceivers; cleared when the user taps the
     * status text to retry login.
     */
    private boolean offline;
    private static NoticeBarController switcherHelper;
    /**
     * Keyed by the current tab's instance object; each stack holds names pushed by pushStack. It
     * is created in registerReceivers and set to null in onDestroy.
     */
    private static Map<Object, Stack<String>> tabStacks;
    /**
     * Tag of the selected tab, kept by onTabChanged; the static stack methods use it to choose a
     * stack.
     */
    private static String currentTabId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setRequestedOrientation(WiGame.serverMode);

        // A non-null bundle means the activity is being recreated, so WiGame's saved state is
        // restored and reinit runs before the layout is built.
        if (savedInstanceState != null) {
            // Re-initialize
            WiGame.restoreState(savedInstanceState);
            WiGame.reinit(this);
        }

        if (WiGame.sandboxMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature must come before setContentView; Android rejects it after content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_home);
        // registerReceivers runs first: it reads offline and creates tabStacks, then setupTabs
        // builds the views and selects the first tab.
        registerReceivers();
        setupTabs();
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);

        // Three states. Offline shows the offline label and leaves the other two tabs disabled.
        // Online without a session disables them and starts a device login; loginReceiver handles
        // the LOGGED_IN and LOGIN_FAILED broadcasts. With a session, only the welcome notice is
        // scheduled.
        if (offline) {
            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.wy_label_offline);
            progressBar.setVisibility(View.GONE);
            switcherHelper.scheduleWelcome();
        } else {
            if (!WiGame.hasSession()) {
                statusText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                myWiYunTabButton.setEnabled(false);
                wiYunTabButton.setEnabled(false);
                ApiClient.loginDevice(WiGame.getCurrentUserId());
            } else {
                statusText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                switcherHelper.scheduleWelcome();
            }
        }

        // The ad is set up only when a resource id is set or the session flag is on. The first
        // request is posted 3000 ms later on the ad view.
        if (!TextUtils.isEmpty(WiGame.getResourceId()) || WiGame.isSessionFlag()) {
            adView.setResId(WiGame.getResourceId());
            adView.setTestMode(WiGame.isSessionFlag());
            adView.setBackgroundColor(WiGame.getRetryCount());
            adView.setTextColor(WiGame.getMaxRetryCount());
            adView.postDelayed(new Runnable() {
                public void run() {
                    adView.requestAd();
                }
            }, 3000);
        }

        // Runs last, after setupTabs has assigned WiGame.session, because both pending actions
        // start activities through it.
        handlePendingAction();
    }

    @Override
    protected void onDestroy() {
        // Nulling the statics stops them from holding views or this activity after destruction.
        // The null tabStacks also turns pushStack, popStack and peekStack into no-ops.
        bannerBar = null;
        titleBar = null;
        titleText = null;
        homeButton = null;
        backButton = null;
        instance = null;
        switcherHelper.release();
        switcherHelper = null;
        tabStacks.clear();
        tabStacks = null;
        adView.setListener(null);
        // Undoes what registerReceivers set up: the receiver, the event handler and the active
        // count raised by increaseActive.
        unregisterReceiver(loginReceiver);
        EventDispatcher.getInstance().removeHandler(this);
        WiGame.decreaseActive();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved tag is read back in onRestoreInstanceState to select the same tab again.
        outState.putString("current_tab_id", getTabHost().getCurrentTabTag());
        WiGame.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        String tabId = state.getString("current_tab_id");
        // Selecting through onClick updates both the tab host and the button highlight. A missing
        // or unknown tag falls back to the first tab.
        if ("my_wiyun".equals(tabId)) {
            onClick(myWiYunTabButton);
        } else if ("wiyun".equals(tabId)) {
            onClick(wiYunTabButton);
        } else {
            onClick(appTabButton);
        }
    }

    private void handlePendingAction() {
        Intent intent = getIntent();
        // Action 2 opens the score list for the "lb_id" leaderboard, naming it from OfflineConfig
        // or with a generic label when it is not found. Action 3 opens the leaderboard list. 0,
        // the default when the extra is absent, and any other value do nothing.
        switch (intent.getIntExtra("pending_action", 0)) {
            case 2: {
                String id = intent.getStringExtra("lb_id");
                Leaderboard leaderboard = OfflineConfig.findLeaderboard(id);

                Intent intent1 = new Intent();
                intent1.putExtra("leaderboard_id", id);
                intent1.putExtra("leaderboard_name", leaderboard == null ? getString(R.string.wy_label_leaderboard) : leaderboard.getName());
                WiGame.session.startActivity2(ScoreList.class, intent1);
                break;
            }
            case 3:
                WiGame.session.startActivity2(LeaderboardList.class, null);
                break;
        }
    }

    private void registerReceivers() {
        WiGame.increaseActive();
        tabStacks = new HashMap<Object, Stack<String>>();
        offline = getIntent().getBooleanExtra("offline", false);

        IntentFilter filter = new IntentFilter("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        filter.addAction("com.wiyun.game.PLAY_CHALLENGE");
        filter.addAction("com.wiyun.game.EXIT");
        registerReceiver(loginReceiver, filter);
        EventDispatcher.getInstance().addHandler(this);
    }

    private void setupTabs() {
        TabHost tabHost = getTabHost();

        // The tabs get empty indicators; the three image buttons below switch tabs by tag instead.
        tabHost.addTab(tabHost.newTabSpec("app").setIndicator("").setContent(new Intent(this, AppTab.class)));
        tabHost.addTab(tabHost.newTabSpec("my_wiyun").setIndicator("").setContent(new Intent(this, MyWiYunTab.class)));
        tabHost.addTab(tabHost.newTabSpec("wiyun").setIndicator("").setContent(new Intent(this, WiYunTab.class)));
        tabHost.setOnTabChangedListener(this);

        appTabButton = (ImageButton) findViewById(R.id.wy_tab);
        appTabButton.setOnClickListener(this);
        myWiYunTabButton = (ImageButton) findViewById(R.id.wy_tab2);
        myWiYunTabButton.setOnClickListener(this);
        wiYunTabButton = (ImageButton) findViewById(R.id.wy_tab3);
        wiYunTabButton.setOnClickListener(this);

        bannerBar = findViewById(R.id.wy_banner_bar);
        cloudBanner = findViewById(R.id.wy_cloud_banner);
        titleBar = findViewById(R.id.wy_title_bar);
        titleText = (TextView) findViewById(R.id.wy_title);
        statusText = (TextView) findViewById(R.id.wy_text);
        progressBar = (ProgressBar) findViewById(R.id.wy_progress);
        statusText.setOnClickListener(this);

        textSwitcher = (TextSwitcher) findViewById(R.id.wy_text_switcher);
        // switcherHelper must exist before the onClick at the end of this method, because a tab
        // change schedules the welcome notice through it.
        switcherHelper = new NoticeBarController(textSwitcher);
        textSwitcher.setInAnimation(this, R.anim.wy_push_up_in);
        textSwitcher.setOutAnimation(this, R.anim.wy_push_up_out);
        textSwitcher.setCurrentText(getString(R.string.wy_label_logging_in));

        adBanner = findViewById(R.id.wy_ad_banner);
        adBanner.setVisibility(View.GONE);
        adView = (AdView) findViewById(R.id.wy_ad);
        adView.setListener(this);

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        homeButton = findViewById(R.id.wy_button2);
        homeButton.setOnClickListener(this);
        backButton = findViewById(R.id.wy_button3);
        backButton.setOnClickListener(this);

        if (bannerBar instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout) bannerBar).setRounded(false);
        }

        // The first added tab is already current, so switching to it may not fire onTabChanged.
        // WiGame.session is therefore assigned directly afterwards.
        currentTabId = "app";
        onClick(appTabButton);
        WiGame.session = AppTab.instance;
    }

    public void onTabChanged(String tabId) {
        currentTabId = tabId;

        if ("app".equals(tabId)) {
            WiGame.session = AppTab.instance;
        } else if ("my_wiyun".equals(tabId)) {
            WiGame.session = MyWiYunTab.instance;

            if (WiGame.hasSession()) {
                long now = System.currentTimeMillis();
                // Refreshes user info when more than 60000 ms have passed since lastSyncTime and
                // the tab is at its root level. For example, 61 s after the last sync it fetches,
                // but 59 s after it does not.
                if (now - WiGame.lastSyncTime > 60000 && MyWiYunTab.instance.isRootLevel()) {
                    // Sync with server every minute
                    ApiClient.getUserInfo(WiGame.getCurrentUserId());
                }
            }
        } else if ("wiyun".equals(tabId)) {
            WiGame.session = WiYunTab.instance;
        }

        if (WiGame.hasSession()) {
            switcherHelper.scheduleWelcome();
        }
    }

    public void onAdClicked() {
    }

    /**
     * The banner flips to the ad only once a session exists. Before that, the LOGGED_IN branch
     * flips it if an ad has already loaded.
     */
    public void onAdLoaded() {
        if (WiGame.hasSession()) {
            Utils.flipViews(titleBar, cloudBanner, adBanner);
        }
    }

    public void onAdLoadFailed() {
    }

    public void onExitButtonClicked() {
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_tab) {
            getTabHost().setCurrentTabByTag("app");
            // Each tab button clears the selection on all three buttons and then marks only the
            // tapped one.
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            v.setSelected(true);
        } else if (id == R.id.wy_tab2) {
            getTabHost().setCurrentTabByTag("my_wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            v.setSelected(true);
        } else if (id == R.id.wy_tab3) {
            getTabHost().setCurrentTabByTag("wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            v.setSelected(true);
        } else if (id == R.id.wy_button) {
            finish();
        } else if (id == R.id.wy_button2) {
            // The home and back buttons act on whichever tab activity WiGame.session currently
            // points to.
            WiGame.session.onResume2();
        } else if (id == R.id.wy_button3) {
            WiGame.session.goBack();
        } else if (id == R.id.wy_text && !WiGame.hasSession() && !WiGame.isLoggingIn()) {
            offline = false;
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);
            ApiClient.loginDevice(WiGame.getCurrentUserId());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go straight to the tab content view, bypassing this activity's default key
        // dispatch.
        return getTabHost().getTabContentView().dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, Menu.FIRST, Menu.NONE, R.string.wy_option_item_search_user)
                .setIcon(R.drawable.wy_menu_search_user);
        menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.NONE, R.string.wy_option_item_my_friends)
                .setIcon(R.drawable.wy_menu_my_friends);
        menu.add(Menu.FIRST, Menu.FIRST + 2, Menu.NONE, R.string.wy_option_item_exit)
                .setIcon(R.drawable.wy_menu_exit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All three items are in group Menu.FIRST, so the whole menu stays hidden until a session
        // exists.
        menu.setGroupVisible(Menu.FIRST, WiGame.hasSession());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                openSearch();
                break;
            case Menu.FIRST + 1:
                openFriends();
                break;
            case Menu.FIRST + 2:
                exitApp();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void exitApp() {
        finish();
    }

    private void openFriends() {
        Intent intent = new Intent();
        intent.putExtra("user_id", WiGame.getCurrentUserId());
        intent.putExtra("username", WiGame.getCurrentUser().getName());
        WiGame.session.startActivity2(FriendList.class, intent);
    }

    private void openSearch() {
        WiGame.session.startActivity2(SearchUser.class, null);
    }

    /**
     * Registered in registerReceivers for four actions and unregistered in onDestroy; it runs on
     * the main thread, so it updates views directly.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wiyun.game.LOGGED_IN".equals(action)) {
                myWiYunTabButton.setEnabled(true);
                wiYunTabButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                adView.setResId(WiGame.getResourceId());
                // If an ad loaded before login, the banner flips now. Otherwise an ad is
                // requested, but only when it is configured.
                if (adView.hasAd()) {
                    Utils.flipViews(titleBar, cloudBanner, adBanner);
                } else if (!TextUtils.isEmpty(WiGame.getResourceId()) || WiGame.isSessionFlag()) {
                    adView.requestAd();
                }

                switcherHelper.scheduleWelcome();
            } else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
                // A missing status code defaults to 400, which takes the offline path. Only 403
                // opens the account switch screen with CLEAR_TOP and closes this one.
                int sc = intent.getIntExtra("status_code", HttpStatus.SC_BAD_REQUEST);
                if (sc == HttpStatus.SC_FORBIDDEN) {
                    Intent i = new Intent(Home.this, SwitchAccount.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.wy_label_offline);
                    progressBar.setVisibility(View.GONE);
                    switcherHelper.scheduleWelcome();
                }
            } else if ("com.wiyun.game.PLAY_CHALLENGE".equals(action)) {
                // Clears queued dispatcher events and registers the sync listener before this
                // screen closes.
                EventDispatcher.getInstance().clear();
                WiGame.registerSyncListener();
                finish();
            } else if ("com.wiyun.game.EXIT".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Handles only event type 15. A successful one for the current user turns each non-zero count
     * into one notice line. With 2 pending friends and all other counts 0, the switcher gets a
     * single line.
     */
    public void handleEvent(Response d) {
        switch (d.type) {
            case 15: {
                if (d.failed) {
                    break;
                }

                String userId = d.getParam("user_id");
                if (TextUtils.equals(WiGame.getCurrentUserId(), userId)) {
                    List<String> lines = new ArrayList<String>();
                    User user = (User) d.data;
                    int i = user.getPendingFriendCount();
                    if (i > 0) {
                        lines.add(String.format(getString(R.string.wy_label_my_friends_hint2), i));
                    }
                    i = user.getPendingSharingCount();
                    if (i > 0) {
                        lines.add(String.format(getString(R.string.wy_label_my_games_hint2), i));
                    }
                    i = user.getUnreadMessageCount();
                    if (i > 0) {
                        lines.add(String.format(getString(R.string.wy_label_my_message_hint2), i));
                    }
                    i = user.getNoticeCount();
                    if (i > 0) {
                        lines.add(String.format(getString(R.string.wy_label_system_notice_hint2), i));
                    }

                    // switcherHelper is null after onDestroy, so late events skip the update.
                    if (switcherHelper != null) {
                        switcherHelper.setNotices(lines.toArray(new String[lines.size()]));
                    }
                }
                break;
            }
        }
    }

    /**
     * Pushes onto the current tab's stack, creating the stack on first use. An unmatched
     * currentTabId leaves tab null, which HashMap accepts as a key.
     */
    static void pushStack(String appName) {
        if (tabStacks == null) return;

        Object tab = null;
        if ("app".equals(currentTabId)) {
            tab = AppTab.instance;
        } else if ("my_wiyun".equals(currentTabId)) {
            tab = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTabId)) {
            tab = WiYunTab.instance;
        }

        Stack<String> appStack = tabStacks.get(tab);
        if (appStack == null) {
            appStack = new Stack<String>();
            tabStacks.put(tab, appStack);
        }
        appStack.push(appName);

        if (WiGame.hasSession() && switcherHelper != null) {
            switcherHelper.scheduleWelcome();
        }
    }

    /**
     * Popping a missing or empty stack changes nothing, but the welcome notice is still
     * rescheduled.
     */
    static void popStack() {
        if (tabStacks == null) return;

        Object tab = null;
        if ("app".equals(currentTabId)) {
            tab = AppTab.instance;
        } else if ("my_wiyun".equals(currentTabId)) {
            tab = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTabId)) {
            tab = WiYunTab.instance;
        }

        Stack<String> appStack = tabStacks.get(tab);
        if (appStack != null && !appStack.isEmpty()) {
            appStack.pop();
        }

        if (WiGame.hasSession() && switcherHelper != null) {
            switcherHelper.scheduleWelcome();
        }
    }

    /**
     * Empties the stacks of all tabs, not only the current one, and keeps the map for later
     * pushes.
     */
    static void clearStacks() {
        if (tabStacks != null) {
            tabStacks.clear();
        }

        if (WiGame.hasSession() && switcherHelper != null) {
            switcherHelper.scheduleWelcome();
        }
    }

    /**
     * Returns an empty string when the map is gone or when the current tab's stack is missing or
     * empty.
     */
    static String peekStack() {
        if (tabStacks == null) return "";

        Object tab = null;
        if ("app".equals(currentTabId)) {
            tab = AppTab.instance;
        } else if ("my_wiyun".equals(currentTabId)) {
            tab = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTabId)) {
            tab = WiYunTab.instance;
        }

        Stack<String> appStack = tabStacks.get(tab);
        if (appStack != null && !appStack.isEmpty()) {
            return appStack.peek();
        }
        return "";
    }
}
