/*
 * Shows one leaderboard's scores in a list, loaded either from the local score store or from the
 * server. onPostCreate picks the source from the session state; if a login is still running, the
 * screen waits, and the login broadcasts received by statusReceiver decide instead. The web path
 * sends a page request and a my-score request and counts them in pendingRequests. Replies come
 * back through onEvent on the UI thread, are matched by request id, and the list refreshes once
 * the count reaches zero. ScoreAdapter turns the shared fields into rows through getRowType and
 * getRowItem, and avatars pass through a bitmap cache that is recycled on every web reload and on
 * destroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.wiyun.game.model.LeaderboardScore;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the tab click handler, as the view binder for cached rows and as the listener for
 * network replies, so all three paths share the fields below.
 */
public class ScoreList extends ListActivity implements View.OnClickListener, SimpleCursorAdapter.ViewBinder, EventListener2 {
    /**
     * Both come from the launching intent; an empty appId makes scores go through
     * WiGame.formatScore, and otherwise they are shown as plain numbers.
     */
    private String leaderboardId;
    private String appId;

    private Button globalTab;
    private Button friendsTab;
    private Button nearbyTab;
    private Button allTimeTab;
    private Button dayTab;
    private Button weekTab;
    private Button monthTab;
    private FrameLayout contentFrame;
    private View tabBar;

    /**
     * One-letter period code, "A", "D", "W" or "M", set from the period tabs and passed to every
     * query; it starts as "D" to match the preselected day tab.
     */
    private String period;
    private RelativeTimeFormatter dateFormatter;
    // Row types of the web-backed list; 0 is returned while cached scores are shown.
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SCORE = 2;
    private static final int TYPE_LOAD_HINT = 3;
    /**
     * Stays null until a my-score reply succeeds; while it is null the list has no my-score header
     * and row.
     */
    private LeaderboardScore myScore;
    private List<LeaderboardScore> scores;
    /**
     * Replies carry the id of the request they answer in response.timestamp; a reply whose id
     * differs from these fields belongs to an older load and is ignored.
     */
    private long scoresRequestId;
    private long myScoreRequestId;
    /**
     * Total reported by the last successful page reply; loadMoreScores and the load hint compare
     * it with scores.size().
     */
    private int totalCount;
    /**
     * Outstanding replies for the current load; the list refreshes and the loading view closes
     * only when it drops to zero.
     */
    private int pendingRequests;
    /**
     * Keyed by image type followed by id, for example "p_" plus a user id, the same key the
     * download broadcast rebuilds.
     */
    private Map<String, Bitmap> imageCache;
    /**
     * Read and written only through the synchronized accessors below.
     */
    private int loadState;

    private static final int LOAD_FROM_CACHE = 1;
    private static final int LOAD_FROM_WEB = 2;
    /**
     * The starting state, kept while a login is still in progress and no source has been chosen.
     */
    private static final int NOT_LOADED = 3;

