/*
 * Shows a two-row menu for one app: share the app, and add it to or remove it from favorites. The
 * app comes from the Intent or, when no id is passed, from the current user's last app. After
 * creation, ApiClient.queryMyApp loads whether the app is a favorite, and taps on the second row
 * send add or remove requests. Results come back through two dispatcher callbacks: onEvent for the
 * query and handleEvent for favorite changes. Each successful result updates isFavorite and calls
 * refreshMenu, which redraws the rows so the second row's label, icon and action follow the flag.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.App;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class FanClub extends ListActivity implements EventListener, EventListener2 {
    private String appId;
    private String appName;
    private FrameLayout contentFrame;
    /**
     * Drives both the second row's look and its action. Event callbacks set it before they post a
     * redraw.
     */
    private boolean isFavorite;
    /**
     * Return value of the most recent ApiClient call made here, compared with response.timestamp
     * in handleEvent to tell whether a response answers it.
     */
    private long lastRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_fan_club);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay stays until the query's result or a failure is handled in a callback.
        Utils.showLoading(contentFrame);
        lastRequestId = ApiClient.queryMyApp(appId);
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        // Removes both registrations made in readIntentExtras, each under its own interface.
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");
        // With no app id in the Intent, both the id and the name come from the user's last app, so
        // a launch without extras still targets an app.
        if (TextUtils.isEmpty(appId)) {
            appId = WiGame.getCurrentUser().getLastAppId();
            appName = WiGame.getCurrentUser().getLastAppName();
        }
        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        setListAdapter(new FanClubAdapter());
    }

    // 1 = add to favorites, 2 = remove from favorites, 3 = share app
    private int getMenuItemType(int position) {
        switch (position) {
            case 0:
                return 3;

            case 1:
                return isFavorite ? 2
                        : 1;
        }
        return -1;
    }

    private Object getMenuLabel(int position) {
        switch (position) {
            case 0:
                return getString(R.string.wy_item_share_app);

            case 1:
                final int id = isFavorite ? R.string.wy_item_remove_app_from_favorite
                        : R.string.wy_item_add_app_to_favorite;
                // The localized template is filled with the app name through String.format.
                return String.format(getString(id), appName);
        }
        return null;
    }

    private void refreshMenu() {
        final ListAdapter adapter = getListAdapter();
        // The adapter is null once onDestroy has cleared it, and a posted refresh may still run
        // after that.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Add and remove show the overlay and store the new request id, so handleEvent can tell
        // which answer ends the wait. Share only opens ShareGame with the app id and name.
        switch (getMenuItemType(position)) {
            case 1:
                Utils.showLoading(contentFrame);
                lastRequestId = ApiClient.addAppToFavorite(appId, null);
                break;

            case 2:
                Utils.showLoading(contentFrame);
                lastRequestId = ApiClient.removeAppFromFavorite(appId);
                break;

            case 3: {
                final Intent extra = new Intent();
                extra.putExtra("app_id", appId);
                extra.putExtra("app_name", appName);
                WiGame.session.startActivity2(ShareGame.class, extra);
            }
            break;
        }
    }

    /**
     * Handles types 37 and 38, which result from add and remove. A failure matters only when it
     * answers the latest request: it shows the message and closes the screen. A success always
     * sets isFavorite and redraws, but hides the overlay only when it matches lastRequestId, so a
     * response to another request does not end the pending wait.
     */
    public void handleEvent(final Response response) {
        switch (response.type) {
            case 37:
                if (response.failed) {
                    if (response.timestamp == lastRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FanClub.this, (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    // Set even when the response answers a different request, so the menu reflects
                    // the latest known favorite state.
                    isFavorite = true;
                    if (response.timestamp == lastRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshMenu();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshMenu();
                            }
                        });
                    }
                }
                break;

            case 38:
                if (response.failed) {
                    if (response.timestamp == lastRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FanClub.this, (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    // Same rule as type 37, with the flag cleared: a redraw always follows, and
                    // the overlay is hidden only for the latest request.
                    isFavorite = false;
                    if (response.timestamp == lastRequestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshMenu();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshMenu();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles type 33, the answer to the initial queryMyApp. On success it seeds isFavorite from
     * the returned App and hides the overlay. On failure it shows the message and closes the
     * screen.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 33:
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(FanClub.this, (String) response.data,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    final App app = (App) response.data;
                    isFavorite = app.isFavorite();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshMenu();
                            Utils.hideLoading(contentFrame);
                        }
                    });
                }
                break;
        }
    }

    private final class FanClubAdapter extends BaseAdapter {

        public int getCount() {
            // Fixed at two rows, matching the positions that getMenuItemType knows.
            return 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int tag = getMenuItemType(position);
            switch (tag) {
                case 1:
                case 2:
                case 3:
                    return buildMenuItemView(convertView, parent, tag, (String) getMenuLabel(position));

                default:
                    // Reached only for positions other than 0 and 1, which getCount rules out.
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        public View buildMenuItemView(View convertView, ViewGroup parent, int tag, String label) {
            // Recycled rows are reused as they are. The text and all compound drawables are set
            // again below for every known tag.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(FanClub.this);
                convertView = inflater.inflate(R.layout.wy_list_item_menu_style1, null);
            }
            final TextView tv = (TextView) convertView;
            tv.setText(label);
            switch (tag) {
                case 1: {
                    final Resources res = getResources();
                    final Drawable icon = res.getDrawable(R.drawable.wy_icon_add_to_favorite);
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                break;

                case 2: {
                    final Resources res = getResources();
                    final Drawable icon = res.getDrawable(R.drawable.wy_icon_remove_from_favorite);
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                break;

                case 3: {
                    final Resources res = getResources();
                    final Drawable icon = res.getDrawable(R.drawable.wy_icon_share_app);
                    final Drawable indicator = res.getDrawable(R.drawable.wy_icon_disclosure_indicator);
                    // The share row is the only one with a disclosure indicator, placed on the
                    // right.
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, indicator, null);
                }
                break;
            }
            return convertView;
        }
    }
}
