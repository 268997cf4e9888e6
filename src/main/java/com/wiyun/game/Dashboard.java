/*
 * Shows the game's feature menu as a grid of icons and opens a feature screen on tap. The visible
 * features come first from OfflineConfig. When an app id is passed, they are replaced by the app's
 * own settings from ApiClient.getAppConfig, whose answer arrives in onEvent. The adapter reads
 * tabIds on every draw, so the grid changes by replacing that array and notifying the adapter.
 * Each feature code from 1 to 6 sets a cell's label, icon and enabled rule from the session state,
 * and onItemClick uses the same codes to pick the target activity.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.GameMenuSettings;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class Dashboard extends Activity implements AdapterView.OnItemClickListener, EventListener2 {
    private GridView gridView;
    private FrameLayout contentFrame;
    private String appId;
    private String appName;
    /**
     * Feature codes in display order, indexed by grid position: 1 leaderboard, 2 achievements, 3
     * challenges, 4 discussion, 5 who is playing, 6 fan club.
     */
    private int[] tabIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_dashboard);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!TextUtils.isEmpty(appId)) {
            Utils.showLoading(contentFrame);
            ApiClient.getAppConfig(appId);
        }
    }

    @Override
    protected void onDestroy() {
        gridView.setAdapter(null);
        Utils.hideLoading(contentFrame);
        EventDispatcher.getInstance().removeListener(this);
        // Undoes the setAppName done in readIntentExtras.
        WiGame.reloadHome();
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

        // This list is shown until the server settings arrive, or for good when there is no app
        // id.
        tabIds = OfflineConfig.getVisibleFeatures();

        // Paired with removeListener in onDestroy, so responses stop arriving once the activity is
        // destroyed.
        EventDispatcher.getInstance().addListener(this);

        // A null or empty name is passed on as "", so setAppName never gets null from here.
        if (TextUtils.isEmpty(appName)) {
            WiGame.setAppName("");
        } else {
            WiGame.setAppName(appName);
        }
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        gridView = (GridView) findViewById(R.id.wy_grid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new DashboardAdapter());
    }

    private void refreshGrid() {
        final BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
        // The adapter is null once onDestroy has cleared it, and a refresh posted to the UI thread
        // may still run after that.
        if (adapter != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Codes 1 and 2 open whenever tapped. Codes 3 to 6 first check v.isEnabled(), which
        // getView set from whether a session exists, so they do nothing while logged out. Every
        // case passes the app id only when one is known.
        switch (tabIds[position]) {
            case 1: {
                final Intent extra = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extra.putExtra("app_id", appId);
                }
                WiGame.session.startActivity2(LeaderboardList.class, extra);
            }
            break;

            case 2: {
                final Intent extra = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extra.putExtra("app_id", appId);
                }
                WiGame.session.startActivity2(AchievementList.class, extra);
            }
            break;

            case 3:
                if (v.isEnabled()) {
                    final Intent extra = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        extra.putExtra("app_id", appId);
                    }
                    WiGame.session.startActivity2(ChallengeList.class, extra);
                }
                break;

            case 4:
                if (v.isEnabled()) {
                    final Intent extra = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        extra.putExtra("app_id", appId);
                    }
                    WiGame.session.startActivity2(TopicList.class, extra);
                }
                break;

            case 5:
                if (v.isEnabled()) {
                    final Intent extra = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        extra.putExtra("app_id", appId);
                    }
                    WiGame.session.startActivity2(WhoIsPlaying.class, extra);
                }
                break;

            case 6:
                if (v.isEnabled()) {
                    final Intent extra = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        extra.putExtra("app_id", appId);
                        // FanClub also gets the app name, but only together with an app id.
                        // Without an id, FanClub falls back to the user's last app id and name.
                        extra.putExtra("app_name", appName);
                    }
                    WiGame.session.startActivity2(FanClub.class, extra);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Type 9 carries the app config. Type 7 only triggers a redraw, so the enabled states set in
     * getView pick up the current session flags.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 9: {
                final String responseAppId = response.getParam("app_id");
                // Only responses whose "app_id" matches this screen's are used. TextUtils.equals
                // treats two nulls as equal, so a response without the param matches a screen
                // without an app id.
                if (TextUtils.equals(responseAppId, appId)) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A failed config load shows the message and closes the dashboard
                                // instead of falling back to the offline list. The overlay goes
                                // away with the activity through onDestroy.
                                Toast.makeText(Dashboard.this, (String) response.data, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else {
                        final GameMenuSettings settings = (GameMenuSettings) response.data;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // tabIds is replaced on the UI thread, where the grid reads it,
                                // and the new list takes effect at notifyDataSetChanged.
                                tabIds = settings.getEnabledItems();
                                Utils.hideLoading(contentFrame);
                                refreshGrid();
                            }
                        });
                    }
                }
            }
            break;

            case 7:
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshGrid();
                    }
                });
                break;
        }
    }

    private final class DashboardAdapter extends BaseAdapter {

        public int getCount() {
            // The count follows the current tabIds, so a new array from the server changes the
            // number of cells at the next notifyDataSetChanged.
            return tabIds.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(Dashboard.this);
                convertView = inflater.inflate(R.layout.wy_grid_item_dashboard, null);
            }
            final TextView tv = (TextView) convertView;
            // A recycled cell may still be disabled from another feature, so each one starts
            // enabled before its case applies the real rule.
            tv.setEnabled(true);
            final boolean loggedIn = WiGame.hasSession();
            final boolean loggingIn = WiGame.isLoggingIn();
            switch (tabIds[position]) {
                case 1:
                    tv.setText(R.string.wy_item_leaderboard);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_leaderboard), null, null);
                    // Leaderboard and achievements are blocked only while a login is in progress,
                    // whereas codes 3 to 6 need an active session. For example, when logged out
                    // and not logging in, leaderboard is enabled and challenges are disabled.
                    tv.setEnabled(!loggingIn);
                    break;

                case 2:
                    tv.setText(R.string.wy_item_achievement);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_achievement), null, null);
                    tv.setEnabled(!loggingIn);
                    break;

                case 3:
                    tv.setText(R.string.wy_item_challenge);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_challenge), null, null);
                    tv.setEnabled(loggedIn);
                    break;

                case 4:
                    tv.setText(R.string.wy_item_discussion);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_discussion), null, null);
                    tv.setEnabled(loggedIn);
                    break;

                case 5:
                    tv.setText(R.string.wy_item_who_is_playing);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_who_is_playing), null, null);
                    tv.setEnabled(loggedIn);
                    break;

                case 6:
                    tv.setText(R.string.wy_item_fan_club);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.wy_icon_fan_club), null, null);
                    tv.setEnabled(loggedIn);
                    break;

                default:
                    break;
            }
            return convertView;
        }
    }
}
