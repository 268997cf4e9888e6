/*
 * Shows a game's achievement list, either requested page by page through ApiClient or, when there
 * is no session, taken from the offline configuration and marked as completed from the local score
 * store. onCreate builds the state and the adapter, and onPostCreate starts the load. onEvent or
 * the loader thread then adds the data and refreshes the adapter on the UI thread. The adapter
 * turns each position into one of three row kinds through itemTypeAt and itemAt: achievement rows,
 * a trailing load-more hint in online mode, and a single label row when the list is empty.
 * Downloaded icons arrive by broadcast and are cached in bitmapCache, whose bitmaps are recycled
 * on destroy.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Achievement;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementList extends ListActivity implements EventListener2 {
    private FrameLayout listContainer;
    private String appId;
    /**
     * True when WiGame reports no session; it switches loading to the local store, removes the
     * load-more row and the badge, and disables item clicks.
     */
    private boolean localOnly;
    private RelativeTimeFormatter dateFormatter;
    /**
     * Total reported by the latest successful response, compared with achievements.size() to
     * decide whether another page exists; it stays 0 in local-only mode.
     */
    private int totalCount;
    private List<Achievement> achievements;
    /**
     * Filled by Utils.loadImage; the receiver looks entries up by image type plus id, so only
     * images already requested here are reloaded.
     */
    private Map<String, Bitmap> bitmapCache;

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                final String normalId = type + id;
                // Broadcasts for images this list never keyed in its cache are ignored.
                if (!bitmapCache.containsKey(normalId)) {
                    return;
                }
                // Reloading and refreshing run on the UI thread, where getView also reads the
                // cache and the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.loadImage(AchievementList.this, bitmapCache, true, type, id, null);
                        refreshAdapter();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_achievement_list);
        initState();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.showLoading(listContainer);
        if (!localOnly) {
            // Requests the first page (start 0, 25 items). The answer arrives in onEvent as
            // response type 39.
            ApiClient.getAchievements(appId, 0, 25);
        } else {
            // Local mode reads completion data off the UI thread, on a low-priority daemon thread
            // so it does not keep the process alive.
            Thread th = new Thread() {
                @Override
                public void run() {
                    // Indexing by id gives each cursor row its achievement in one lookup; rows
                    // whose id is not in the offline list are skipped.
                    Map<String, Achievement> achMap = new HashMap<String, Achievement>();
                    for (Achievement ach : achievements) {
                        achMap.put(ach.getId(), ach);
                    }
                    Cursor cursor = null;
                    try {
                        cursor = ScoreStore.queryAchievements();
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Column 1 is read as the achievement id and column 3 as the
                                // completion time.
                                final String achId = cursor.getString(1);
                                final Achievement ach = achMap.get(achId);
                                if (ach != null) {
                                    ach.setCompleted(true);
                                    ach.setCompleteTime(cursor.getLong(3));
                                }
                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                    // The refresh and the hiding of the loading indicator happen whether or not
                    // the query finished.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdapter();
                            Utils.hideLoading(listContainer);
                        }
                    });
                }
            };
            th.setName("Local Achievement Loader");
            th.setPriority(Thread.MIN_PRIORITY);
            th.setDaemon(true);
            th.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached and the receiver and listener are removed before the cached
        // bitmaps are recycled, so later refreshes no longer bind rows to them.
        setListAdapter(null);
        Utils.hideLoading(listContainer);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from opening on this screen.
        return false;
    }

    private void initState() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        achievements = new ArrayList<Achievement>();
        bitmapCache = new HashMap<String, Bitmap>();
        dateFormatter = new RelativeTimeFormatter(true);
        localOnly = !WiGame.hasSession();
        // The offline list is used only when no app id was passed; otherwise local mode starts
        // empty and shows the empty label row.
        if (TextUtils.isEmpty(appId) && OfflineConfig.achievements != null
                && localOnly) {
            achievements.addAll(OfflineConfig.achievements);
        }
        final IntentFilter imageFilter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, imageFilter);
        // Registered here so the listener is in place before onPostCreate sends the first request.
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        // This content frame is the container handed to the Utils loading helpers.
        listContainer = (FrameLayout) findViewById(android.R.id.content);
        setListAdapter(new AchievementAdapter());
    }

    private void refreshAdapter() {
        // The adapter is null after onDestroy, so late refreshes from the receiver or callbacks do
        // nothing.
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Recycles each non-null bitmap that is not already recycled, then empties the map so later
     * lookups miss.
     */
    private void recycleBitmaps() {
        for (Bitmap bmp : bitmapCache.values()) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bitmapCache.clear();
    }

    private void loadNextPage() {
        // Skips the request while loading is shown or once all totalCount items are held. Example:
        // with 25 of 60 loaded it requests from start 25; with 50 of 60 loaded it requests from
        // start 50, which brings the last 10.
        if (!Utils.isLoading(listContainer) && totalCount > achievements.size()) {
            final int start = achievements.size();
            Utils.showLoading(listContainer);
            ApiClient.getAchievements(appId, start, 25);
        }
    }

    /**
     * Returns 3 for the single empty-label row, 1 for an achievement row and 2 for the row past
     * the last achievement, which exists only in online mode. Example: with 25 items, position 25
     * is type 2.
     */
    private int itemTypeAt(int position) {
        if (achievements.isEmpty()) {
            return 3;
        }
        if (position < achievements.size()) {
            return 1;
        }
        return 2;
    }

    /**
     * Matches itemTypeAt: the label string, the achievement, or null for the hint row.
     */
    private Object itemAt(int position) {
        if (achievements.isEmpty()) {
            return getString(R.string.wy_label_no_achievements);
        }
        if (position < achievements.size()) {
            return achievements.get(position);
        }
        return null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (itemTypeAt(position)) {
            case 1:
                // Details open only in online mode, through WiGame.session.
                if (!localOnly) {
                    final Achievement ach = (Achievement) itemAt(position);
                    final Intent intent = new Intent();
                    intent.putExtra("app_id", appId);
                    intent.putExtra("achievement_id", ach.getId());
                    intent.putExtra("achievement_name", ach.getName());
                    WiGame.session.startActivity2(AchievementAccomplishers.class, intent);
                }
                break;
            case 2:
                // Tapping the hint row asks for the next page.
                loadNextPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(final Response response) {
        switch (response.type) {
            case 39:
                // A failed page shows response.data as a message and closes the list.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AchievementList.this, (String) response.data,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // Each response's total replaces the previous one, so the hint row follows the
                    // latest count.
                    totalCount = response.totalCount;
                    @SuppressWarnings({ "unchecked" })
                    List<Achievement> data = (List<Achievement>) response.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the adapter's list changes on the UI thread, with its refresh
                            achievements.addAll(data);
                            refreshAdapter();
                            Utils.hideLoading(listContainer);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Row count is 1 for an empty list, otherwise one row per achievement plus the hint row in
     * online mode. Example: 25 items give 26 rows online and 25 locally.
     */
    private final class AchievementAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (achievements.isEmpty()) {
                return 1;
            }
            return achievements.size() + (localOnly ? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved through itemAt instead, so this returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (itemTypeAt(position)) {
                case 1:
                    return createAchievementView(convertView, parent, (Achievement) itemAt(position));
                case 2:
                    return createLoadHintView(convertView, parent);
                case 3:
                    return createLabelView(convertView, parent, (String) itemAt(position));
            }
            // Not reached with the three types itemTypeAt produces.
            throw new IllegalArgumentException("unknown tag");
        }

        private View createLabelView(View convertView, ViewGroup parent, String label) {
            // A recycled view is reused only when its holder says it was built for the same row
            // type; otherwise a new layout is inflated.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 3;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.titleView.setText(label);
            return convertView;
        }

        private View createAchievementView(View convertView, ViewGroup parent,
                Achievement ach) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_achievement, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 1;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.descView = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.pointsView = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.iconView = (ImageView) convertView.findViewById(R.id.wy_image);
                holder.badgeView = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Completed items show a relative completion-time line; for the others that line is
            // hidden.
            if (ach.isCompleted()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(String.format(getString(R.string.wy_label_achieved_at_x),
                        dateFormatter.format(AchievementList.this, ach.getCompleteTime())));
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            holder.subtitleView.setText(ach.getName());
            // A secret achievement's description stays hidden until it is completed.
            if (ach.isSecret() && !ach.isCompleted()) {
                holder.descView.setText(R.string.wy_label_secret_achievement_desc);
            } else {
                holder.descView.setText(ach.getDescription());
            }
            holder.pointsView.setText(String.valueOf(ach.getPoint()));
            // Only completed achievements load their icon, with type "ach_", the id and the icon
            // URL; the receiver later reloads it by the same type and id. Locked ones show a fixed
            // lock image.
            if (ach.isCompleted()) {
                holder.iconView.setImageBitmap(
                        Utils.loadImage(
                                AchievementList.this,
                                bitmapCache,
                                false,
                                "ach_",
                                ach.getId(),
                                ach.getIconUrl()));
            } else {
                holder.iconView.setImageResource(R.drawable.wy_icon_locked);
            }
            // The badge is shown only in online mode.
            holder.badgeView.setVisibility(localOnly ? View.GONE : View.VISIBLE);
            return convertView;
        }

        private View createLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                final LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 2;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Example: with totalCount 60 and 50 loaded, the row offers min(10, 25) = 10 more;
            // with 60 loaded it says there is nothing more to load.
            if (achievements.size() < totalCount) {
                final int more = Math.min(totalCount - achievements.size(), 25);
                holder.titleView.setText(
                        String.format(getString(R.string.wy_label_load_next_x_more), more));
            } else {
                holder.titleView.setText(R.string.wy_label_no_more_to_load);
            }
            holder.subtitleView.setText(
                    String.format(getString(R.string.wy_label_showing_x_of_y),
                            achievements.size(),
                            totalCount));
            return convertView;
        }
    }

    /**
     * viewType records which layout the row was inflated from; fields that layout lacks stay null
     * for label and hint rows.
     */
    private static final class ViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        TextView descView;
        TextView pointsView;
        ImageView iconView;
        ImageView badgeView;
    }
}