    /**
     * An image download reloads the bitmap only if this screen already cached that key. A login
     * switches to web data unless it is already shown. A failed login falls back to the cache only
     * while nothing has been loaded yet, so it never replaces web data.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                final String key = type + id;

                if (imageCache.containsKey(key)) {
                    // Reloading the bitmap and notifying the adapter touch the list, so both are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(ScoreList.this, imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            } else if ("com.wiyun.game.LOGGED_IN".equals(action)) {
                if (getLoadState() != LOAD_FROM_WEB) {
                    setLoadState(LOAD_FROM_WEB);
                    tabBar.setVisibility(View.VISIBLE);
                    loadScores();
                }
            } else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
                if (getLoadState() == NOT_LOADED) {
                    setLoadState(LOAD_FROM_CACHE);
                    tabBar.setVisibility(View.GONE);
                    loadScores();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_score_list);

        initialize();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (WiGame.hasSession()) {
            setLoadState(LOAD_FROM_WEB);
            tabBar.setVisibility(View.VISIBLE);
            loadScores();
        } else if (WiGame.isLoggingIn()) {
            Utils.showLoading(contentFrame);
        } else {
            setLoadState(LOAD_FROM_CACHE);
            tabBar.setVisibility(View.GONE);
            loadScores();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver and the event listener are removed before the bitmaps are recycled, and the
        // cursor is released through clearCursor.
        clearCursor();
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(statusReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search on this screen.
        return false;
    }

    private synchronized void setLoadState(int state) {
        loadState = state;
    }

    private synchronized int getLoadState() {
        return loadState;
    }

    private void initialize() {
        // Day period here and the global tab selected in bindViews are the defaults loadScores
        // reads on the first web load.
        period = "D";
        scores = new ArrayList<LeaderboardScore>();
        imageCache = new HashMap<String, Bitmap>();
        dateFormatter = new RelativeTimeFormatter(false);
        setLoadState(NOT_LOADED);

        final Intent i = getIntent();
        leaderboardId = i.getStringExtra("leaderboard_id");
        appId = i.getStringExtra("app_id");
        setTitle(i.getStringExtra("leaderboard_name"));

        IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        f.addAction("com.wiyun.game.LOGGED_IN");
        f.addAction("com.wiyun.game.LOGIN_FAILED");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(statusReceiver, f);
        EventDispatcher.getInstance().addListener(this);
    }

    private void bindViews() {
        // The activity's content frame hosts the loading overlay that Utils shows and hides.
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        tabBar = findViewById(R.id.wy_tab_bar);
        globalTab = (Button) findViewById(R.id.wy_tab);
        globalTab.setOnClickListener(this);
        globalTab.setSelected(true);
        friendsTab = (Button) findViewById(R.id.wy_tab2);
        friendsTab.setOnClickListener(this);
        nearbyTab = (Button) findViewById(R.id.wy_tab3);
        nearbyTab.setOnClickListener(this);
        allTimeTab = (Button) findViewById(R.id.wy_tab4);
        allTimeTab.setOnClickListener(this);
        dayTab = (Button) findViewById(R.id.wy_tab5);
        dayTab.setOnClickListener(this);
        dayTab.setSelected(true);
        weekTab = (Button) findViewById(R.id.wy_tab6);
        weekTab.setOnClickListener(this);
        monthTab = (Button) findViewById(R.id.wy_tab7);
        monthTab.setOnClickListener(this);
    }

    /**
     * changeCursor(null) closes the cursor the adapter held; ScoreAdapter is not a CursorAdapter,
     * so it is skipped.
     */
    private void clearCursor() {
        final ListAdapter adapter = getListAdapter();
        if (adapter instanceof CursorAdapter) {
            CursorAdapter ca = (CursorAdapter) adapter;

            if (ca != null) {
                ca.changeCursor(null);
            }
        }
    }

