/*
 * Lists the current user's message threads, one per other user, and opens a conversation when a
 * thread is tapped. onPostCreate asks for the first 25 threads, and the fetch response arrives
 * through onEvent and is appended on the UI thread. A separate handler registered through
 * addHandler receives read events and clears the matching thread's unread count. The adapter
 * always has one row more than there are threads: a load hint after the threads, or, while no
 * thread is loaded, a single help row that opens the friend list. A broadcast receiver redraws
 * rows when avatars finish downloading, and onDestroy removes both dispatcher registrations, the
 * receiver and the cached bitmaps.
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

import com.wiyun.game.model.ForumThread;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageThreads extends ListActivity implements EventListener, EventListener2 {

    /**
     * Threads in the order the server sends them, appended page by page.
     */
    private List<ForumThread> threads;

    /**
     * Server-side thread count from the last fetch; compared with threads.size() for paging and
     * the hint text.
     */
    private int total;

    /**
     * Bitmaps keyed by image type followed by id; reloaded by the receiver and recycled in
     * onDestroy.
     */
    private Map<String, Bitmap> imageCache;

    private RelativeTimeFormatter timeFormatter;

    /**
     * Host for the loading indicator; Utils.isLoading on it stops a second page request while one
     * is pending.
     */
    private FrameLayout centerArea;

    /**
     * requestWindowFeature has to run before setContentView, and initialize creates threads before
     * initViews sets the adapter that reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_message_threads);
        initialize();
        initViews();
    }

    /**
     * Starts the first fetch at offset 0 once centerArea exists for the loading indicator.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.showLoading(centerArea);
        ApiClient.getThreads(0, 25);
    }

    /**
     * The adapter is detached before bitmaps are recycled, and both dispatcher registrations and
     * the receiver are removed so no callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(centerArea);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);
        recycleBitmaps();
        super.onDestroy();

    }

    /**
     * Returning false turns off the search key for this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // The key is built as type followed by id, and only keys already in imageCache
                // trigger a reload.
                String key = type + id;
                // only reload images this list has asked for
                if (MessageThreads.this.imageCache.containsKey(key)) {
                    // The reload touches imageCache and the adapter, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(MessageThreads.this,
                                    MessageThreads.this.imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };

    /**
     * Needs no intent extras; registers one interface with addListener for fetch results and the
     * other with addHandler for read events.
     */
    private void initialize() {
        threads = new ArrayList<ForumThread>();
        imageCache = new HashMap<String, Bitmap>();
        timeFormatter = new RelativeTimeFormatter(true);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        centerArea = (FrameLayout) findViewById(R.id.wy_center_area);
        setListAdapter(new ThreadListAdapter());
    }

    /**
     * A null adapter after onDestroy makes late callbacks do nothing.
     */
    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Frees each cached bitmap once and empties the map.
     */
    private void recycleBitmaps() {
        for (Bitmap image : imageCache.values()) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
        }
        imageCache.clear();
    }

    // with no threads the single row is a clickable hint, else threads then the load hint
    private int getItemType(int position) {
        // This also holds before the first page arrives, so the help row shows until threads load.
        if (threads.isEmpty()) {
            return VIEW_ITEM_TYPE_CLICKABLE;
        }

        // E.g. with 3 threads, positions 0 to 2 are threads and position 3 is the load hint.
        if (position < threads.size()) {
            return VIEW_ITEM_TYPE_NORMAL;
        }

        return VIEW_ITEM_TYPE_LOAD_HINT;
    }

    /**
     * Returns the no-threads label for the empty state, the thread for a thread row, and null for
     * the hint row.
     */
    private Object getItemAt(int position) {
        if (threads.isEmpty()) {
            return getString(R.string.wy_label_no_threads);
        }

        if (position < threads.size()) {
            return threads.get(position);
        }

        return null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case VIEW_ITEM_TYPE_NORMAL:
            ForumThread thread = (ForumThread) getItemAt(position);
            Intent intent = new Intent();
            // These extras are the ones MessageList.initialize reads to set up the conversation.
            intent.putExtra("user_id", thread.getUserId());
            intent.putExtra("username", thread.getUsername());
            intent.putExtra("avatar", thread.getAvatar());
            WiGame.session.startActivity2(MessageList.class, intent);
            break;

        case VIEW_ITEM_TYPE_LOAD_HINT:
            loadMoreThreads();
            break;

        case VIEW_ITEM_TYPE_CLICKABLE:
            // The help row opens the friend list of the current user.
            intent = new Intent();
            intent.putExtra("user_id", WiGame.getCurrentUserId());
            intent.putExtra("username", WiGame.getCurrentUser().getName());
            WiGame.session.startActivity2(FriendList.class, intent);
            break;
        }
    }

    /**
     * The offset is the number already loaded, e.g. with 25 of 40 loaded it asks for 25 starting
     * at 25; nothing is sent while loading or once every thread is loaded.
     */
    private void loadMoreThreads() {
        if (!Utils.isLoading(centerArea) && total > threads.size()) {
            Utils.showLoading(centerArea);
            ApiClient.getThreads(threads.size(), 25);
        }
    }

    /**
     * Linear scan returning the first thread whose user id matches, or null when that thread is
     * not loaded.
     */
    private ForumThread findThread(String userId) {
        for (ForumThread t : threads) {
            if (t.getUserId().equals(userId)) {
                return t;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private void onGetThreads(Response response) {
        if (response.failed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MessageThreads.this, (String) response.data,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

        } else {
            total = response.totalCount;

            List fetched = (List) response.data;

            runOnUiThread(new Runnable() {
                public void run() {
                    // Appended in server order without reversing, after the threads already shown.
                    threads.addAll(fetched);
                    Utils.hideLoading(centerArea);
                    refreshList();
                }
            });
        }
    }

    /**
     * Clears the unread count of the thread named by the response's user_id parameter; failed
     * responses, empty ids and unloaded threads change nothing.
     */
    private void onThreadRead(Response response) {
        if (!response.failed) {
            final String userId = response.getParam("user_id");
            if (!TextUtils.isEmpty(userId)) {
                ForumThread t = findThread(userId);
                if (t != null) {
                    t.setUnreadCount(0);
                    // Only the redraw is posted to the UI thread; the count is set on the calling
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
        }
    }

    /**
     * Events registered through addHandler arrive here; only one response type is acted on.
     */
    public void handleEvent(final Response response) {
        switch (response.type) {
        case 64:
            onThreadRead(response);
            break;
        }
    }

    /**
     * Events registered through addListener arrive here; only the thread page response is acted
     * on.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
        case 62:
            onGetThreads(response);
            break;
        }
    }

    /**
     * These values serve both as getItemType results and as the ThreadViewHolder tag checked
     * before reusing a row view.
     */
    private static final int VIEW_ITEM_TYPE_NORMAL = 0x1;

    private static final int VIEW_ITEM_TYPE_LOAD_HINT = 0x2;

    private static final int VIEW_ITEM_TYPE_CLICKABLE = 0x3;

    private final class ThreadListAdapter extends BaseAdapter {

        public int getCount() {
            // One extra row, which is the help row when threads is empty or the load hint after
            // the threads.
            return threads.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
            case VIEW_ITEM_TYPE_NORMAL:
                return bindThreadView(convertView, parent, (ForumThread) getItemAt(position));
            case VIEW_ITEM_TYPE_LOAD_HINT:
                return bindLoadHintView(convertView, parent);
            case VIEW_ITEM_TYPE_CLICKABLE:
                return bindLabelView(convertView, parent, (String) getItemAt(position));
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        private View bindLabelView(View convertView, ViewGroup parent, String item) {
            // A recycled view is reused only when its holder tag matches this row type.
            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_CLICKABLE) {

                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                convertView = inflater.inflate(R.layout.wy_list_item_clickable_help, null);

                ThreadViewHolder vh = new ThreadViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_CLICKABLE;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(vh);
            }

            ThreadViewHolder vh = (ThreadViewHolder) convertView.getTag();
            vh.titleView.setText(item);
            return convertView;
        }

        private View bindThreadView(View convertView, ViewGroup parent, ForumThread t) {
            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_NORMAL) {

                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                convertView = inflater.inflate(R.layout.wy_list_item_thread, null);

                ThreadViewHolder vh = new ThreadViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_NORMAL;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.timeView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.badgeView = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(vh);
            }

            ThreadViewHolder vh = (ThreadViewHolder) convertView.getTag();
            vh.titleView.setText(t.getUsername());
            vh.timeView.setText(timeFormatter.format(MessageThreads.this, t.getTime()));
            vh.subtitleView.setText(t.getLastMessage());
            // The view held in avatarView is visible only when the unread count is above zero;
            // INVISIBLE keeps its space so rows stay aligned.
            vh.avatarView.setVisibility(t.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The view held in badgeView gets the avatar of the thread's other user.
            vh.badgeView.setImageBitmap(Utils.loadImage(MessageThreads.this, imageCache,
                    false, "p_", t.getUserId(), t.getAvatar()));
            return convertView;
        }

        private View bindLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_LOAD_HINT) {

                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                ThreadViewHolder vh = new ThreadViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_LOAD_HINT;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.timeView = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(vh);
            }

            ThreadViewHolder vh = (ThreadViewHolder) convertView.getTag();
            if (threads.size() < total) {
                // Shows at most one page, e.g. total 40 with 25 loaded gives min(15, 25) = 15.
                int left = Math.min(total - threads.size(), 25);
                vh.titleView.setText(String.format(
                        getString(R.string.wy_label_load_next_x_more), left));
            } else {
                vh.titleView.setText(R.string.wy_label_no_more_to_load);
            }

            vh.timeView.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                    threads.size(), total));
            return convertView;
        }
    }

    /**
     * Caches child views of a row; the help row sets only titleView and the hint row titleView and
     * timeView.
     */
    private static final class ThreadViewHolder {
        int viewType;

        TextView titleView;

        TextView timeView;

        TextView subtitleView;

        ImageView avatarView;

        ImageView badgeView;
    }
}
