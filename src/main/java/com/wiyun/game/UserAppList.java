/*
 * Shows one user's list in two modes: tab 1 lists that user's apps and tab 2 lists game
 * invitations, with a tab bar only when the user is the signed-in one. Each load goes through
 * ApiClient in pages of 25 and stores the returned id in pendingRequestId. Replies come back
 * through EventDispatcher into onEvent (page replies) or handleEvent (clear and favorite replies),
 * which post their list changes to the UI thread and call refreshList. AppListAdapter turns
 * positions into rows through getItemType and getItemAt, so those two methods and getCount must
 * agree on one layout. Row images come from bitmapCache and are reloaded when an image-download
 * broadcast names a cached key.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.App;
import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the tab buttons as their click listener and receives server replies through both event
 * interfaces; the registrations made in initState are removed in onDestroy.
 */
public class UserAppList extends ListActivity implements View.OnClickListener, EventListener, EventListener2 {
    private FrameLayout contentFrame;
    private Button tabButton1, tabButton2;
    /**
     * Which tab is showing: 1 for apps, 2 for invitations. It comes from init_tab_id and defaults
     * to 1. Every check on it tests only for 1, so any other value is treated as the invitation
     * tab.
     */
    private int tabMode;
    private String userId;
    private String username;
    private String avatarUrl;
    /**
     * True when userId equals the signed-in user's id. It chooses between own-app rows and
     * compared-app rows with a header row. It also decides whether the tab bar and the app context
     * menu appear.
     */
    private boolean isSelf;
    private RelativeTimeFormatter textFormatter;
    /**
     * Id returned by the latest ApiClient call. Replies whose timestamp differs come from another
     * request, so they never hide the loading indicator or show a toast here.
     */
    private long pendingRequestId;
    private List<App> myApps;
    private List<AppMessage> invitations;
    /**
     * Server-reported total for the current tab, set from each page reply. loadMore and the load
     * hint compare it with the loaded list size to decide whether more remain. A tab switch resets
     * it to 0.
     */
    private int totalCount;
    /**
     * Avatars and app icons shared by all rows; onDestroy recycles and clears them after detaching
     * the adapter.
     */
    private Map<String, Bitmap> bitmapCache;
    /**
     * Raised just before openContextMenu on a row click, so onCreateContextMenu keeps the position
     * stored by onListItemClick instead of reading it from the menu info. It is cleared once the
     * menu is built.
     */
    private boolean pendingContextMenu;
    /**
     * Row position the current context menu acts on; every menu action fetches its item with
     * getItemAt(selectedPosition).
     */
    private int selectedPosition;