    /**
     * Only the "_id" column is mapped, to the row panel, so setViewValue runs once per row and
     * fills the whole row itself.
     */
    private void showCachedScores(Cursor cursor) {
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.wy_list_item_score,
                cursor, new String[]{"_id"}, new int[]{R.id.wy_panel});
        adapter.setViewBinder(this);
        setListAdapter(adapter);
        Utils.hideLoading(contentFrame);
    }

    /**
     * Every cached row is the current user's own score, so the name and avatar come from the
     * current user and not from the cursor. The rank is the cursor position plus one: position 0
     * shows "1. name". Column 3 supplies the score and column 4 the time. Returning true tells
     * SimpleCursorAdapter the binding is done.
     */
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        final TextView nameText = (TextView) view.findViewById(R.id.wy_text);
        final TextView distanceText = (TextView) view.findViewById(R.id.wy_text2);
        final TextView dateText = (TextView) view.findViewById(R.id.wy_text3);
        final TextView scoreText = (TextView) view.findViewById(R.id.wy_text4);
        final TextView badgeText = (TextView) view.findViewById(R.id.wy_text5);
        final ImageView avatarImage = (ImageView) view.findViewById(R.id.wy_image);
        final ImageView flagImage = (ImageView) view.findViewById(R.id.wy_image3);

        // No URL is passed, so only an avatar that Utils can already supply is shown.
        final Bitmap bitmap = Utils.loadImage(this, imageCache, false, "p_", WiGame.getCurrentUserId(), null);
        avatarImage.setImageBitmap(bitmap);

        String username = WiGame.getCurrentUser().getName();

        // Falls back to the "me" label when the current user has no name.
        if (TextUtils.isEmpty(username)) {
            username = getString(R.string.wy_label_me);
        }

        final StringBuilder b = new StringBuilder();
        b.append(cursor.getPosition() + 1);
        b.append(". ");
        b.append(username);
        nameText.setText(b.toString());
        distanceText.setVisibility(View.GONE);
        dateText.setText(String.format(getString(R.string.wy_label_achieved_at_x), dateFormatter.format(this,
                cursor.getLong(4))));
        scoreText.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(cursor.getInt(3)) : String.valueOf(cursor.getInt(3)));
        badgeText.setVisibility(View.GONE);
        flagImage.setVisibility(View.GONE);

        return true;
    }

    /**
     * The cache path runs the store query on a low-priority daemon thread and hands the cursor to
     * the UI thread. The web path resets all list state, installs a fresh ScoreAdapter, recycles
     * the bitmaps, and requests the first 25 scores for the selected scope plus the user's own
     * score.
     */
    private void loadScores() {
        Utils.showLoading(contentFrame);

        if (getLoadState() == LOAD_FROM_CACHE) {
            // The previous cursor is closed before the new query replaces it.
            clearCursor();

            Thread thread = new Thread() {
                public void run() {
                    final File baseDir = ScoreList.this.getFilesDir();

                    ScoreStore.open(baseDir);
                    final Cursor cursor = ScoreStore.queryScores(leaderboardId, period);
                    ScoreStore.close();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showCachedScores(cursor);
                        }
                    });
                }
            };
            thread.setName("Cached Score Query Thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();
        } else {
            myScore = null;
            scores.clear();
            totalCount = 0;
            clearCursor();
            setListAdapter(new ScoreAdapter());
            recycleBitmaps();
            // Two replies are expected: the score page and my score.
            pendingRequests = 2;

            if (globalTab.isSelected()) {
                scoresRequestId = ApiClient.getGlobalScores(appId, leaderboardId, period, 0, 25);
            } else if (friendsTab.isSelected()) {
                scoresRequestId = ApiClient.getFriendScores(appId, leaderboardId, period, 0, 25);
            } else if (nearbyTab.isSelected()) {
                if (WiGame.hasLatitude() && WiGame.hasLongitude()) {
                    scoresRequestId = ApiClient.getNearScores(appId, leaderboardId, period,
                            WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
                } else {
                    // The nearby tab without a known location sends no page request, so only the
                    // my-score reply is awaited.
                    --pendingRequests;
                }
            }

            // My score is requested for every scope tab with the current period.
            myScoreRequestId = ApiClient.getMyScore(appId, leaderboardId, period);
        }
    }

    /**
     * Fetches the next page starting at the number already loaded. For example, with 25 of 60
     * loaded it asks for 25 from offset 25, and the reply is appended. Only one reply is expected
     * because my score is not requested again.
     */
    private void loadMoreScores() {
        if (scores.size() < totalCount) {
            Utils.showLoading(contentFrame);

            final int start = scores.size();
            pendingRequests = 1;

            if (globalTab.isSelected()) {
                scoresRequestId = ApiClient.getGlobalScores(appId, leaderboardId, period, start, 25);
            } else if (friendsTab.isSelected()) {
                scoresRequestId = ApiClient.getFriendScores(appId, leaderboardId, period, start, 25);
            } else if (nearbyTab.isSelected()) {
                scoresRequestId = ApiClient.getNearScores(appId, leaderboardId, period,
                        WiGame.getLatitude(), WiGame.getLongitude(), start, 25);
            }
        }
    }

    /**
     * Without myScore the rows are: header at 0, scores at 1..n, load hint at n+1. With myScore:
     * header 0, my score 1, header 2, scores 3..n+2, hint n+3. For example, myScore set and 25
     * scores puts the scores at 3–27 and the hint at 28. In the cache state it returns 0, which
     * only the cursor adapter path meets.
     */
    private int getRowType(int position) {
        if (getLoadState() == LOAD_FROM_CACHE) {
            return 0;
        }

        if (myScore == null) {
            switch (position) {
                case 0:
                    return TYPE_HEADER;

                default:
                    if ((position - 1) < scores.size()) return TYPE_SCORE;
                    return TYPE_LOAD_HINT;
            }
        } else {
            switch (position) {
                case 0:
                case 2:
                    return TYPE_HEADER;

                case 1:
                    return TYPE_SCORE;

                default:
                    if ((position - 3) < scores.size()) return TYPE_SCORE;
                    return TYPE_LOAD_HINT;
            }
        }
    }

    /**
     * Mirrors getRowType position by position: headers return label strings, score rows return
     * LeaderboardScore objects, and the load hint returns null.
     */
    private Object getRowItem(int position) {
        if (getLoadState() == LOAD_FROM_CACHE) {
            return null;
        }

        if (myScore == null) {
            switch (position) {
                case 0:
                    return getString(R.string.wy_label_everyone);

                default:
                    if ((position - 1) < scores.size()) return scores.get(position - 1);
                    return null;
            }
        } else {
            switch (position) {
                case 0:
                    return getString(R.string.wy_label_my_score);

                case 1:
                    return myScore;

                case 2:
                    // The second header reads as friends only on the friends tab; the global and
                    // nearby tabs both use the everyone label.
                    if (friendsTab.isSelected()) {
                        return getString(R.string.wy_label_my_friends);
                    }
                    return getString(R.string.wy_label_everyone);

                default:
                    if ((position - 3) < scores.size()) return scores.get(position - 3);
                    return null;
            }
        }
    }

    /**
     * The cache is cleared after recycling so later loadImage calls cannot hand back a recycled
     * bitmap.
     */
    private void recycleBitmaps() {
        for (Bitmap bitmap : imageCache.values()) {
            if ((bitmap != null) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        imageCache.clear();
    }

    private void onRequestDone() {
        // Runs after each reply; only the last outstanding reply redraws the list and hides the
        // loading view.
        if (pendingRequests == 0) {
            refreshList();
            Utils.hideLoading(contentFrame);
        }
    }

    private void refreshList() {
        final ListAdapter adapter = getListAdapter();

        // Both adapters this class installs, SimpleCursorAdapter and ScoreAdapter, extend
        // BaseAdapter, so the cast holds.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * The scope tabs and the period tabs form two groups; each group keeps exactly one tab
     * selected. Clicking the tab that is already selected does nothing, and any other click
     * reloads from offset 0.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wy_tab:
            case R.id.wy_tab2:
            case R.id.wy_tab3:
                if (!v.isSelected()) {
                    globalTab.setSelected(false);
                    friendsTab.setSelected(false);
                    nearbyTab.setSelected(false);
                    v.setSelected(true);
                    loadScores();
                }
                break;

            case R.id.wy_tab4:
            case R.id.wy_tab5:
            case R.id.wy_tab6:
            case R.id.wy_tab7:
                if (!v.isSelected()) {
                    allTimeTab.setSelected(false);
                    dayTab.setSelected(false);
                    weekTab.setSelected(false);
                    monthTab.setSelected(false);
                    v.setSelected(true);

                    // The period is derived after the new selection is applied, so it always
                    // matches the tab just clicked.
                    if (allTimeTab.isSelected()) {
                        period = "A";
                    } else if (dayTab.isSelected()) {
                        period = "D";
                    } else if (weekTab.isSelected()) {
                        period = "W";
                    } else if (monthTab.isSelected()) {
                        period = "M";
                    }

                    loadScores();
                }
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void onEvent(final Response response) {
        // The list, its counters and the loading view are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                onResponse(response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onResponse(Response response) {
        switch (response.type) {
            case 11:
                if (response.timestamp == scoresRequestId) {
                    if (!response.failed) {
                        final List<LeaderboardScore> newScores = (List<LeaderboardScore>) response.data;
                        // Ranks continue from the rows already loaded: with 25 scores loaded, the
                        // next page is ranked 26, 27 and so on.
                        int i = scores.size() + 1;

                        for (LeaderboardScore ls : newScores) {
                            ls.setRank(i++);
                        }

                        scores.addAll(newScores);
                        // The total is replaced on every successful page, so the load hint uses
                        // the server's latest figure.
                        totalCount = response.totalCount;
                    }

                    --pendingRequests;
                    onRequestDone();
                }
                break;

            case 12:
                if (response.timestamp == myScoreRequestId) {
                    if (!response.failed) {
                        myScore = (LeaderboardScore) response.data;
                    }

                    --pendingRequests;
                    onRequestDone();
                }
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getRowType(position)) {
            case TYPE_LOAD_HINT:
                loadMoreScores();
                break;

            case TYPE_SCORE:
                final LeaderboardScore s = (LeaderboardScore) getRowItem(position);

                // This is an identity check, so only the my-score row at position 1 uses the
                // current user's details; the user's entry inside the ranked list uses that
                // score's own fields.
                if (s == myScore) {
                    final User me = WiGame.getCurrentUser();
                    openUserDashboard(me.getId(), me.getName(), me.getAvatarUrl());
                } else {
                    openUserDashboard(s.getUserId(), s.getUsername(), s.getAvatarUrl());
                }

                break;
        }
    }

    /**
     * Passes the user's id, name and avatar URL as intent extras to UserDashboard, started through
     * the current session.
     */
    private void openUserDashboard(String userId, String username, String avatarUrl) {
        final Intent data = new Intent();
        data.putExtra("user_id", userId);
        data.putExtra("username", username);
        data.putExtra("avatar_url", avatarUrl);

        WiGame.session.startActivity2(UserDashboard.class, data);
    }

    /**
     * Reads the activity's fields directly, so it reflects each change after notifyDataSetChanged.
     * Recycled views are reused only when their holder's rowType matches the row being drawn.
     */
    private final class ScoreAdapter extends BaseAdapter {

        /**
         * Two rows for the my-score header and row when present, one header, the scores and one
         * load hint: myScore set with 25 scores gives 2+1+25+1 = 29.
         */
        public int getCount() {
            int count = 0;

            if (myScore != null) {
                count += 2;
            }

            count += scores.size() + 1;

            ++count;

            return count;
        }

        public Object getItem(int position) {
            // Row data is looked up through getRowItem, not through the adapter's item.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getRowType(position)) {
                case TYPE_HEADER:
                    return createHeaderView(convertView, parent, (String) getRowItem(position));

                case TYPE_LOAD_HINT:
                    return createLoadHintView(convertView, parent);

                case TYPE_SCORE:
                    return createScoreView(convertView, parent, (LeaderboardScore) getRowItem(position));

                default:
                    // Reached only if the row type is 0, the value getRowType returns in the cache
                    // state.
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        /**
         * The hint offers the next batch of min(remaining, 25) rows: with 60 total and 50 loaded
         * it offers 10. Once everything is loaded it says there is no more. The second line always
         * shows loaded out of total.
         */
        private View createLoadHintView(View convertView, ViewGroup parent) {
            if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != TYPE_LOAD_HINT)) {
                LayoutInflater inflater = LayoutInflater.from(ScoreList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                ViewHolder vh = new ViewHolder();
                vh.rowType = TYPE_LOAD_HINT;
                vh.nameText = (TextView) convertView.findViewById(R.id.wy_text);
                vh.distanceText = (TextView) convertView.findViewById(R.id.wy_text2);

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();

            if (scores.size() < totalCount) {
                final int left = Math.min(totalCount - scores.size(), 25);
                vh.nameText.setText(String.format(getString(R.string.wy_label_load_next_x_more), left));
            } else {
                vh.nameText.setText(R.string.wy_label_no_more_to_load);
            }

            vh.distanceText.setText(String.format(getString(R.string.wy_label_showing_x_of_y), scores.size(),
                    totalCount));

            return convertView;
        }

        /**
         * Ranks up to 3 show a medal and hide the placeholder, and the name appears without a
         * rank. Other ranks show "rank. name" beside the placeholder. Every field is set on each
         * call because the view may be a recycled row.
         */
        private View createScoreView(View convertView, ViewGroup parent, LeaderboardScore score) {
            if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != TYPE_SCORE)) {
                convertView = LayoutInflater.from(ScoreList.this).inflate(R.layout.wy_list_item_score, null);

                ViewHolder vh = new ViewHolder();
                vh.rowType = TYPE_SCORE;
                vh.nameText = (TextView) convertView.findViewById(R.id.wy_text);
                vh.distanceText = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.dateText = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.scoreText = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.badgeText = (TextView) convertView.findViewById(R.id.wy_text5);
                vh.avatarImage = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.medalImage = (ImageView) convertView.findViewById(R.id.wy_image2);
                vh.flagImage = (ImageView) convertView.findViewById(R.id.wy_image3);
                vh.placeholderView = convertView.findViewById(R.id.wy_placeholder);

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            final int rank = score.getRank();

            if (rank <= 3) {
                vh.medalImage.setVisibility(View.VISIBLE);
                vh.placeholderView.setVisibility(View.GONE);

                switch (rank) {
                    case 1:
                        vh.medalImage.setImageResource(R.drawable.wy_icon_medal_gold);
                        break;

                    case 2:
                        vh.medalImage.setImageResource(R.drawable.wy_icon_medal_silver);
                        break;

                    case 3:
                        vh.medalImage.setImageResource(R.drawable.wy_icon_medal_bronze);
                        break;
                }

                vh.nameText.setText(score.getUsername());
            } else {
                vh.medalImage.setVisibility(View.GONE);
                vh.placeholderView.setVisibility(View.VISIBLE);
                final StringBuilder b = new StringBuilder();
                b.append(score.getRank());
                b.append(". ");
                b.append(score.getUsername());
                vh.nameText.setText(b.toString());
            }

            // Distance appears only on the nearby tab, only for other users, and only when both
            // the device and the score have a location. Otherwise the height is set to 0 so the
            // text takes no space in a reused row.
            if (nearbyTab.isSelected() && !WiGame.getCurrentUserId().equals(score.getUserId())) {
                if (WiGame.isLocationFound() && score.hasLocation()) {
                    vh.distanceText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    final double distance = Utils.distanceKm(WiGame.getLatitude(), WiGame.getLongitude(),
                            score.getLatitude(), score.getLongitude());
                    vh.distanceText.setText(String.format(getString(R.string.wy_label_achieved_from_x_kilometers), distance));
                } else {
                    vh.distanceText.getLayoutParams().height = 0;
                }
            } else {
                vh.distanceText.getLayoutParams().height = 0;
            }

            vh.dateText.setText(String.format(getString(R.string.wy_label_achieved_at_x), dateFormatter.format(
                    ScoreList.this, score.getCreateTime())));
            vh.scoreText.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(score.getScore()) : String.valueOf(score.getScore()));
            vh.badgeText.setVisibility(score.getStatus() == 1 ?
                    View.VISIBLE : View.GONE);
            // Unlike the cached path, the avatar URL is passed here; the IMAGE_DOWNLOADED
            // broadcast later redraws rows whose key is already cached.
            vh.avatarImage.setImageBitmap(Utils.loadImage(ScoreList.this, imageCache, false, "p_",
                    score.getUserId(), score.getAvatarUrl()));

            return convertView;
        }

        /**
         * Header rows only carry a title, so the holder fills nameText alone.
         */
        private View createHeaderView(View convertView, ViewGroup parent, String title) {
            if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != TYPE_HEADER)) {
                LayoutInflater inflater = LayoutInflater.from(ScoreList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_header, null);

                ViewHolder vh = new ViewHolder();
                vh.rowType = TYPE_HEADER;
                vh.nameText = (TextView) convertView.findViewById(R.id.wy_text);

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.nameText.setText(title);

            return convertView;
        }
    }

    /**
     * Caches the child views of a row; rowType lets the create methods reject a recycled view of
     * another row kind. Each row kind fills only the fields its layout has.
     */
    private static final class ViewHolder {
        int rowType;
        TextView nameText;
        TextView distanceText;
        TextView dateText;
        TextView scoreText;
        TextView badgeText;
        ImageView avatarImage;
        ImageView medalImage;
        ImageView flagImage;
        View placeholderView;
    }
}
