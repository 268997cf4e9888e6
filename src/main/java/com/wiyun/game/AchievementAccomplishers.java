/*
 * Lists the users who have achieved one achievement, in pages of 25, in two modes: friends only
 * (the start mode) or all players. Each ApiClient.getAchievementAccomplishers call stores its
 * return value in requestId, and type-40 replies whose timestamp differs are dropped. The adapter
 * shows a header row, then one cell per accomplisher (or a help row when there are none), then a
 * load-hint row that fetches the next page when tapped. In all-players mode the current user's own
 * entry is taken out and tracked by selfIncluded, which shifts paging offsets. Avatars go through
 * Utils.loadImage into bitmapCache, and IMAGE_DOWNLOADED broadcasts refresh them.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Accomplisher;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementAccomplishers extends ListActivity implements View.OnClickListener, com.wiyun.game.net.EventListener, com.wiyun.game.net.EventListener2 {

    private static final int TAB_FRIENDS = 1;
    private static final int TAB_ALL = 2;

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_CELL = 2;
    private static final int TYPE_LOAD_HINT = 3;
    /**
     * Row kinds returned by getRowType; ViewHolder.viewType stores one so recycled views are
     * reused only for the same kind.
     */
    private static final int TYPE_HELP = 4;

    private static final int NUM_ITEMS_PER_PAGE = 25;

    private FrameLayout rootLayout;
    private Button allTab;
    private Button friendsTab;

    private String appId;
    private String achievementId;
    private String achievementName;

    private int tabMode;

    private List<Accomplisher> accomplishers;
    /**
     * Keyed by image type plus id, as the receiver builds it; filled by Utils.loadImage and
     * recycled in onDestroy.
     */
    private Map<String, Bitmap> bitmapCache;

    /**
     * Server-reported total for the current mode, including the current user's own entry when the
     * server counts it.
     */
    private int totalCount;
    /**
     * True once the current user's entry was found and removed from a page in all-players mode; it
     * adds 1 to the paging offset so that entry is not fetched twice.
     */
    private boolean selfIncluded;
    /**
     * Written on the UI thread and read in onEvent, which may run elsewhere, hence volatile.
     */
    private volatile long requestId;
    private RelativeTimeFormatter timeFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_achievement_accomplishers);

        registerListeners();

        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Utils.showLoading(rootLayout);
        // The first page, in friends mode, from offset 0.
        requestId = ApiClient.getAchievementAccomplishers(appId, achievementId, tabMode == TAB_FRIENDS, 0, NUM_ITEMS_PER_PAGE);
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before recycleBitmaps, so no row binds a recycled bitmap
        // afterwards.
        setListAdapter(null);

        Utils.hideLoading(rootLayout);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((com.wiyun.game.net.EventListener) this);
        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting a search on this screen.
        return false;
    }

    /**
     * Also reads the intent extras and creates the state, which must exist before bindViews
     * installs the adapter.
     */
    private void registerListeners() {
        Intent it = getIntent();
        appId = it.getStringExtra("app_id");
        achievementId = it.getStringExtra("achievement_id");
        achievementName = it.getStringExtra("achievement_name");
        accomplishers = new ArrayList<Accomplisher>();
        bitmapCache = new HashMap<String, Bitmap>();
        tabMode = TAB_FRIENDS;
        timeFormatter = new RelativeTimeFormatter(false);

        IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, f);

        EventDispatcher.getInstance().addListener((EventListener2) this);
        // Registered both as EventListener2 (onEvent) and as EventListener (handleEvent);
        // onDestroy removes both.
        EventDispatcher.getInstance().addHandler(this);
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(android.R.id.content);
        allTab = (Button) findViewById(R.id.wy_tab);
        // Marked selected to start with, and the start mode is TAB_FRIENDS; clicking wy_tab also
        // selects friends mode.
        allTab.setSelected(true);
        allTab.setOnClickListener(this);
        friendsTab = (Button) findViewById(R.id.wy_tab2);
        friendsTab.setOnClickListener(this);
        setListAdapter(new AccomplisherAdapter());
    }

    private void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        for (Bitmap bmp : bitmapCache.values()) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bitmapCache.clear();
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.wy_tab || id == R.id.wy_tab2) {
            if (!v.isSelected()) {
                allTab.setSelected(false);
                friendsTab.setSelected(false);
                v.setSelected(true);
            }

            // Either button clears the list and the counts, refreshes it empty, and then requests
            // page one for its mode. The new requestId makes any reply still in flight be ignored.
            if (id == R.id.wy_tab) {
                Utils.showLoading(rootLayout);
                totalCount = 0;
                accomplishers.clear();
                tabMode = TAB_FRIENDS;
                selfIncluded = false;
                refreshList();
                requestId = ApiClient.getAchievementAccomplishers(appId, achievementId, true, 0, NUM_ITEMS_PER_PAGE);
            } else {
                Utils.showLoading(rootLayout);
                totalCount = 0;
                accomplishers.clear();
                tabMode = TAB_ALL;
                selfIncluded = false;
                refreshList();
                requestId = ApiClient.getAchievementAccomplishers(appId, achievementId, false, 0, NUM_ITEMS_PER_PAGE);
            }
        }
    }

    /**
     * Runs only when no load is showing and the server has more than is held. For example, with
     * totalCount 60, 24 entries and selfIncluded set, the next request starts at offset 25.
     */
    private void loadMore() {
        if (!Utils.isLoading(rootLayout) && totalCount > accomplishers.size() + (selfIncluded ? 1 : 0)) {
            Utils.showLoading(rootLayout);
            requestId = ApiClient.getAchievementAccomplishers(appId, achievementId, tabMode == TAB_FRIENDS, accomplishers.size() + (selfIncluded ? 1 : 0),
                NUM_ITEMS_PER_PAGE);
        }
    }

    /**
     * With n accomplishers: position 0 is the header, 1..n are cells, and n+1 is the load hint.
     * For example, with n=3, position 4 gives 4-1=3, which is not below 3, so it is the load hint.
     * With n=0, every position after 0 is the help row.
     */
    private int getRowType(int position) {
        switch (position) {
        case 0:
            return TYPE_HEADER;
        default:
            if (accomplishers.isEmpty()) {
                return TYPE_HELP;
            }
            if (position - 1 < accomplishers.size()) {
                return TYPE_CELL;
            }
            return TYPE_LOAD_HINT;
        }
    }

    private Object getRowModel(int position) {
        switch (position) {
        case 0:
            return String.format(getString(R.string.wy_label_players_achieved_x), achievementName);
        default:
            if (accomplishers.isEmpty()) {
                return getString(tabMode == TAB_FRIENDS ? R.string.wy_label_no_friends_accomplish_this
                    : R.string.wy_label_nobody_accomplish_this);
            }

            if (position - 1 < accomplishers.size()) {
                return accomplishers.get(position - 1);
            }
            // The load-hint row has no model, so getLoadHintView reads the counts directly.
            return null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getRowType(position)) {
        case TYPE_CELL:
            final Accomplisher a = (Accomplisher) getRowModel(position);
            final Intent i = new Intent();
            i.putExtra("user_id", a.getUserId());
            i.putExtra("username", a.getUsername());
            i.putExtra("avatar_url", a.getAvatarUrl());
            // Opens that user's dashboard, passing id, name and avatar URL as extras.
            WiGame.session.startActivity2(UserDashboard.class, i);
            break;
        case TYPE_LOAD_HINT:
            loadMore();
            break;
        }
    }

    public void handleEvent(Response response) {
        switch(response.type) {
        // reload the friends tab when this event succeeds
        case 27:
            // Reloads page one of friends mode, but only while in that mode.
            if (!response.failed && tabMode == TAB_FRIENDS) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.showLoading(rootLayout);
                        totalCount = 0;
                        accomplishers.clear();
                        selfIncluded = false;
                        refreshList();
                        requestId = ApiClient.getAchievementAccomplishers(appId, achievementId, true, 0, NUM_ITEMS_PER_PAGE);
                    }
                });
            }
            break;
        }
    }

    public void onEvent(final Response response) {
        switch (response.type) {
        // result of the accomplishers request
        case 40:
            // Replies to a request replaced by a newer one (another tab, a reload) are dropped.
            if (response.timestamp != requestId) {
                break;
            }
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementAccomplishers.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // The list is edited here, on the dispatcher's thread, before being handed to the
                // UI thread; only the response's own list is changed.
                totalCount = response.totalCount;
                @SuppressWarnings("unchecked")
                List<Accomplisher> friends = (List<Accomplisher>) response.data;

                // Only the first match is removed, and the loop stops right after, so the index
                // shift from remove never matters. Once found, later pages are not searched.
                if (!selfIncluded && tabMode == TAB_ALL) {
                    final String myId = WiGame.getCurrentUserId();
                    final int count = friends.size();
                    for (int i = 0; i < count; i++) {
                        final Accomplisher a = friends.get(i);
                        if (myId.equals(a.getUserId())) {
                            selfIncluded = true;
                            friends.remove(i);
                            break;
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        // the adapter's list changes on the UI thread, with its refresh
                        if (response.timestamp != requestId) {
                            return;
                        }
                        accomplishers.addAll(friends);
                        refreshList();
                        Utils.hideLoading(rootLayout);
                    }
                });
            }
            break;
        }
    }

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String t = intent.getStringExtra("image_type");
                final String normalId = t + id;
                // Reacts only to images whose key, image_type followed by image_id, is already in
                // bitmapCache, meaning this screen has already requested them.
                if (bitmapCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The true argument and null URL reload the downloaded image into the
                            // cache without starting a new download; refreshList then redraws the
                            // rows.
                            Utils.loadImage(AchievementAccomplishers.this, bitmapCache, true, t, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };

    private final class AccomplisherAdapter extends BaseAdapter {

        public int getCount() {
            // Two extra rows: the header, plus either the help row (empty list) or the load-hint
            // row.
            return accomplishers.size() + 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int rowType = getRowType(position);
            final Object model = getRowModel(position);

            switch (rowType) {
            case TYPE_CELL:
                return getAccomplisherView(convertView, parent, (Accomplisher) model);
            case TYPE_HEADER:
                return getHeaderView(convertView, parent, (String) model);
            case TYPE_LOAD_HINT:
                return getLoadHintView(convertView, parent);
            case TYPE_HELP:
                return getHelpView(convertView, parent, (String) model);
            }

            // Not reached, since getRowType returns only these four kinds.
            throw new IllegalArgumentException("unknown tag");
        }

        private View getHelpView(View convertView, ViewGroup parent, String model) {
            // A recycled view may belong to another row kind, because the adapter does not declare
            // view types, so its holder's viewType is checked before reuse.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TYPE_HELP) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                final ViewHolder vh = new ViewHolder();
                vh.viewType = TYPE_HELP;
                vh.primaryText = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.primaryText.setText(model);
            return convertView;
        }

        private View getAccomplisherView(View convertView, ViewGroup parent, Accomplisher model) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TYPE_CELL) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
                convertView = inflater.inflate(R.layout.wy_list_item_accomplisher, null);
                final ViewHolder vh = new ViewHolder();
                vh.viewType = TYPE_CELL;
                vh.primaryText = (TextView) convertView.findViewById(R.id.wy_text);
                vh.secondaryText = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.tertiaryText = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.quaternaryText = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            // The current user's row shows the "me" label instead of a name. In all-players mode
            // that entry is removed, so this applies to friends-mode lists.
            if (WiGame.getCurrentUserId().equals(model.getUserId())) {
                vh.primaryText.setText(R.string.wy_label_me);
            } else {
                vh.primaryText.setText(model.getUsername());
            }
            // secondaryText is shown only when the flag equals 1.
            vh.secondaryText.setVisibility(model.getFlag() == 1 ? View.VISIBLE : View.GONE);
            vh.tertiaryText.setText(String.format(getString(R.string.wy_label_achieved_at_x), timeFormatter.format(AchievementAccomplishers.this,
                model.getAchievedTime())));
            vh.quaternaryText.setText(String.valueOf(model.getScore()));
            // Cached under the "p_" type and the user id. The returned bitmap may be replaced
            // later, when the download broadcast arrives.
            vh.avatarView.setImageBitmap(Utils.loadImage(AchievementAccomplishers.this, bitmapCache, false, "p_", model.getUserId(),
                model.getAvatarUrl()));

            return convertView;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TYPE_LOAD_HINT) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                final ViewHolder vh = new ViewHolder();
                vh.viewType = TYPE_LOAD_HINT;
                vh.primaryText = (TextView) convertView.findViewById(R.id.wy_text);
                vh.secondaryText = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            // Counts the removed self entry as loaded, so the offsets match loadMore. For example,
            // with totalCount 60 and size 50, the row offers min(10, 25) = 10 more.
            final int size = accomplishers.size() + (selfIncluded ? 1 : 0);
            final int totalCount2 = totalCount - (selfIncluded ? 1 : 0);
            if (size < totalCount) {
                final int left = Math.min(totalCount - size, NUM_ITEMS_PER_PAGE);
                vh.primaryText.setText(String.format(getString(R.string.wy_label_load_next_x_more), left));
            } else {
                vh.primaryText.setText(R.string.wy_label_no_more_to_load);
            }
            // Shown against the total minus the removed self entry; with 24 listed of 60 and
            // selfIncluded set, it reads 24 of 59.
            vh.secondaryText.setText(String.format(getString(R.string.wy_label_showing_x_of_y), accomplishers.size(), totalCount2));
            return convertView;
        }

        private View getHeaderView(View convertView, ViewGroup parent, String model) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TYPE_HEADER) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
                convertView = inflater.inflate(R.layout.wy_list_item_header, null);
                final ViewHolder vh = new ViewHolder();
                vh.viewType = TYPE_HEADER;
                vh.primaryText = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.primaryText.setText(model);
            return convertView;
        }
    }

    /**
     * Holds the row kind and child views; kept in the row view's tag.
     */
    private static final class ViewHolder {
        int viewType;
        TextView primaryText;
        TextView secondaryText;
        TextView tertiaryText;
        TextView quaternaryText;
        ImageView avatarView;
    }
}