    /**
     * initState runs before initViews because initViews reads tabMode and isSelf, which initState
     * computes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_user_app_list);
        initState();
        initViews();
    }

    /**
     * Starts the first page load for the initial tab. contentFrame was set by initViews during
     * onCreate, so the loading indicator has a frame to attach to.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.showLoading(contentFrame);
        if (tabMode == 1) {
            pendingRequestId = ApiClient.getUserApps(userId, false, 0, 25);
        } else {
            pendingRequestId = ApiClient.getGameInvitations(0, 25);
        }
    }

    /**
     * The adapter is detached before the bitmaps it draws are recycled. The receiver and the
     * dispatcher listener and handler from initState are also removed here.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        EventDispatcher.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Returning false turns off the search key on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Reads the target user from the user_id, username and avatar_url extras, and the initial tab
     * from init_tab_id.
     */
    private void initState() {
        myApps = new ArrayList<App>();
        invitations = new ArrayList<AppMessage>();
        bitmapCache = new HashMap<String, Bitmap>();
        textFormatter = new RelativeTimeFormatter(true);

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatarUrl = intent.getStringExtra("avatar_url");
        // A missing user_id extra makes equals return false, so the screen then uses the
        // other-user layout.
        isSelf = WiGame.getCurrentUserId().equals(userId);
        tabMode = intent.getIntExtra("init_tab_id", 1);
        if (isSelf) {
            setTitle(R.string.wy_title_my_games);
        } else {
            setTitle(String.format(getString(R.string.wy_title_x_games), intent.getStringExtra("username")));
        }

        // Each registration here is paired with a removal in onDestroy.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
        EventDispatcher.getInstance().addHandler(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        tabButton1 = (Button) findViewById(R.id.wy_button);
        tabButton1.setOnClickListener(this);
        tabButton1.setSelected(tabMode == 1);
        tabButton2 = (Button) findViewById(R.id.wy_button2);
        tabButton2.setOnClickListener(this);
        tabButton2.setSelected(tabMode == 2);
        // Another user's list has no tab bar, so it stays on whichever tab init_tab_id chose.
        findViewById(R.id.wy_tab_bar).setVisibility(isSelf ? View.VISIBLE : View.GONE);

        // The same menu builder serves both long presses and the openContextMenu calls made from
        // row clicks.
        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(new AppListAdapter());
    }

    /**
     * Redraws the rows from the current lists. It is called after every change to myApps,
     * invitations, totalCount or a cached bitmap. It does nothing once onDestroy has cleared the
     * adapter.
     */
    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Skips entries that are null or already recycled, then empties the map so later lookups miss.
     */
    private void recycleBitmaps() {
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    // Row types: 1 own app, 2 load hint, 3 help text, 4 user header, 5 invitation, 6 compared app
    private int getItemType(int position) {
        // Must match AppListAdapter.getCount. Signed-in user with 3 apps: count is 4, positions
        // 0-2 are own apps and 3 is the load hint. Another user with 3 apps: count is 5, position
        // 0 is the header, 1-3 are compared apps and 4 is the load hint. With no invitations on
        // the signed-in user's tab 2, the single row is help text instead of a load hint.
        if (isSelf) {
            if (tabMode == 1) {
                return position < myApps.size() ? 1 : 2;
            } else {
                if (invitations.isEmpty()) {
                    return 3;
                }
                return position < invitations.size() ? 5 : 2;
            }
        } else {
            if (tabMode == 1) {
                switch (position) {
                    case 0:
                        return 4;
                    default:
                        return (position - 1) < myApps.size() ? 6 : 2;
                }
            } else {
                return position < invitations.size() ? 5 : 2;
            }
        }
    }

    /**
     * Follows the same layout as getItemType. It returns an App for types 1 and 6, shifted by one
     * past the header for another user. It returns an AppMessage for type 5 and the
     * no-games-shared string for type 3. The header and the load hint get null.
     */
    private Object getItemAt(int position) {
        if (isSelf) {
            if (tabMode == 1) {
                return position < myApps.size() ? myApps.get(position) : null;
            } else {
                if (invitations.isEmpty()) {
                    return getString(R.string.wy_label_no_game_shared);
                }
                return position < invitations.size() ? invitations.get(position) : null;
            }
        } else {
            if (tabMode == 1) {
                switch (position) {
                    case 0:
                        return null;
                    default:
                        return (position - 1) < myApps.size() ? myApps.get(position - 1) : null;
                }
            } else {
                return position < invitations.size() ? invitations.get(position) : null;
            }
        }
    }

    /**
     * Builds the menu for selectedPosition. A long press takes its position from the menu info. A
     * row click has already set the position and raised pendingContextMenu, so the menu info is
     * skipped then. Own-app rows get a favorite toggle plus dashboard and share. Invitation rows
     * get view, clear and clear all. Every other row type leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (acmi != null && !pendingContextMenu) {
            selectedPosition = acmi.position;
        }

        switch (getItemType(selectedPosition)) {
            case 1:
                if (isSelf) {
                    if (!WiGame.hasDensityDpi) {
                        HomeV3.contextActivity = this;
                    }
                    App app = (App) getItemAt(selectedPosition);
                    // The favorite item follows the app's current flag: id 2 removes a favorite,
                    // id 1 adds one.
                    if (app.isFavorite()) {
                        menu.add(0, 2, 0, R.string.wy_context_item_remove_from_favorite);
                    } else {
                        menu.add(0, 1, 0, R.string.wy_context_item_add_to_favorite);
                    }
                    menu.add(0, 5, 0, R.string.wy_context_item_enter_app_dashboard);
                    menu.add(0, 6, 0, R.string.wy_context_item_share_app);
                }
                break;

            case 5:
                if (!WiGame.hasDensityDpi) {
                    HomeV3.contextActivity = this;
                }
                menu.add(0, 7, 0, R.string.wy_context_item_view_app);
                menu.add(0, 3, 0, R.string.wy_context_item_clear);
                menu.add(0, 4, 0, R.string.wy_context_item_clear_all);
                break;
        }
        // Cleared here so that the next long press reads its own position from the menu info.
        pendingContextMenu = false;
    }

    /**
     * Menu ids map to actions: 1 add favorite, 2 remove favorite, 3 clear one invitation, 4 clear
     * all, 5 open dashboard, 6 share, 7 view app. Any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                addFavorite();
                break;
            case 2:
                removeFavorite();
                break;
            case 3:
                clearInvitation();
                break;
            case 4:
                clearAllInvitations();
                break;
            case 5:
                openDashboard();
                break;
            case 6:
                shareApp();
                break;
            case 7:
                openInvitationDetail();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the invited app's detail screen and asks the server to clear that invitation. That
     * request is not stored in pendingRequestId and shows no loading indicator, so its reply is
     * not handled as the pending one.
     */
    private void openInvitationDetail() {
        AppMessage msg = (AppMessage) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", msg.getAppId());
        intent.putExtra("app_name", msg.getAppName());
        WiGame.session.startActivity2(AppDetail.class, intent);
        ApiClient.clearInvitations(msg.getId());
    }

    /**
     * Passing null asks to clear every invitation. The request becomes pending so handleEvent
     * reacts to its reply.
     */
    private void clearAllInvitations() {
        Utils.showLoading(contentFrame);
        pendingRequestId = ApiClient.clearInvitations(null);
    }

    private void shareApp() {
        App app = (App) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", app.getId());
        intent.putExtra("app_name", app.getName());
        WiGame.session.startActivity2(ShareGame.class, intent);
    }

    private void openDashboard() {
        App app = (App) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", app.getId());
        intent.putExtra("app_name", app.getName());
        WiGame.session.startActivity2(Dashboard.class, intent);
    }

    /**
     * clearInvitation, removeFavorite and addFavorite each show the loading indicator and record
     * their request as pending. handleEvent then hides the indicator or toasts only for that
     * reply.
     */
    private void clearInvitation() {
        AppMessage msg = (AppMessage) getItemAt(selectedPosition);
        Utils.showLoading(contentFrame);
        pendingRequestId = ApiClient.clearInvitations(msg.getId());
    }

    private void removeFavorite() {
        App app = (App) getItemAt(selectedPosition);
        Utils.showLoading(contentFrame);
        pendingRequestId = ApiClient.removeAppFromFavorite(app.getId());
    }

    private void addFavorite() {
        App app = (App) getItemAt(selectedPosition);
        Utils.showLoading(contentFrame);
        pendingRequestId = ApiClient.addAppToFavorite(app.getId(), null);
    }

    /**
     * Own-app and invitation rows open the same context menu as a long press, and the load hint
     * fetches the next page. The header and help rows do nothing on click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectedPosition = position;
        switch (getItemType(position)) {
            case 1:
                pendingContextMenu = true;
                openContextMenu(l);
                break;
            case 2:
                loadMore();
                break;
            case 5:
                pendingContextMenu = true;
                openContextMenu(l);
                break;
            // A non-negative getMyScore leads to the dashboard, a negative one to the app detail
            // screen. This matches whether getCompareView shows the score or imageView2.
            case 6: {
                App app = (App) getItemAt(position);
                if (app.getMyScore() >= 0) {
                    Intent intent = new Intent();
                    intent.putExtra("app_id", app.getId());
                    intent.putExtra("app_name", app.getName());
                    WiGame.session.startActivity2(Dashboard.class, intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("app_id", app.getId());
                    intent.putExtra("app_name", app.getName());
                    WiGame.session.startActivity2(AppDetail.class, intent);
                }
                break;
            }
        }
    }

    /**
     * Requests the next 25 from an offset equal to the number already loaded, only while fewer
     * than totalCount are loaded. Example: with totalCount 60 and 50 apps loaded it asks for
     * offset 50, count 25. With 60 loaded nothing is sent and no loading indicator appears.
     */
    private void loadMore() {
        if (tabMode == 1) {
            if (totalCount > myApps.size()) {
                Utils.showLoading(contentFrame);
                pendingRequestId = ApiClient.getUserApps(userId, false, myApps.size(), 25);
            }
        } else {
            if (invitations.size() < totalCount) {
                Utils.showLoading(contentFrame);
                pendingRequestId = ApiClient.getGameInvitations(invitations.size(), 25);
            }
        }
    }

    /**
     * Linear scan of the loaded apps that returns the first with the given id. Returns null when
     * that app is not among the pages loaded so far.
     */
    private App findAppById(String appId) {
        for (App app : myApps) {
            if (app.getId().equals(appId)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Reacts only to the two tab buttons. A press on the tab already selected is ignored, so the
     * list is not reloaded.
     */
    public void onClick(View v) {
        int id = v.getId();

        if (id != R.id.wy_button && id != R.id.wy_button2) {
            return;
        }

        if (v.isSelected()) {
            return;
        }

        tabButton1.setSelected(false);
        tabButton2.setSelected(false);
        v.setSelected(true);

        // The new tab's list and totalCount are emptied and redrawn before the request, so only
        // the load hint shows while loading. Replacing pendingRequestId makes onEvent drop any
        // reply still due for the old tab. Example: pressing tab 2 while an apps page is in
        // flight, the late apps reply carries the old id and is ignored.
        if (id == R.id.wy_button) {
            Utils.showLoading(contentFrame);
            tabMode = 1;
            totalCount = 0;
            myApps.clear();
            refreshList();
            pendingRequestId = ApiClient.getUserApps(userId, false, 0, 25);
        } else {
            Utils.showLoading(contentFrame);
            tabMode = 2;
            totalCount = 0;
            invitations.clear();
            refreshList();
            pendingRequestId = ApiClient.getGameInvitations(0, 25);
        }
    }

    /**
     * Handles reply types 36, 37 and 38. The loading indicator and toasts depend on
     * pendingRequestId, and all view and list work is posted to the UI thread.
     */
    public void handleEvent(final Response response) {
        switch (response.type) {
            case 36: {
                if (response.failed) {
                    // A failure shows the server message only when it answers the pending request;
                    // failures of other requests are dropped with no message.
                    if (response.timestamp == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                }

                // On success the invitation list is emptied whichever request this answers. Only
                // for the pending request is page 0 reloaded, and that reload becomes the new
                // pending request, so its onEvent reply hides the loading indicator. In that case
                // the signed-in user's info is also requested again.
                runOnUiThread(new Runnable() {
                    public void run() {
                        totalCount = 0;
                        invitations.clear();
                        refreshList();
                        if (response.timestamp == pendingRequestId) {
                            pendingRequestId = ApiClient.getGameInvitations(0, 25);
                            ApiClient.getUserInfo(WiGame.getCurrentUserId());
                        }
                    }
                });
                break;
            }

            case 37: {
                if (response.failed) {
                    if (response.timestamp == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                }

                // The flag is set only when this screen shows the signed-in user's own apps and
                // the app named by favorite_app_id is loaded. The toast appears only for the
                // pending request, so a reply to another request can update a row silently.
                if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            App app = findAppById(response.getParam("favorite_app_id"));
                            if (app != null) {
                                app.setFavorite(true);
                                refreshList();
                            }
                        }
                    });
                }
                if (response.timestamp == pendingRequestId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(UserAppList.this, R.string.wy_toast_app_is_added_to_favorited, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }

            case 38: {
                if (response.failed) {
                    if (response.timestamp == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                }
                // Mirrors the type 37 branch, but clears the favorite flag and shows the removal
                // toast.
                if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            App app = findAppById(response.getParam("favorite_app_id"));
                            if (app != null) {
                                app.setFavorite(false);
                                refreshList();
                            }
                        }
                    });
                }
                if (response.timestamp == pendingRequestId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(UserAppList.this, R.string.wy_toast_app_is_removed_from_favorite, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles page replies, and only the one matching pendingRequestId. A failed page shows the
     * server message and closes the activity. A successful page is appended, sets totalCount and
     * hides the loading indicator.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 32: {
                if (response.timestamp == pendingRequestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    }

                    // The page is appended, not replacing the list, because loadMore requests each
                    // page from an offset equal to the current size. Example: a first page of 25
                    // with totalCount 60 leaves 25 items and a load hint offering 25 more.
                    final List<App> apps = (List<App>) response.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            totalCount = response.totalCount;
                            myApps.addAll(apps);
                            Utils.hideLoading(contentFrame);
                            refreshList();
                        }
                    });
                }
                break;
            }

            case 34: {
                if (response.timestamp == pendingRequestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    }

                    final List<AppMessage> msgs = (List<AppMessage>) response.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            totalCount = response.totalCount;
                            invitations.addAll(msgs);
                            Utils.hideLoading(contentFrame);
                            refreshList();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Holds a row's views as its tag. viewType records which layout built the row, so a recycled
     * row of another type is inflated anew rather than reused. Each layout fills only the fields
     * it uses.
     */
    private static final class ViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        TextView captionView;
        ImageView imageView;
        ImageView imageView2;
        ImageView imageView3;
        ImageView imageView4;
    }

    /**
     * Builds rows for the current tab from the activity's getItemType and getItemAt; getItem
     * returns null and is not used by this class.
     */
    private final class AppListAdapter extends BaseAdapter {
        /**
         * One row per loaded item plus the trailing load hint, plus the header row for another
         * user's apps. Own apps: 0 loaded gives 1, 3 loaded gives 4. Another user with 3 apps
         * gives 5. Invitations: 2 give 3, none gives 1, which is help text for the signed-in user
         * and a load hint otherwise.
         */
        public int getCount() {
            if (tabMode == 1) {
                return myApps.isEmpty() ? (
                        isSelf ? 1 : 2) : myApps.size() + (isSelf ? 1 : 2);
            } else {
                return invitations.size() + 1;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each builder reuses convertView only when its ViewHolder carries the same viewType. A
         * type outside 1-6 throws.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
                case 1:
                    return getStyleView(convertView, parent, (App) getItemAt(position));

                case 2:
                    return getLoadHintView(convertView, parent);

                case 3:
                    return getHelpView(convertView, parent, (String) getItemAt(position));

                case 4:
                    return getAppUserView(convertView, parent);

                case 5:
                    return getInvitationView(convertView, parent, (AppMessage) getItemAt(position));

                case 6:
                    return getCompareView(convertView, parent, (App) getItemAt(position));

                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        /**
         * Fills the recommendation text from the sender's name and the app name, the formatted
         * send time and the message. The sender's avatar and the app icon come from the shared
         * cache under the p_ and app_ prefixes.
         */
        private View getInvitationView(View convertView, ViewGroup parent, AppMessage msg) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 5) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_game_invitation, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 5;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.captionView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.imageView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.imageView2 = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.titleView.setText(String.format(getString(R.string.wy_label_x_recommend_y), msg.getUsername(), msg.getAppName()));
            vh.subtitleView.setText(textFormatter.format(UserAppList.this, msg.getSentTime()));
            vh.captionView.setText(msg.getMessage());

            vh.imageView.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false,
                    "p_", msg.getUserId(), msg.getAvatarUrl()));

            vh.imageView2.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false,
                    "app_", msg.getAppId(), msg.getAppIcon()));
            return convertView;
        }

