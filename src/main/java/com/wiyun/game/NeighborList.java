/*
 * Lists users near the device's location in pages of 25, requested with ApiClient.getNeighbors and
 * handled as type 22 events from EventDispatcher. Only the reply whose timestamp equals the latest
 * requestId is used. Its users are appended to neighbors, totalCount is updated, and the list
 * redraws. The adapter shows one row per neighbor plus a trailing load-more row, or a single help
 * row while the list is empty. Avatars go through a bitmap cache that imageReceiver refreshes and
 * onDestroy recycles.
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

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeighborList extends ListActivity implements EventListener2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_neighbor_list);

        registerListeners();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a location, no request is sent, and the list keeps its single help row with the
        // cannot-locate text.
        if (WiGame.hasLocation()) {
            Utils.showLoading(contentFrame);
            // Requests the first page: offset 0, 25 users. The returned id is kept so that onEvent
            // can ignore replies to other requests.
            requestId = ApiClient.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
        }
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);
        // Hides the loading indicator in case a request was still pending.
        Utils.hideLoading(contentFrame);
        // The receiver and listener are removed before recycleBitmaps, so no callback reloads an
        // image into the cache while it is being cleared.
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    public boolean onSearchRequested() {
        return false;
    }

    private final class NeighborAdapter extends BaseAdapter {
        public int getCount() {
            // Adds one row beyond the loaded users. With none loaded, that is the single help row;
            // with 3 loaded, there are 4 rows, and the last one is the load hint.
            return neighbors.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The row kind comes from getItemType. All kinds share ViewHolder, whose viewType
            // field records which kind a recycled view was built for.
            switch (getItemType(position)) {
            case ITEM_TYPE_NEIGHBOR:
                return getNeighborView(convertView, parent, (User)getItemAt(position));
            case ITEM_TYPE_LOAD_HINT:
                return getLoadHintView(convertView, parent);
            case ITEM_TYPE_HELP:
                return getHelpView(convertView, parent, (String)getItemAt(position));
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        private View getHelpView(View convertView, ViewGroup parent, String label) {
            View view;
            ViewHolder vh;
            // A recycled view is reused only if it was built for the same row kind; otherwise a
            // fresh layout is inflated. Every row view here carries a ViewHolder tag, so the cast
            // holds.
            if (convertView == null || ((ViewHolder)convertView.getTag()).viewType != ITEM_TYPE_HELP) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_help, null);

                vh = new ViewHolder();
                vh.viewType = ITEM_TYPE_HELP;
                vh.nameView = (TextView)view.findViewById(R.id.wy_text);

                view.setTag(vh);
            } else {
                view = convertView;
            }

            vh = (ViewHolder)view.getTag();
            vh.nameView.setText(label);

            return view;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            View view;
            ViewHolder vh;
            if (convertView == null || ((ViewHolder)convertView.getTag()).viewType != ITEM_TYPE_LOAD_HINT) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                vh = new ViewHolder();
                vh.viewType = ITEM_TYPE_LOAD_HINT;
                vh.nameView = (TextView)view.findViewById(R.id.wy_text);
                vh.onlineView = (TextView)view.findViewById(R.id.wy_text2);

                view.setTag(vh);
            } else {
                view = convertView;
            }

            vh = (ViewHolder)view.getTag();
            // Example: with totalCount 60 and 50 loaded, the row offers min(10, 25) = 10 more;
            // with 25 loaded, it offers min(35, 25) = 25, which matches the page size in loadMore.
            // Once all users are loaded, the row says there is nothing more to load.
            if (neighbors.size() < totalCount) {
                int numToLoad = totalCount - neighbors.size();
                numToLoad = Math.min(numToLoad, 25);
                vh.nameView.setText(String.format(getString(R.string.wy_label_load_next_x_more), numToLoad));
            } else {
                vh.nameView.setText(R.string.wy_label_no_more_to_load);
            }
            vh.onlineView.setText(String.format(getString(R.string.wy_label_showing_x_of_y), neighbors.size(), totalCount));
            return view;
        }

        private View getNeighborView(View convertView, ViewGroup parent, User neighbor) {
            View view;
            ViewHolder vh;
            if (convertView == null || ((ViewHolder)convertView.getTag()).viewType != ITEM_TYPE_NEIGHBOR) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_neighbor, null);

                vh = new ViewHolder();
                vh.viewType = ITEM_TYPE_NEIGHBOR;
                vh.nameView = (TextView)view.findViewById(R.id.wy_text);
                vh.onlineView = (TextView)view.findViewById(R.id.wy_text2);
                vh.lastPlayedView = (TextView)view.findViewById(R.id.wy_text3);
                vh.distanceView = (TextView)view.findViewById(R.id.wy_text4);
                vh.countView = (TextView)view.findViewById(R.id.wy_text5);
                vh.badgeIcon = (ImageView)view.findViewById(R.id.wy_image);
                vh.avatarView = (ImageView)view.findViewById(R.id.wy_image2);
                view.setTag(vh);
            } else {
                view = convertView;
            }

            vh = (ViewHolder)view.getTag();
            vh.nameView.setText(neighbor.getName());
            // State 1 shows the online label and also selects the "now" distance text below; any
            // other state hides the label.
            vh.onlineView.setVisibility(neighbor.getState() == 1 ? View.VISIBLE : View.GONE);

            if (TextUtils.isEmpty(neighbor.getLastAppName())) {
                vh.lastPlayedView.setVisibility(View.GONE);
            } else {
                vh.lastPlayedView.setVisibility(View.VISIBLE);
                vh.lastPlayedView.setText(String.format(getString(R.string.wy_label_last_played_x), neighbor.getLastAppName()));
            }

            // The distance is shown only when the device location is known. It is computed by
            // Utils.distanceKm from the device and neighbor coordinates and formatted as a double.
            if (WiGame.hasLocation()) {
                boolean online = neighbor.getState() == 1;
                double distance = Utils.distanceKm(WiGame.getLatitude(), WiGame.getLongitude(),
                        neighbor.getLatitude(), neighbor.getLongitude());
                vh.distanceView.setVisibility(View.VISIBLE);
                vh.distanceView.setText(String.format(getString(
                        online ? R.string.wy_label_now_from_me_x_kilometers : R.string.wy_label_recently_from_me_x_kilometers),
                        distance));
            } else {
                vh.distanceView.setVisibility(View.GONE);
            }

            vh.countView.setText(String.valueOf(neighbor.getPoint()));
            vh.badgeIcon.setImageResource(Utils.getDeviceIcon(neighbor.getPlatform()));
            // Goes through bitmapCache without forcing a reload; imageReceiver later forces a
            // reload for ids it finds in the cache.
            vh.avatarView.setImageBitmap(Utils.loadImage(NeighborList.this, bitmapCache, false,
                    "p_", neighbor.getId(), neighbor.getAvatarUrl()));
            return view;
        }
    }

    /**
     * With no neighbors, every position is the help row. Otherwise, positions below
     * neighbors.size() are users, and the position equal to it is the load hint.
     */
    private int getItemType(int position) {
        if (neighbors.isEmpty()) {
            return ITEM_TYPE_HELP;
        }

        if (position < neighbors.size()) {
            return ITEM_TYPE_NEIGHBOR;
        } else {
            return ITEM_TYPE_LOAD_HINT;
        }
    }

    private Object getItemAt(int position) {
        if (neighbors.isEmpty()) {
            // While the list is empty, the help text says either that no neighbors were found or
            // that the device could not be located.
            return getString(WiGame.hasLocation() ?
                    R.string.wy_label_no_neighbors : R.string.wy_label_cannot_locate_myself);
        }

        if (position < neighbors.size()) {
            return neighbors.get(position);
        } else {
            // The load-hint row has no item; its view reads neighbors and totalCount directly.
            return null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The help row has no case, so tapping it does nothing.
        switch (getItemType(position)) {
        case ITEM_TYPE_NEIGHBOR: {
            User user = (User)getItemAt(position);
            Intent intent = new Intent();
            intent.putExtra("user_id", user.getId());
            intent.putExtra("username", user.getName());
            intent.putExtra("avatar_url", user.getAvatarUrl());
            WiGame.session.startActivity2(UserDashboard.class, intent);
            break;
        }
        case ITEM_TYPE_LOAD_HINT:
            loadMore();
            break;
        }
    }

    private void loadMore() {
        // Once every user is loaded (neighbors.size() reaches totalCount), a click does nothing.
        // The offset is the current count, so with 25 loaded it asks for users from 25 onward, 25
        // at a time. Each call replaces requestId, so a reply to an earlier call is then ignored.
        if (neighbors.size() < totalCount) {
            Utils.showLoading(contentFrame);
            requestId = ApiClient.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(), neighbors.size(), 25);
        }
    }

    public void onEvent(final Response event) {
        switch (event.type) {
        case 22: {
            // Drops any reply whose timestamp differs from the latest requestId.
            if (event.timestamp == requestId) {
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On failure, event.data is shown as the toast text and the screen
                            // closes.
                            Toast.makeText(NeighborList.this, (String)event.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    totalCount = event.totalCount;
                    // This local list shadows the field, so the runnable names
                    // NeighborList.this.neighbors to reach the field.
                    @SuppressWarnings("unchecked")
                    List<User> neighbors = (List<User>)event.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Appends rather than replaces, because each reply carries the page
                            // that follows the users already shown.
                            NeighborList.this.neighbors.addAll(neighbors);
                            refreshList();
                            Utils.hideLoading(contentFrame);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    private void registerListeners() {
        // The list and cache are created here, before initViews sets the adapter, because getCount
        // and imageReceiver both read them.
        neighbors = new ArrayList<User>();
        bitmapCache = new HashMap<String, Bitmap>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        // The activity's root content frame, used to host the loading indicator.
        contentFrame = (FrameLayout)findViewById(android.R.id.content);
        setListAdapter(new NeighborAdapter());
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        // Recycles every live bitmap in the cache, skipping entries that are null or already
        // recycled, then empties the map.
        for (Bitmap bitmap : bitmapCache.values()) {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    private FrameLayout contentFrame;

    /**
     * Id of the latest getNeighbors call, matched against Response.timestamp in onEvent.
     */
    private long requestId;

    private List<User> neighbors;

    /**
     * Avatar bitmaps passed to Utils.loadImage. imageReceiver looks entries up by image type
     * followed by id.
     */
    private Map<String, Bitmap> bitmapCache;

    /**
     * Row-kind ids stored in ViewHolder.viewType; only the fact that they differ matters.
     */
    private static final int ITEM_TYPE_HELP = 3;
    private static final int ITEM_TYPE_NEIGHBOR = 1;
    private static final int ITEM_TYPE_LOAD_HINT = 2;

    /**
     * Total number of neighbors reported by the latest reply, compared with neighbors.size() to
     * decide whether more can be loaded.
     */
    private int totalCount;

    private static final class ViewHolder {
        int viewType;
        TextView nameView;
        TextView onlineView;
        TextView lastPlayedView;
        TextView distanceView;
        TextView countView;
        ImageView badgeIcon;
        ImageView avatarView;
    }

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // Example: type "p_" with id "42" gives the key "p_42". Only images already in the
                // cache trigger a forced reload and a list redraw; others are ignored.
                String normalId = type + id;
                if (bitmapCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(NeighborList.this, bitmapCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };
}
