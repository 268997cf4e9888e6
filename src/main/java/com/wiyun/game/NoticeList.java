/*
 * Shows the player's notices as a paged list, 25 per request, and lets the user open, mark read or
 * clear them. ApiClient calls return an id kept in requestId, and results come back through
 * onEvent from the EventDispatcher. Only a response whose timestamp equals the latest requestId is
 * used; type 66 appends a page and type 67 (after marking read) clears the list and reloads page
 * one. NoticeAdapter draws every loaded notice plus one extra row, which is either a "no notices"
 * label or a load-more hint. A broadcast receiver redraws rows when an avatar or app icon already
 * in bitmapCache has been downloaded.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Notification;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the EventDispatcher in initFields and removed in onDestroy, so onEvent only
 * arrives while the activity exists.
 */
public class NoticeList extends ListActivity implements EventListener2 {
    /**
     * Context menu item ids, handled in onContextItemSelected.
     */
    private static final int CLEAR_SELECTED = 1;
    private static final int CLEAR_ALL = 2;
    /**
     * Row kinds returned by getItemType; each is also stored in ViewHolder.viewType to tell which
     * layout a recycled row holds.
     */
    private static final int ITEM_TYPE_REGULAR = 1;
    private static final int ITEM_TYPE_LOAD_NEXT_PAGE_HINT = 2;
    private static final int ITEM_TYPE_LABEL = 3;
    /**
     * Used both as the request size and as the cap on the count shown in the load-more hint.
     */
    private static final int LIST_PAGE_SIZE = 25;
    private FrameLayout centerArea;
    private List<Notification> notices;
    /**
     * Keys are an image type prefix joined to an id, e.g. "p_" plus a user id; the receiver builds
     * the same key to decide whether a download concerns this list.
     */
    private Map<String, Bitmap> bitmapCache;
    /**
     * Formats each notice's time for the row subtitle.
     */
    private RelativeTimeFormatter remoteApi;
    /**
     * Total number of notices reported by the last page response; compared with notices.size() to
     * decide if more pages exist.
     */
    private int totalCount;
    /**
     * Row index saved when the context menu opens, read later by deleteSelected.
     */
    private int contextPosition;
    /**
     * Id of the newest request; responses carrying another timestamp are ignored, so an older
     * reply cannot overwrite a newer one.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_message_threads);

        // Fields must exist before initViews, since the adapter reads notices as soon as it is
        // set.
        initFields();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Utils.showLoading(centerArea);
        // First page starts at offset 0; the result arrives as a type 66 event.
        requestId = ApiClient.getNotices(0, LIST_PAGE_SIZE);
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the bitmaps are recycled below, so no row is left drawing
        // a recycled bitmap.
        setListAdapter(null);
        Utils.hideLoading(centerArea);

        // Pairs with the registerReceiver call in initFields; the two must stay balanced.
        unregisterReceiver(imageReceiver);

        EventDispatcher.getInstance().removeListener(this);

        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // disable search
        return false;
    }

    private void initFields() {
        notices = new ArrayList<Notification>();
        bitmapCache = new HashMap<String, Bitmap>();
        remoteApi = new RelativeTimeFormatter(true);

        // Listens for downloaded images so rows can be redrawn once their avatar or icon is ready.
        IntentFilter i = new IntentFilter();
        i.addAction("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, i);

        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        centerArea = (FrameLayout) findViewById(R.id.wy_center_area);

        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(new NoticeAdapter());
    }

    /**
     * Redraws the list after data changes; does nothing once onDestroy has set the adapter to
     * null.
     */
    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Frees every cached bitmap and empties the cache; skips null entries and ones already
     * recycled.
     */
    private void recycleBitmaps() {
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * With no notices, row 0 is the label; otherwise rows 0 to size-1 are notices and row size is
     * the load hint. For 3 notices, positions 0 to 2 are regular and 3 is the hint.
     */
    private int getItemType(int position) {
        if (notices.isEmpty()) {
            return ITEM_TYPE_LABEL;
        } else {
            if (position < notices.size()) {
                return ITEM_TYPE_REGULAR;
            } else {
                return ITEM_TYPE_LOAD_NEXT_PAGE_HINT;
            }
        }
    }

    /**
     * Returns the label text, the notice, or null for the load hint, following the same position
     * rules as getItemType.
     */
    private Object getItemAt(int position) {
        if (notices.isEmpty()) {
            return getString(R.string.wy_label_no_system_notices);
        } else {
            if (position < notices.size()) {
                return notices.get(position);
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case ITEM_TYPE_REGULAR:
            Notification n = (Notification) getItemAt(position);
            String type = n.getType();
            // Each notice type opens its own screen with extras taken from the notice; a type not
            // listed opens nothing but is still marked read.
            if ("app_share".equals(type)) {
                Intent i = new Intent();
                i.putExtra("app_id", n.getAppId());
                i.putExtra("app_name", n.getAppName());
                WiGame.session.startActivity2(AppDetail.class, i);
            } else if ("friends_accept".equals(type)
                    || "join_accept".equals(type)) {
                Intent i = new Intent();
                i.putExtra("user_id", n.getUserId());
                i.putExtra("username", n.getUsername());
                i.putExtra("avatar_url", n.getAvatar());
                WiGame.session.startActivity2(UserDashboard.class, i);
            } else if ("friends_invite".equals(type)) {
                Intent i = new Intent();
                i.putExtra("user_id", WiGame.getCurrentUserId());
                i.putExtra("username", WiGame.getCurrentUser().getName());
                // Opens the current user's own friend list rather than the sender's, with an
                // initial tab chosen by this value.
                i.putExtra("init_tab_id", 2);
                WiGame.session.startActivity2(FriendList.class, i);
            } else if ("messages_received".equals(type)) {
                Intent i = new Intent();
                i.putExtra("user_id", n.getUserId());
                i.putExtra("username", n.getUsername());
                i.putExtra("avatar", n.getAvatar());
                WiGame.session.startActivity2(MessageList.class, i);
            } else if ("comment_new_reply".equals(type)) {
                Intent i = new Intent();
                i.putExtra("app_id", n.getAppId());
                i.putExtra("topic_id", n.getTopicId());
                i.putExtra("topic_title", n.getTopicTitle());
                i.putExtra("starred", true);
                WiGame.session.startActivity2(PostList.class, i);
            } else if ("challenge_to_user".equals(type) || "challenge_completed".equals(type)) {
                Intent i = new Intent();
                i.putExtra("app_id", n.getAppId());
                i.putExtra("challenge_id", n.getChallengeId());
                WiGame.session.startActivity2(ChallengeDetail.class, i);
            }

            // Marking read also updates requestId, so its type 67 reply is accepted and the list
            // reloads from page one.
            requestId = ApiClient.markNoticeRead(n.getId());
            break;

        case ITEM_TYPE_LOAD_NEXT_PAGE_HINT:
            // The hint row only loads when the server total is larger than what is loaded;
            // otherwise the click does nothing.
            loadMoreIfNeeded();
            break;
        }
    }

    /**
     * The next page starts at the count already loaded, e.g. 25 loaded means offset 25 for another
     * 25 notices.
     */
    private void loadMoreIfNeeded() {
        if (totalCount > notices.size()) {
            Utils.showLoading(centerArea);
            requestId = ApiClient.getNotices(notices.size(), LIST_PAGE_SIZE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!WiGame.hasDensityDpi) {
            HomeV3.contextActivity = this;
        }

        // The saved position is kept from the last menu if no menu info is given.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            contextPosition = info.position;
        }

        menu.add(Menu.NONE, CLEAR_SELECTED, 0, R.string.wy_context_item_clear);
        // Clear all is offered only when more than one notice is loaded; with one notice, clearing
        // the selected one has the same effect.
        if (notices.size() > 1) {
            menu.add(Menu.NONE, CLEAR_ALL, 0, R.string.wy_context_item_clear_all);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CLEAR_SELECTED:
            deleteSelected();
            return true;

        case CLEAR_ALL:
            deleteAll();
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    private void deleteSelected() {
        // Uses the position captured in onCreateContextMenu, since the selected menu item carries
        // no row.
        Object item = getItemAt(contextPosition);
        // the label and load hint rows hold no notice
        if (!(item instanceof Notification)) {
            return;
        }
        Notification n = (Notification) item;

        Utils.showLoading(centerArea);
        requestId = ApiClient.markNoticeRead(n.getId());
    }

    /**
     * Joins every loaded notice id with commas and drops the trailing comma, e.g. ids 7, 9 and 12
     * become "7,9,12", and sends them in one mark-read request.
     */
    private void deleteAll() {
        StringBuilder buf = new StringBuilder();
        for (Notification n : notices) {
            buf.append(n.getId()).append(',');
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        Utils.showLoading(centerArea);
        requestId = ApiClient.markNoticeRead(buf.toString());
    }

    public void onEvent(final Response response) {
        // Called by the EventDispatcher, possibly off the UI thread, so list and view changes are
        // posted with runOnUiThread.
        switch (response.type) {
        // notice page loaded
        case 66:
            // Responses to any request other than the newest one are dropped.
            if (response.timestamp == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On failure data holds the message text; the screen closes because it
                            // has nothing to show.
                            Toast.makeText(NoticeList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    });
                } else {
                    // totalCount is set here while the list grows on the UI thread, so the hint
                    // row can briefly see the new total with the old count.
                    totalCount = response.totalCount;
                    // This local shadows the field, which is why the runnable names
                    // NoticeList.this.notices.
                    List<Notification> notices = (List<Notification>) response.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Pages are appended, so after page one and page two the list holds up
                            // to 50 notices in server order.
                            NoticeList.this.notices.addAll(notices);
                            Utils.hideLoading(centerArea);
                            refreshList();
                        }
                    });
                }
            }
            break;

        // notices cleared, reload from the first page
        case 67:
            // On failure the toast shows and the loading view is hidden; the list is left as it
            // was.
            if (response.timestamp == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NoticeList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            Utils.hideLoading(centerArea);
                       }
                    });
                } else {
                    // The clear is posted to the UI thread before the new request is made, so it
                    // runs ahead of the type 66 append for page one.
                    totalCount = 0;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            notices.clear();
                            refreshList();
                        }
                    });
                    // The loading view stays up until this reload answers; its type 66 success
                    // hides it.
                    requestId = ApiClient.getNotices(0, LIST_PAGE_SIZE);
                }
            }
            break;
        }
    }

    /**
     * Created with the activity and registered in initFields; it must be unregistered in
     * onDestroy.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // Builds the same type-plus-id key that getNoticeView uses when it asks
                // Utils.loadImage for a picture.
                String normalId = type + id;
                // Only images that a row of this list asked for lead to a redraw; other downloads
                // are ignored.
                if (bitmapCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Utils.loadImage(NoticeList.this, bitmapCache, true, type, id, null);
                            refreshList();
                        }

                    });
                }
            }
        }

    };

    /**
     * Draws the notices plus one trailing row, choosing the row kind through getItemType and its
     * data through getItemAt.
     */
    private final class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra row is the label when the list is empty and the load hint otherwise, so
            // the count is never zero.
            return notices.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Row data is read through getItemAt instead, so this always returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its ViewHolder says it has the same row kind;
            // otherwise a fresh layout is inflated.
            View v = convertView;
            switch (getItemType(position)) {
            case ITEM_TYPE_REGULAR:
                v = getNoticeView(v, parent, (Notification) getItemAt(position));
                break;

            case ITEM_TYPE_LABEL:
                v = getLabelView(v, parent, (String) getItemAt(position));
                break;

            case ITEM_TYPE_LOAD_NEXT_PAGE_HINT:
                v = getLoadHintView(v, parent);
                break;

            default:
                throw new IllegalArgumentException("unknown tag");
            }
            return v;
        }

        private View getLabelView(View convertView, ViewGroup parent, String label) {
            View v;

            // A recycled row of another kind holds other child views, so it is replaced with a
            // newly inflated label layout.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != ITEM_TYPE_LABEL) {
                LayoutInflater inflater = LayoutInflater.from(NoticeList.this);
                v = inflater.inflate(R.layout.wy_list_item_help, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.viewType = ITEM_TYPE_LABEL;
                viewHolder.title = (TextView) v.findViewById(R.id.wy_text);
                v.setTag(viewHolder);
            } else {
                v = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();
            viewHolder.title.setText(label);

            return v;
        }

        private View getNoticeView(View convertView, ViewGroup parent, Notification n) {
            View v;

            // Regular rows need all six views in the holder, so only a view tagged as regular can
            // be reused.
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).viewType != ITEM_TYPE_REGULAR) {
                LayoutInflater inflater = LayoutInflater.from(NoticeList.this);
                v = inflater.inflate(R.layout.wy_list_item_notice, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.viewType = ITEM_TYPE_REGULAR;
                viewHolder.title = (TextView) v.findViewById(R.id.wy_text);
                viewHolder.subtitle = (TextView) v.findViewById(R.id.wy_text2);
                viewHolder.detail = (TextView) v.findViewById(R.id.wy_text3);
                viewHolder.image = (ImageView) v.findViewById(R.id.wy_image);
                viewHolder.image2 = (ImageView) v.findViewById(R.id.wy_image2);
                viewHolder.image3 = (ImageView) v.findViewById(R.id.wy_image3);
                v.setTag(viewHolder);
            } else {
                v = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();
            String time = remoteApi.format(NoticeList.this, n.getTime());
            // Everything is made visible first because a reused row may still have views hidden by
            // the notice type it showed before; each branch then hides what its type does not use.
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.subtitle.setVisibility(View.VISIBLE);
            viewHolder.detail.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.image2.setVisibility(View.VISIBLE);
            viewHolder.image3.setVisibility(View.VISIBLE);
            String type = n.getType();
            if ("app_share".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_recommend_y), n.getUsername(), n.getAppName()));
                viewHolder.subtitle.setText(time);
                // The detail line appears only when the notice carries a message.
                viewHolder.detail.setVisibility(TextUtils.isEmpty(n.getMessage()) ? View.GONE : View.VISIBLE);
                viewHolder.detail.setText(n.getMessage());
                // Returns the cached bitmap or starts a download; when that finishes, the receiver
                // redraws this row.
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));
                viewHolder.image3.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "app_", n.getAppId(), n.getAppIcon()));

                viewHolder.image.setVisibility(View.GONE);
            } else if ("friends_accept".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_accept_you), n.getUsername()));
                viewHolder.subtitle.setText(time);
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("friends_invite".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_want_to_add_you), n.getUsername()));
                viewHolder.subtitle.setText(time);
                viewHolder.detail.setVisibility(TextUtils.isEmpty(n.getMessage()) ? View.GONE : View.VISIBLE);
                viewHolder.detail.setText(n.getMessage());
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("join_accept".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_join_wiyun), n.getUsername(), n.getEmail()));
                viewHolder.subtitle.setText(time);
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("messages_received".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_send_message_to_you), n.getUsername()));
                viewHolder.subtitle.setText(time);
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("comment_new_reply".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_has_new_reply), n.getTopicTitle()));
                viewHolder.subtitle.setText(time);
                // Topic replies show a fixed icon instead of a downloaded image.
                viewHolder.image.setImageResource(R.drawable.wy_icon_topic);

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image2.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("challenge_to_user".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_send_challenge_to_you), n.getUsername()));
                viewHolder.subtitle.setText(time);
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            } else if ("challenge_completed".equals(type)) {
                viewHolder.title.setText(String.format(getString(R.string.wy_label_x_complete_challenge), n.getUsername()));
                viewHolder.subtitle.setText(time);
                viewHolder.image2.setImageBitmap(Utils.loadImage(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatar()));

                viewHolder.detail.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
            }

            return v;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            View v;

            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).viewType != ITEM_TYPE_LOAD_NEXT_PAGE_HINT) {
                LayoutInflater inflater = LayoutInflater.from(NoticeList.this);
                v = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.viewType = ITEM_TYPE_LOAD_NEXT_PAGE_HINT;
                viewHolder.title = (TextView) v.findViewById(R.id.wy_text);
                viewHolder.subtitle = (TextView) v.findViewById(R.id.wy_text2);
                v.setTag(viewHolder);
            } else {
                v = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if (notices.size() < totalCount) {
                // Shows how many the next click would load, at most one page: with 60 total and 50
                // loaded it is 10; with 25 loaded it is 25.
                int left = Math.min(totalCount - notices.size(), LIST_PAGE_SIZE);
                viewHolder.title.setText(String.format(getString(R.string.wy_label_load_next_x_more),
                        left));
            } else {
                viewHolder.title.setText(R.string.wy_label_no_more_to_load);
            }
            // Loaded count against the server total, e.g. 50 of 60.
            viewHolder.subtitle.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                    notices.size(), totalCount));

            return v;
        }
    }

    /**
     * Keeps a row's child views so rebinding skips findViewById; label and hint rows fill only
     * some fields.
     */
    private static final class ViewHolder {

        /**
         * Row kind the view was inflated for, checked before a recycled view is reused.
         */
        int viewType;

        TextView title;

        TextView subtitle;

        TextView detail;

        ImageView image;

        ImageView image2;

        ImageView image3;
    }
}