        /**
         * Header row for another user's apps: a title with their name, and their avatar beside the
         * signed-in user's avatar.
         */
        private View getAppUserView(View convertView, ViewGroup parent) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 4) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_app_user, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 4;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.imageView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.imageView2 = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.titleView.setText(String.format(getString(R.string.wy_label_x_games), username));
            vh.imageView.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false,
                    "p_", userId, avatarUrl));

            User user = WiGame.getCurrentUser();
            vh.imageView2.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false,
                    "p_", user.getId(), user.getAvatarUrl()));
            return convertView;
        }

        /**
         * Shows the app's name, icon and getScore. A non-negative getMyScore is shown in place of
         * imageView2; otherwise the image shows and the score is hidden. Both branches set
         * visibility, so a recycled row never keeps the previous app's state; the favorite and
         * highlight images follow the app's flags the same way.
         */
        private View getCompareView(View convertView, ViewGroup parent, App app) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 6) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_app_compare, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 6;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.captionView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.imageView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.imageView2 = (ImageView) convertView.findViewById(R.id.wy_image2);
                vh.imageView3 = (ImageView) convertView.findViewById(R.id.wy_image3);
                vh.imageView4 = (ImageView) convertView.findViewById(R.id.wy_image5);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.captionView.setText(app.getName());
            vh.imageView4.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false,
                    "app_", app.getId(), app.getIconUrl()));

            vh.titleView.setText(String.valueOf(app.getScore()));
            vh.imageView.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);
            if (app.getMyScore() >= 0) {
                vh.subtitleView.setText(String.valueOf(app.getMyScore()));
                vh.subtitleView.setVisibility(View.VISIBLE);
                vh.imageView2.setVisibility(View.GONE);
            } else {
                vh.subtitleView.setVisibility(View.GONE);
                vh.imageView2.setVisibility(View.VISIBLE);
            }
            vh.imageView3.setVisibility(app.isHighlighted() ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * Own-app row: name, score and icon. The favorite marker's visibility is set on every
         * bind, so a recycled row does not keep another app's marker.
         */
        private View getStyleView(View convertView, ViewGroup parent, App app) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_app_style1, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 1;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.imageView2 = (ImageView) convertView.findViewById(R.id.wy_image2);
                vh.imageView3 = (ImageView) convertView.findViewById(R.id.wy_image3);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.titleView.setText(app.getName());
            vh.subtitleView.setText(String.valueOf(app.getScore()));

            vh.imageView2.setImageBitmap(Utils.loadImage(UserAppList.this, bitmapCache, false, "app_", app.getId(), app.getIconUrl()));

            vh.imageView3.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private View getHelpView(View convertView, ViewGroup parent, String content) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_help, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 3;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(vh);
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.titleView.setText(content);
            return convertView;
        }

        /**
         * Shows how many the next loadMore would fetch and how far the list has got. Example: 50
         * of 60 loaded gives next 10 and 50 of 60, while 60 of 60 gives the no-more label. Before
         * the first reply totalCount is 0, so it shows the no-more label and 0 of 0.
         */
        private View getLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflate = LayoutInflater.from(UserAppList.this);
                convertView = inflate.inflate(R.layout.wy_list_item_load_hint, null);
                ViewHolder vh = new ViewHolder();
                vh.viewType = 2;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            int count = tabMode == 1 ? myApps.size() : invitations.size();
            if (count < totalCount) {
                int nextCount = Math.min(totalCount - count, 25);
                vh.titleView.setText(String.format(getString(R.string.wy_label_load_next_x_more), nextCount));
            } else {
                vh.titleView.setText(R.string.wy_label_no_more_to_load);
            }
            vh.subtitleView.setText(String.format(getString(R.string.wy_label_showing_x_of_y), count, totalCount));
            return convertView;
        }
    }

    /**
     * Acts only when the cache already holds a key built by joining image_type and image_id, the
     * same pairing of prefix and id that rows pass to Utils.loadImage. It then reloads that image
     * with the true flag and no url, and redraws the list on the UI thread.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                String normalId = type + id;
                if (bitmapCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(UserAppList.this, bitmapCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };
}
