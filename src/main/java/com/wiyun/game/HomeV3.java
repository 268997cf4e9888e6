/*
 * Hosts a three-tab home screen ("app", "my_wiyun", "wiyun") in which every screen is a child
 * activity started through the LocalActivityManager. Each child's content view is moved into the
 * current tab's panel, and that tab's stack of ScreenEntry records decides what is visible.
 * startActivity2 pushes a screen, popTo removes screens down to a depth, and refreshViews then
 * recomputes the banner, title bar and title from the top of the current stack. Login and exit
 * broadcasts, EventDispatcher responses and ad callbacks update the shared status views. Static
 * fields let other classes reach the live instance, the title views and the per-tab app-name
 * stacks, and onDestroy clears them.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wiyun.game.ad.AdView;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Tabbed home screen; each tab keeps its own stack of embedded child activities.
 */
public class HomeV3 extends ActivityGroup implements View.OnClickListener, TabHost.OnTabChangeListener,
        AdView.AdListener, ActivityLauncher, EventListener {
    /**
     * One screen on a tab stack. uuid is the LocalActivityManager id that popTo uses to destroy
     * the child. view is the child's detached content frame. screenClass and extra are what
     * onSaveInstanceState writes out so the screen can be started again.
     */
    private static final class ScreenEntry {
        String uuid;
        CharSequence title;
        View view;
        Class<?> screenClass;
        Intent extra;
    }

    /**
     * The one outstanding startActivityForResult call. forwarder receives the result in
     * onActivityResult. intent and requestCode are saved across state restore.
     */
    private static final class PendingResult {
        ActivityHost forwarder;
        Intent intent;
        int requestCode;
    }

    private ProgressBar progressBar;
    private TextView offlineText;
    /**
     * Static so code outside this class can reach the banner, title bar and title text. onDestroy
     * nulls all three, and the update methods check for null before using them.
     */
    static View bannerBar;
    private View adBanner;
    static View titleBar;
    private View cloudBanner;
    static TextView titleText;
    private AdView adView;
    private TextSwitcher textSwitcher;

    private ImageButton appTabButton;
    private ImageButton myWiYunTabButton;
    private ImageButton wiYunTabButton;

    private FrameLayout appPanel;
    private FrameLayout myWiYunPanel;
    private FrameLayout wiYunPanel;

    /**
     * Indexed 0 = "app", 1 = "my_wiyun", 2 = "wiyun". Slots start at 0, which is View.VISIBLE,
     * until updateBannerState or updateTitleBarState writes them.
     */
    private int[] bannerVisibilities;
    private int[] titleBarVisibilities;

    private static NoticeBarController statusDisplay;
    /**
     * Per-tab stacks of app names, keyed by the static instance of AppTab, MyWiYunTab or WiYunTab
     * that matches currentTab. pushApp, popApp and peekApp treat a null map as "no data".
     */
    private static Map<Object, Stack<String>> appNameStacks;
    /**
     * Tab name to screen stack. currentStack creates an entry on first use.
     */
    private Map<String, Stack<ScreenEntry>> screenStacks;

    private PendingResult pendingResult;
    /**
     * True from onCreate with saved state until onRestoreInstanceState runs. It stops onTabChanged
     * from pushing a default root screen on top of stacks that are about to be rebuilt.
     */
    private boolean restoring;

    /**
     * Static, so pushApp, popApp and peekApp can choose a stack without an instance. Every stack,
     * panel and visibility lookup depends on it.
     */
    private static String currentTab;

    static Activity contextActivity;

    static HomeV3 instance;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On login, the two network tabs are enabled. If an ad already loaded while logged
            // out, the banner is flipped now (onAdLoaded only flips with a session); otherwise an
            // ad is requested under the same condition onPostCreate uses.
            if ("com.wiyun.game.LOGGED_IN".equals(action)) {
                myWiYunTabButton.setEnabled(true);
                wiYunTabButton.setEnabled(true);

                progressBar.setVisibility(View.GONE);

                adView.setResId(WiGame.getResourceId());
                if (adView.hasAd()) {
                    Utils.flipViews(titleBar, cloudBanner, adBanner);
                } else {
                    if (!TextUtils.isEmpty(WiGame.getResourceId()) || WiGame.isSessionFlag()) {
                        adView.requestAd();
                    }
                }

                statusDisplay.scheduleWelcome();

            } else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
                // A missing status code counts as 400. Only 403 leaves for the account switcher;
                // any other failure shows the offline label in place.
                int sc = intent.getIntExtra("status_code", 400);

                if (sc == 403) {
                    Intent i = new Intent(HomeV3.this, SwitchAccount.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();

                    return;
                }

                offlineText.setVisibility(View.VISIBLE);
                offlineText.setText(R.string.wy_label_offline);

                progressBar.setVisibility(View.GONE);

                statusDisplay.scheduleWelcome();
            } else if ("com.wiyun.game.PLAY_CHALLENGE".equals(action)) {
                // Clears the event dispatcher and registers the sync listener before closing this
                // screen.
                EventDispatcher.getInstance().clear();

                WiGame.registerSyncListener();

                finish();
            } else if ("com.wiyun.game.EXIT".equals(action)) {
                finish();
            } else if ("com.wiyun.game.CLEAR_STACK".equals(action)) {
                // Always clears the "app" tab back to its root screen, whatever tab is showing.
                // currentTab is switched only so that currentStack and currentPanel point at that
                // tab, then restored before the bars are recomputed for the visible tab.
                String oldTab = currentTab;
                currentTab = "app";

                popTo(1);

                currentTab = oldTab;
                updateBannerVisibility();
                updateTitleBarVisibility();
                updateTitle();
            }
        }
    };
    private boolean offlineMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Saved state is restored into WiGame and reinit runs before any views or receivers are
        // set up, so initData and initViews see the restored session.
        setRequestedOrientation(WiGame.serverMode);

        if (savedInstanceState != null) {
            restoring = true;

            WiGame.restoreState(savedInstanceState);

            WiGame.reinit(this);
        }

        if (WiGame.sandboxMode)  {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_home);

        initData();

        initViews();
    }

    /**
     * Runs after onCreate and after any onRestoreInstanceState. It picks one of three start
     * states: offline with the network tabs disabled, no session with tabs disabled and a device
     * login started (the LOGGED_IN and LOGIN_FAILED broadcasts then finish the job), or an
     * existing session.
     */
    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);

        if (offlineMode) {
            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);

            offlineText.setVisibility(View.VISIBLE);
            offlineText.setText(R.string.wy_label_offline);

            progressBar.setVisibility(View.GONE);

            statusDisplay.scheduleWelcome();
        } else if (!WiGame.hasSession()) {
            offlineText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);

            ApiClient.loginDevice(WiGame.getCurrentUserId());
        } else {
            offlineText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            statusDisplay.scheduleWelcome();
        }

        if (!TextUtils.isEmpty(WiGame.getResourceId()) || WiGame.isSessionFlag()) {
            adView.setResId(WiGame.getResourceId());
            adView.setTestMode(WiGame.isSessionFlag());
            adView.setBackgroundColor(WiGame.getRetryCount());
            adView.setTextColor(WiGame.getMaxRetryCount());

            // The first ad request is delayed by 3000 ms rather than made during startup.
            adView.postDelayed(new Runnable() {
                public void run() {
                    adView.requestAd();
                }
            }, 3000);
        }

        // Pending actions from the launch intent run only on a fresh start. After a restore, the
        // rebuilt stacks already hold the screens.
        if (icicle == null) handlePendingAction();
    }

    /**
     * Clears the static fields and the map, and removes the listener, receiver and event handler.
     * Static helpers such as pushApp and handleEvent check for null, so they stop touching this
     * instance after it is gone.
     */
    @Override
    protected void onDestroy() {
        bannerBar = null;
        titleBar = null;
        titleText = null;
        instance = null;
        statusDisplay.release();
        statusDisplay = null;
        appNameStacks.clear();
        appNameStacks = null;
        adView.setListener(null);
        screenStacks.clear();
        pendingResult = null;
        unregisterReceiver(actionReceiver);

        EventDispatcher.getInstance().removeHandler(this);

        WiGame.decreaseActive();

        super.onDestroy();
    }

    /**
     * Passes the result to the child recorded by startActivityForResult2, then drops the record. A
     * result that arrives with nothing pending is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingResult == null) return;
        pendingResult.forwarder.onActivityResult(requestCode, resultCode, data);
        pendingResult = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys are built as tab + "_" + index + "_" + field. For example, an "app" stack of depth
        // 2 writes app_stack_depth = 2, then app_0_class, app_0_extra, app_1_class and
        // app_1_extra.
        outState.putString("current_tab_id", currentTab);
        for (Map.Entry<String, Stack<ScreenEntry>> entry : screenStacks.entrySet()) {
            Stack<ScreenEntry> stack = entry.getValue();
            String tabName = entry.getKey();
            int len = stack.size();
            outState.putInt(tabName + "_" + "stack_depth", len);
            for (int i = 0; i < len; i++) {
                String base = tabName + "_" + i + "_";
                ScreenEntry e = stack.get(i);
                outState.putSerializable(base + "class", e.screenClass);
                outState.putParcelable(base + "extra", e.extra);
            }
        }

        // Only the request code and intent of a pending result are saved. The forwarder is
        // reattached on restore.
        if (pendingResult != null) {
            outState.putInt("prc", pendingResult.requestCode);
            outState.putParcelable("pri", pendingResult.intent);
        }

        WiGame.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Cleared first so that the startActivity2 calls below and the final tab switch behave
        // normally again.
        restoring = false;

        String[] tabs = new String[] { "app", "my_wiyun", "wiyun" };
        // Each tab's screens are started again bottom to top, with currentTab pointing at that
        // tab, so every screen lands in its own stack and panel. A tab with no saved depth reads 0
        // and stays empty until it is opened.
        for (String tab : tabs) {
            currentTab = tab;

            int len = savedInstanceState.getInt(tab + "_" + "stack_depth");
            for (int i = 0; i < len; i++) {
                String base = tab + "_" + i + "_";
                startActivity2((Class<?>) savedInstanceState.getSerializable(base + "class"),
                        (Intent) savedInstanceState.getParcelable(base + "extra"));
            }
        }

        // After the loop the current tab is "wiyun", so the pending result is reattached to the
        // top "wiyun" screen, and only if that screen is an ActivityHost.
        Activity a = getCurrentActivity();
        if (a instanceof ActivityHost) {
            Intent i = savedInstanceState.getParcelable("pri");
            if (i != null) {
                int rc = savedInstanceState.getInt("prc");

                pendingResult = new PendingResult();
                pendingResult.intent = i;
                pendingResult.requestCode = rc;
                pendingResult.forwarder = (ActivityHost) a;
            }
        }

        // The saved tab is selected through onClick, which also fixes panel visibility and button
        // selection. An unknown or missing id falls back to the "app" tab.
        String tabId = savedInstanceState.getString("current_tab_id");
        if ("my_wiyun".equals(tabId)) {
            onClick(myWiYunTabButton);
        } else if ("wiyun".equals(tabId)) {
            onClick(wiYunTabButton);
        } else {
            onClick(appTabButton);
        }
    }

    /**
     * Action 2 opens ScoreList for the leaderboard in "lb_id". The name comes from OfflineConfig
     * when it finds the leaderboard, otherwise the generic leaderboard label is used. Action 3
     * opens LeaderboardList. Any other value, including the default 0, does nothing.
     */
    private void handlePendingAction() {
        Intent i = getIntent();
        int action = i.getIntExtra("pending_action", 0);

        switch (action) {
            case 2:
                String lbId = i.getStringExtra("lb_id");
                Leaderboard lb = OfflineConfig.findLeaderboard(lbId);
                Intent i0 = new Intent();
                i0.putExtra("leaderboard_id", lbId);
                i0.putExtra("leaderboard_name", lb == null ? getString(R.string.wy_label_leaderboard) : lb.getName());
                WiGame.session.startActivity2(ScoreList.class, i0);
                break;

            case 3:
                WiGame.session.startActivity2(LeaderboardList.class, null);
                break;
        }
    }

    private void initData() {
        WiGame.increaseActive();

        // Created before initViews, because onClick(appTabButton) at the end of initViews already
        // pushes the first screen.
        appNameStacks = new HashMap<Object, Stack<String>>();
        screenStacks = new HashMap<String, Stack<ScreenEntry>>();

        bannerVisibilities = new int[3];
        titleBarVisibilities = new int[3];

        offlineMode = getIntent().getBooleanExtra("offline", false);

        IntentFilter filter = new IntentFilter("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        filter.addAction("com.wiyun.game.PLAY_CHALLENGE");
        filter.addAction("com.wiyun.game.EXIT");
        filter.addAction("com.wiyun.game.CLEAR_STACK");
        registerReceiver(actionReceiver, filter);

        EventDispatcher.getInstance().addHandler(this);
    }

    private void initViews() {
        appTabButton = (ImageButton) findViewById(R.id.wy_tab);
        appTabButton.setOnClickListener(this);
        myWiYunTabButton = (ImageButton) findViewById(R.id.wy_tab2);
        myWiYunTabButton.setOnClickListener(this);
        wiYunTabButton = (ImageButton) findViewById(R.id.wy_tab3);
        wiYunTabButton.setOnClickListener(this);

        appPanel = (FrameLayout) findViewById(R.id.wy_panel);
        myWiYunPanel = (FrameLayout) findViewById(R.id.wy_panel2);
        wiYunPanel = (FrameLayout) findViewById(R.id.wy_panel3);

        bannerBar = findViewById(R.id.wy_banner_bar);
        cloudBanner = findViewById(R.id.wy_cloud_banner);
        titleBar = findViewById(R.id.wy_title_bar);
        titleText = (TextView) findViewById(R.id.wy_title);
        offlineText = (TextView) findViewById(R.id.wy_text);
        progressBar = (ProgressBar) findViewById(R.id.wy_progress);
        textSwitcher = (TextSwitcher) findViewById(R.id.wy_text_switcher);
        statusDisplay = new NoticeBarController(textSwitcher);

        textSwitcher.setInAnimation(this, R.anim.wy_push_up_in);
        textSwitcher.setOutAnimation(this, R.anim.wy_push_up_out);
        textSwitcher.setCurrentText(getString(R.string.wy_label_logging_in));

        adBanner = findViewById(R.id.wy_ad_banner);
        adBanner.setVisibility(View.GONE);

        adView = (AdView) findViewById(R.id.wy_ad);
        adView.setListener(this);

        ((Button) findViewById(R.id.wy_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.wy_button2)).setOnClickListener(this);
        ((Button) findViewById(R.id.wy_button3)).setOnClickListener(this);

        // Removes the foreground of the window's own content frame. startActivity2 does the same
        // for every child frame.
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        if (content != null) content.setForeground(null);

        // Set before the first tab is opened, because code that starts screens reaches this group
        // through WiGame.session.
        WiGame.session = this;

        onClick(appTabButton);
    }

    /**
     * Shared by tab clicks and state restore. It sets currentTab first, so that currentStack and
     * currentPanel refer to the new tab. An empty stack gets its root screen (Dashboard, MyWiYun
     * or WiYun) unless a restore is in progress.
     */
    public void onTabChanged(String tabId) {
        currentTab = tabId;
        Stack<ScreenEntry> stack = currentStack();
        if ("app".equals(tabId)) {
            if (stack.isEmpty() && !restoring) startActivity2(Dashboard.class, null);
        } else if ("my_wiyun".equals(tabId)) {
            if (stack.isEmpty() && !restoring) startActivity2(MyWiYun.class, null);

            // User info is requested again only when a session exists, the "my_wiyun" tab is at
            // its root screen, and more than 60000 ms have passed since WiGame.lastSyncTime.
            if (WiGame.hasSession() && System.currentTimeMillis() - WiGame.lastSyncTime > 60000) {
                if (isRootScreen()) {
                    ApiClient.getUserInfo(WiGame.getCurrentUserId());
                }
            }
        } else if ("wiyun".equals(tabId)) {
            if (stack.isEmpty() && !restoring) startActivity2(WiYun.class, null);
        }

        updateBannerVisibility();
        updateTitleBarVisibility();
        updateTitle();

        if (WiGame.hasSession()) {
            statusDisplay.scheduleWelcome();
        }
    }

    public void onAdClicked() {
    }

    /**
     * The title bar is swapped for the ad banner only while logged in. An ad that loads earlier is
     * shown by the LOGGED_IN handler instead.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // onTabChanged runs before the panels are toggled. That order is safe because
        // startActivity2 chooses the panel from currentTab, not from which panel is visible.
        if (id == R.id.wy_tab) {
            onTabChanged("app");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appPanel.setVisibility(View.VISIBLE);
            myWiYunPanel.setVisibility(View.GONE);
            wiYunPanel.setVisibility(View.GONE);
            v.setSelected(true);
        } else if (id  == R.id.wy_tab2) {
            onTabChanged("my_wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appPanel.setVisibility(View.GONE);
            myWiYunPanel.setVisibility(View.VISIBLE);
            wiYunPanel.setVisibility(View.GONE);
            v.setSelected(true);
        } else if (id == R.id.wy_tab3) {
            onTabChanged("wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appPanel.setVisibility(View.GONE);
            myWiYunPanel.setVisibility(View.GONE);
            wiYunPanel.setVisibility(View.VISIBLE);
            v.setSelected(true);
        } else if (id == R.id.wy_button) {
            // The three header buttons close the whole group, pop the current tab to its root
            // screen, or pop one screen.
            finish();
        } else if (id == R.id.wy_button2) {
            WiGame.session.onResume2();
        } else if (id == R.id.wy_button3) {
            WiGame.session.goBack();
        }
    }

    /**
     * Back pops one screen while the tab has more than one. At the root screen the key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Stack<ScreenEntry> stack = currentStack();
            if (stack.size() > 1) {
                popTo(stack.size() - 1);

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Context menus are opened by child screens that set contextActivity. The selection is handed
     * to that child once, and the field is then cleared.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextActivity != null) {
            boolean ret = contextActivity.onContextItemSelected(item);
            contextActivity = null;

            return ret;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, Menu.NONE, R.string.wy_option_item_search_user)
                .setIcon(R.drawable.wy_menu_search_user);
        menu.add(1, 2, Menu.NONE, R.string.wy_option_item_my_friends)
                .setIcon(R.drawable.wy_menu_my_friends);
        menu.add(1, 3, Menu.NONE, R.string.wy_option_item_exit)
                .setIcon(R.drawable.wy_menu_exit);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The whole option group (search, friends, exit) is hidden without a session.
        menu.setGroupVisible(1, WiGame.hasSession());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                openSearchUser();
                break;

            case 2:
                openFriends();
                break;

            case 3:
                exit();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void exit() {
        finish();
    }

    private void openFriends() {
        Intent i = new Intent();
        i.putExtra("user_id", WiGame.getCurrentUserId());
        i.putExtra("username", WiGame.getCurrentUser().getName());
        WiGame.session.startActivity2(FriendList.class, i);
    }

    private void openSearchUser() {
        WiGame.session.startActivity2(SearchUser.class, null);
    }

    /**
     * A successful type 15 updates notices only for the current user. Each hint is added only for
     * a positive count, so the array may be empty.
     */
    public void handleEvent(Response e) {
        // Only type 15 is handled. The array is built in the order friends, sharing, messages,
        // system notices.
        switch (e.type) {
            case 15:
                String userId = e.getParam("user_id");
                if (!e.failed && TextUtils.equals(WiGame.getCurrentUserId(), userId)) {
                    List<String> notices = new ArrayList<String>();
                    User me = (User) e.data;

                    int n = me.getPendingFriendCount();
                    if (n > 0) {
                        notices.add(String.format(getString(R.string.wy_label_my_friends_hint2), n));
                    }
                    n = me.getPendingSharingCount();
                    if (n > 0) {
                        notices.add(String.format(getString(R.string.wy_label_my_games_hint2), n));
                    }
                    n = me.getUnreadMessageCount();
                    if (n > 0) {
                        notices.add(String.format(getString(R.string.wy_label_my_message_hint2), n));
                    }
                    n = me.getNoticeCount();
                    if (n > 0) {
                        notices.add(String.format(getString(R.string.wy_label_system_notice_hint2), n));
                    }

                    if (statusDisplay != null)
                        statusDisplay.setNotices(notices.toArray(new String[notices.size()]));
                }
                break;
        }
    }

    /**
     * Pushes onto the app-name stack of the current tab, creating it on first use. If currentTab
     * matches no tab, the key is null, which HashMap allows.
     */
    static void pushApp(String name) {
        if (appNameStacks == null) return;

        Object k = null;
        if ("app".equals(currentTab)) {
            k = AppTab.instance;
        } else if ("my_wiyun".equals(currentTab)) {
            k = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTab)) {
            k = WiYunTab.instance;
        }
        Stack<String> stack = appNameStacks.get(k);
        if (stack == null) {
            stack = new Stack<String>();
            appNameStacks.put(k, stack);
        }
        stack.push(name);

        if (WiGame.hasSession() && statusDisplay != null) {
            statusDisplay.scheduleWelcome();
        }
    }

    /**
     * Popping an empty or missing stack is a no-op.
     */
    static void popApp() {
        if (appNameStacks == null) return;

        Object k = null;
        if ("app".equals(currentTab)) {
            k = AppTab.instance;
        } else if ("my_wiyun".equals(currentTab)) {
            k = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTab)) {
            k = WiYunTab.instance;
        }
        Stack<String> stack = appNameStacks.get(k);
        if (stack != null && !stack.isEmpty()) stack.pop();

        if (WiGame.hasSession() && statusDisplay != null) {
            statusDisplay.scheduleWelcome();
        }
    }

    static void clearApps() {
        if (appNameStacks != null) appNameStacks.clear();

        if (WiGame.hasSession() && statusDisplay != null) {
            statusDisplay.scheduleWelcome();
        }
    }

    /**
     * Returns "" when the map is gone, the stack is missing, or the stack is empty.
     */
    static String peekApp() {
        if (appNameStacks == null) return "";

        Object k = null;
        if ("app".equals(currentTab)) {
            k = AppTab.instance;
        } else if ("my_wiyun".equals(currentTab)) {
            k = MyWiYunTab.instance;
        } else if ("wiyun".equals(currentTab)) {
            k = WiYunTab.instance;
        }
        Stack<String> stack = appNameStacks.get(k);
        return stack == null || stack.isEmpty() ? "" : stack.peek();
    }

    /**
     * popTo(1) keeps only the bottom entry, so the current tab returns to its root screen.
     */
    public void onResume2() {
        popTo(1);
    }

    public Context getContext() {
        return this;
    }

    /**
     * Never removes the root screen: with one screen or none this does nothing.
     */
    public void goBack() {
        Stack<ScreenEntry> stack = currentStack();
        int n = stack.size();
        if (n > 1) popTo(n - 1);
    }

    /**
     * Starts the child under a fresh random UUID, which is also put in the intent as "uuid". The
     * child's content frame is then detached from the child's own window and added to the current
     * tab's panel. If the child has no decor view or content frame, it returns without pushing an
     * entry.
     */
    public void startActivity2(Class<?> klass, Intent extra) {
        // A supplied intent is changed in place (class and "uuid" added) and stored as extra. A
        // null argument stores null, so a restored screen also starts with a fresh empty intent.
        Intent intent = extra == null ? new Intent() : extra;
        intent.setClass(this, klass);

        String uuid = UUID.randomUUID().toString();
        intent.putExtra("uuid", uuid);
        Window a = getLocalActivityManager().startActivity(uuid, intent);
        View view = a != null ? a.getDecorView() : null;
        if (view == null) return;

        FrameLayout frame = (FrameLayout) view.findViewById(android.R.id.content);
        if (frame == null) return;

        frame.setForeground(null);

        ((ViewGroup) frame.getParent()).removeView(frame);

        Context ctx = a != null ? a.getContext() : null;
        CharSequence title = null;
        if (ctx instanceof Activity) {
            title = ((Activity) ctx).getTitle();
        }

        Stack<ScreenEntry> stack = currentStack();
        ScreenEntry lastScreen = stack.isEmpty() ? null : stack.peek();
        ScreenEntry screen = new ScreenEntry();
        screen.uuid = uuid;
        screen.screenClass = klass;
        screen.extra = extra;
        screen.view = frame;
        screen.title = title;
        stack.push(screen);

        if (screen.view != null) {
            screen.view.setVisibility(View.VISIBLE);
            screen.view.setFocusableInTouchMode(true);
            ((ViewGroup) screen.view).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        // Only the previous top is hidden. Lower entries are already GONE from earlier pushes.
        if (lastScreen != null) {
            lastScreen.view.setVisibility(View.GONE);
        }

        currentPanel().addView(screen.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        screen.view.requestFocus();

        refreshViews();
    }

    /**
     * Records the forwarder before starting, so onActivityResult can route the result back. A
     * second call before a result arrives replaces the earlier record.
     */
    public void startActivityForResult2(ActivityHost forwarder, Intent intent, int requestCode) {
        PendingResult r = new PendingResult();
        r.forwarder = forwarder;
        r.intent = intent;
        r.requestCode = requestCode;
        pendingResult = r;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Searches from the top for the nearest entry whose class matches the finishing child, and
     * removes it along with everything above it. For example, in [Dashboard, ScoreList, Profile],
     * ScoreList finishing is found at index 1, and popTo(1) removes Profile and ScoreList. A match
     * at index 0 finishes the whole group; no match does nothing.
     */
    public void finishFromChild(Activity child) {
        Stack<ScreenEntry> stack = currentStack();
        int n = stack.size();
        int loc = -1;
        for (int i = n - 1; i >= 0; i--) {
            ScreenEntry screen = stack.get(i);
            if (screen.screenClass == child.getClass()) {
                loc = i;
                break;
            }
        }

        if (loc == -1) return;
        if (loc == 0) {
            finish();
            return;
        }

        popTo(loc);
    }

    /**
     * Keeps the bottom num entries and destroys the rest from the top down, removing each child
     * activity and its view. For example, with size 4, popTo(1) pops indices 3, 2 and 1. A num at
     * or above the size removes nothing but still refreshes.
     */
    protected void popTo(int num) {
        Stack<ScreenEntry> stack = currentStack();
        int n = stack.size();
        for (int i = n - 1; i >= num; i--) {
            ScreenEntry screen = stack.pop();
            getLocalActivityManager().destroyActivity(screen.uuid, true);
            currentPanel().removeView(screen.view);
        }

        ScreenEntry current = stack.isEmpty() ? null : stack.peek();
        if (current != null) {
            current.view.setVisibility(View.VISIBLE);
            current.view.requestFocus();
        }

        refreshViews();
    }

    /**
     * State must be updated before visibility, because the update methods read the arrays that the
     * state methods write.
     */
    private void refreshViews() {
        updateBannerState();
        updateBannerVisibility();
        updateTitleBarState();
        updateTitleBarVisibility();
        updateTitle();
    }

    /**
     * Never returns null. A tab seen for the first time gets an empty stack stored under its name.
     */
    private Stack<ScreenEntry> currentStack() {
        Stack<ScreenEntry> stack = screenStacks.get(currentTab);
        if (stack == null) {
            stack = new Stack<ScreenEntry>();
            screenStacks.put(currentTab, stack);
        }
        return stack;
    }

    /**
     * Any tab name other than "my_wiyun" or "wiyun" maps to the app panel.
     */
    private FrameLayout currentPanel() {
        if ("my_wiyun".equals(currentTab)) {
            return myWiYunPanel;
        }
        if ("wiyun".equals(currentTab)) {
            return wiYunPanel;
        }
        return appPanel;
    }

    private void updateBannerVisibility() {
        if (bannerBar != null) {
            bannerBar.setVisibility(bannerVisibility());
        }
    }

    private void updateTitleBarVisibility() {
        if (titleBar != null) {
            titleBar.setVisibility(titleBarVisibility());
        }
    }

    private void updateTitle() {
        if (titleText != null) {
            titleText.setText(currentTitle());
        }
    }

    /**
     * An unknown tab hides the bar.
     */
    private int bannerVisibility() {
        if ("app".equals(currentTab)) {
            return bannerVisibilities[0];
        }
        if ("my_wiyun".equals(currentTab)) {
            return bannerVisibilities[1];
        }
        if ("wiyun".equals(currentTab)) {
            return bannerVisibilities[2];
        }
        return View.GONE;
    }

    private int titleBarVisibility() {
        if ("app".equals(currentTab)) {
            return titleBarVisibilities[0];
        }
        if ("my_wiyun".equals(currentTab)) {
            return titleBarVisibilities[1];
        }
        if ("wiyun".equals(currentTab)) {
            return titleBarVisibilities[2];
        }
        return View.GONE;
    }

    /**
     * The banner shows only on the root screen of "app" and "wiyun", and never on "my_wiyun".
     */
    private void updateBannerState() {
        if ("app".equals(currentTab)) {
            bannerVisibilities[0] = isRootScreen() ? View.VISIBLE : View.GONE;
        } else if ("my_wiyun".equals(currentTab)) {
            bannerVisibilities[1] = View.GONE;
        } else if ("wiyun".equals(currentTab)) {
            bannerVisibilities[2] = isRootScreen() ? View.VISIBLE : View.GONE;
        }
    }

    /**
     * The title bar is the inverse of the root check: hidden on a tab's root screen, shown once a
     * screen is pushed above it.
     */
    private void updateTitleBarState() {
        if ("app".equals(currentTab)) {
            titleBarVisibilities[0] = isRootScreen() ? View.GONE : View.VISIBLE;
        } else if ("my_wiyun".equals(currentTab)) {
            titleBarVisibilities[1] = isRootScreen() ? View.GONE : View.VISIBLE;
        } else if ("wiyun".equals(currentTab)) {
            titleBarVisibilities[2] = isRootScreen() ? View.GONE : View.VISIBLE;
        }
    }

    /**
     * The title is the one captured from the child activity when it was started. An empty stack
     * yields null.
     */
    private CharSequence currentTitle() {
        Stack<ScreenEntry> stack = currentStack();
        ScreenEntry screen = stack.isEmpty() ? null : stack.peek();
        return screen == null ? null : screen.title;
    }

    /**
     * An empty stack also counts as root.
     */
    protected boolean isRootScreen() {
        Stack<ScreenEntry> stack = currentStack();
        return stack.size() <= 1;
    }
}
