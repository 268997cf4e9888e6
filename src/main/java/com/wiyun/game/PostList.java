/*
 * Shows one topic's posts as a paged list of 25 posts per page, with a seek bar and previous/next
 * buttons to change page. Each page change sets pageIndex and calls loadPosts, which shows a
 * loading overlay and asks ApiClient for that page. The result arrives in onEvent, which replaces
 * the posts list, resizes the seek bar, hides the overlay and refreshes PostAdapter. Tapping or
 * long-pressing a post opens a context menu whose items reply to the topic or to a floor, open the
 * poster's dashboard, or follow or unfollow the topic. A broadcast receiver redraws rows when an
 * avatar download finishes, and everything registered in initData is removed in onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Post;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostList extends ListActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EventListener, EventListener2 {
    private String appId;
    private String topicId;
    /**
     * Decides whether the context menu offers follow or unfollow; read from the intent and flipped
     * by the follow-state responses in onEvent.
     */
    private boolean starred;

    private FrameLayout loadingContainer;
    private SeekBar pageSeekBar;
    private TextView pageIndicator;
    private View pagerPanel;
    private TextView skipHint;

    /**
     * Post count for the whole topic as reported by the server; it sets the page count and bounds
     * the next button, and handleEvent resets it to 0 before reloading.
     */
    private int totalPosts;
    /**
     * Zero-based page shown; it is also the seek bar progress, and the seek bar max is the page
     * count minus one.
     */
    private int pageIndex;
    private List<Post> posts;
    /**
     * Avatar bitmaps keyed by a type prefix joined to an id, e.g. "p_" plus a user id; filled
     * through Utils.loadImage and recycled and cleared in onDestroy.
     */
    private Map<String, Bitmap> imageCache;
    private RelativeTimeFormatter textFormatter;

    /**
     * Row position within the current page of the post the context menu acts on.
     */
    private int selectedFloor;
    /**
     * Set by onListItemClick just before openContextMenu, so onCreateContextMenu keeps the tapped
     * position instead of reading the menu info.
     */
    private boolean contextMenuPending;

    /**
     * Reacts only to downloads whose key is already in imageCache, so images that this screen did
     * not ask for are ignored; it reloads the bitmap into the cache on the UI thread and redraws
     * the rows.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                if (imageCache.containsKey(type + id)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.loadImage(PostList.this, imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_post_list);

        initData();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first page is requested only once onCreate has set up the views, because the
        // response handler writes to the seek bar, pager panel and list.
        loadPosts();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the cached bitmaps are recycled below, and the receiver
        // and both dispatcher registrations made in initData are undone here.
        setListAdapter(null);
        Utils.hideLoading(loadingContainer);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);
        recycleImages();

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search key on this screen.
        return false;
    }

    private void initData() {
        Intent data = getIntent();
        appId = data.getStringExtra("app_id");
        topicId = data.getStringExtra("topic_id");
        starred = data.getBooleanExtra("starred", false);
        setTitle(data.getStringExtra("topic_title"));

        imageCache = new HashMap<String, Bitmap>();
        posts = new ArrayList<Post>();
        textFormatter = new RelativeTimeFormatter(true);

        // The receiver and dispatcher registrations happen before onPostCreate sends the first
        // request, so the first page's response can reach onEvent.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        // The window's content frame hosts the loading overlay used by Utils.showLoading and
        // Utils.hideLoading.
        loadingContainer = (FrameLayout) findViewById(android.R.id.content);
        pageSeekBar = (SeekBar) findViewById(R.id.wy_seekbar);
        pageIndicator = (TextView) findViewById(R.id.wy_text);
        pagerPanel = findViewById(R.id.wy_panel);
        skipHint = (TextView) findViewById(R.id.wy_text2);
        // The skip hint stays hidden until the user starts dragging the seek bar.
        skipHint.setVisibility(View.GONE);

        pageSeekBar.setOnSeekBarChangeListener(this);

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(new PostAdapter());
    }

    /**
     * Tolerates a null adapter, as after onDestroy has detached it.
     */
    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void recycleImages() {
        for (Bitmap b : imageCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        imageCache.clear();
    }

    private void loadPosts() {
        Utils.showLoading(loadingContainer);
        // The offset is pageIndex times 25, e.g. page index 2 asks for 25 posts starting at offset
        // 50.
        ApiClient.getPosts(appId, topicId, pageIndex * 25, 25);
    }

    /**
     * Returns 2 for a post by the current user and 1 for any other post; the adapter picks the row
     * layout from this. Throws for a position past the end of posts.
     */
    private int getItemType(int position) {
        if (position < posts.size()) {
            Post p = (Post) getPost(position);
            if (WiGame.getCurrentUserId().equals(p.getUserId())) {
                return 2;
            } else {
                return 1;
            }
        } else {
            throw new IllegalArgumentException("post position is out of bound");
        }
    }

    /**
     * Returns null for a position past the end of posts instead of throwing.
     */
    private Object getPost(int position) {
        if (position < posts.size()) {
            return posts.get(position);
        } else {
            return null;
        }
    }

    /** @see Activity#onCreateContextMenu(ContextMenu, View, ContextMenuInfo) */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // For a long press, info carries the pressed row position; when a tap opened the menu,
        // contextMenuPending keeps the position that onListItemClick stored.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            if (!contextMenuPending) {
                selectedFloor = info.position;
            }
        }

        // Stores this activity in HomeV3.contextActivity when WiGame.hasDensityDpi is false.
        if (!WiGame.hasDensityDpi) {
            HomeV3.contextActivity = this;
        }

        // Item ids are dispatched in onContextItemSelected: 1 replies to the topic, 2 to a floor,
        // 3 follows, 4 unfollows, 5 opens the poster's dashboard.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.wy_context_item_reply_floor_host);
        // On the first page position 0 is the host post, so no floor reply is offered for it and
        // the floor number is the position; on later pages it is pageIndex*25 + position + 1, e.g.
        // page index 1 and position 4 give floor 30.
        if (pageIndex == 0) {
            if (selectedFloor > 0) {
                menu.add(Menu.NONE, 2, Menu.NONE,
                        String.format(getString(R.string.wy_context_item_reply_x_floor), selectedFloor));
            }
        } else {
            menu.add(Menu.NONE, 2, Menu.NONE,
                    String.format(getString(R.string.wy_context_item_reply_x_floor), pageIndex * 25 + selectedFloor + 1));
        }
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.wy_context_item_view_user);
        if (starred) {
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.wy_context_item_remove_focus);
        } else {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.wy_context_item_focus_topic);
        }

        // Cleared so a later long press reads its own row position from the menu info.
        contextMenuPending = false;
    }

    /** @see Activity#onContextItemSelected(MenuItem) */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case 1:
                replyToTopic();
                return true;
            case 2:
                replyToFloor();
                return true;
            case 3:
                focusTopic();
                return true;
            case 4:
                unfocusTopic();
                return true;
            case 5:
                openUserDashboard();
                return true;
        }
        // Any other item id is passed to the superclass.
        return super.onContextItemSelected(item);
    }

    private void replyToFloor() {
        // The reply title is taken from the first post in the current list, which on page 0 is the
        // host post.
        Post post = posts.get(0);
        Intent data = new Intent();
        data.putExtra("app_id", appId);
        data.putExtra("id", topicId);
        data.putExtra("title", post.getTitle());
        // The floor number uses the same rule as the context menu label.
        data.putExtra("content", String.format(getString(R.string.wy_label_reply_x_floor), pageIndex == 0 ?
                selectedFloor : pageIndex * 25 + selectedFloor + 1));
        WiGame.session.startActivity2(ComposeReply.class, data);
    }

    private void openUserDashboard() {
        // selectedFloor is a position within the current page, so this reads the post shown in
        // that row.
        Post p = (Post) getPost(selectedFloor);
        Intent intent = new Intent();
        intent.putExtra("user_id", p.getUserId());
        intent.putExtra("username", p.getUsername());
        intent.putExtra("avatar_url", p.getAvatarUrl());
        WiGame.session.startActivity2(UserDashboard.class, intent);
    }

    private void unfocusTopic() {
        Utils.showLoading(loadingContainer);
        // The result arrives in onEvent, which hides the overlay and sets starred.
        ApiClient.removeTopicFocus(topicId);
    }

    private void focusTopic() {
        Utils.showLoading(loadingContainer);
        ApiClient.focusTopic(topicId);
    }

    private void replyToTopic() {
        Post post = posts.get(0);
        Intent data = new Intent();
        data.putExtra("app_id", appId);
        data.putExtra("id", topicId);
        data.putExtra("title", post.getTitle());
        WiGame.session.startActivity2(ComposeReply.class, data);
    }

    /** @see Activity#onListItemClick(ListView,View,int,long) */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Both item types open the menu; the pending flag must be set before openContextMenu
        // because onCreateContextMenu runs during that call.
        selectedFloor = position;
        switch (getItemType(position)) {
            case 1:
            case 2:
                contextMenuPending = true;
                openContextMenu(l);
                break;
            default:
                break;
        }
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.wy_button) {
            // On the first page only a toast is shown and nothing is loaded.
            if (pageIndex > 0) {
                --pageIndex;
                // Setting the progress here fires onProgressChanged, which only changes the text
                // of the hidden skip hint.
                pageSeekBar.setProgress(pageIndex);
                loadPosts();
            } else {
                Toast.makeText(this, R.string.wy_toast_already_first_page, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.wy_button2) {
            // A next page exists only while the posts before it are fewer than totalPosts: with 50
            // posts and page index 1, 2*25 < 50 is false, so the last-page toast shows.
            if ((pageIndex + 1) * 25 < totalPosts) {
                ++pageIndex;
                pageSeekBar.setProgress(pageIndex);
                loadPosts();
            } else {
                Toast.makeText(this, R.string.wy_toast_already_last_page, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the page under the thumb as a 1-based number while dragging.
        skipHint.setText(String.format(getString(R.string.wy_label_skip_to_page_x), progress + 1));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        skipHint.setText(String.format(getString(R.string.wy_label_skip_to_page_x), pageIndex + 1));
        skipHint.setVisibility(View.VISIBLE);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        skipHint.setVisibility(View.GONE);
        // A reload happens only when dragging ends on a different page; pageIndicator is set here
        // and again when the posts arrive.
        if (pageIndex != seekBar.getProgress()) {
            pageIndex = seekBar.getProgress();
            pageIndicator.setText(String.format("%d/%d", pageIndex + 1, seekBar.getMax() + 1));
            loadPosts();
        }
    }

    /**
     * For a successful type 57 response naming this topic, counts one more post, jumps to the last
     * page and reloads it. Nothing happens while the loading overlay is showing. Example: 50 posts
     * become 51, giving (51 + 24) / 25 = 3 pages, so pageIndex becomes 2.
     */
    public void handleEvent(Response response) {
        switch (response.type) {
            case 57:
                if (!response.failed) {
                    final String topicId = response.getParam("topic_id");
                    if (this.topicId.equals(topicId)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!Utils.isLoading(loadingContainer)) {
                                    ++totalPosts;
                                    final int total = (totalPosts + 25 - 1) / 25;
                                    if (total != pageSeekBar.getMax() + 1) {
                                        pageSeekBar.setMax(total - 1);
                                    }

                                    pageIndex = total - 1;
                                    pageSeekBar.setProgress(pageIndex);

                                    // The count and list are emptied before the reload; the next
                                    // post-list response sets the real total again.
                                    totalPosts = 0;
                                    posts.clear();
                                    refreshList();

                                    loadPosts();
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles the post-list response (type 56) and the two follow-state responses (types 58 and
     * 59); all view changes are posted with runOnUiThread.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 56: {
                // A failed load shows the server message and closes the screen.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PostList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    @SuppressWarnings("unchecked") List<Post> post = (List<Post>) response.data;

                    // totalCount is the size of the whole topic, not of the page just returned.
                    totalPosts = response.totalCount;
                    // Same ceiling division as in handleEvent: 25 posts gives 1 page, 26 posts
                    // gives 2.
                    final int total = (totalPosts + 25 - 1) / 25;
                    // The seek bar max is only reset when the page count has changed.
                    if (total != pageSeekBar.getMax() + 1) {
                        pageSeekBar.setMax(total - 1);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            posts.clear();
                            posts.addAll(post);
                            // On pages after the first the first returned post is removed, so row
                            // 0 of such a page carries the floor label pageIndex*25 + 1.
                            if (pageIndex > 0) {
                                posts.remove(0);
                            }
                            // The pager is hidden when the topic fits on one page or is empty,
                            // where total is 0.
                            pagerPanel.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
                            pageIndicator.setText(String.format("%d/%d", pageIndex + 1, pageSeekBar.getMax() + 1));
                            refreshList();
                            Utils.hideLoading(loadingContainer);
                        }
                    });
                }
            }
            break;
            case 58: {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(loadingContainer);
                            Toast.makeText(PostList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Set on the callback's thread before the toast, so the next context menu
                    // offers unfollow.
                    starred = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(loadingContainer);
                            Toast.makeText(PostList.this, R.string.wy_toast_topic_is_focused, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            break;
            case 59: {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(loadingContainer);
                            Toast.makeText(PostList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Cleared here so the next context menu offers follow again.
                    starred = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(loadingContainer);
                            Toast.makeText(PostList.this, R.string.wy_toast_topic_is_unfocused, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds a row's child views; viewType records which layout, 1 or 2, was inflated so a recycled
     * row of the other kind is not reused.
     */
    private static final class ViewHolder {
        int viewType;
        ImageView avatar;
        TextView floorLabel;
        TextView username;
        TextView time;
        TextView content;
    }

    /**
     * The row count is posts.size(); getItem returns null, so rows read their post through
     * PostList.getPost.
     */
    private final class PostAdapter extends BaseAdapter {

        public int getCount() {
            return posts.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // The item type picks the layout; any value other than 1 or 2 throws.
            switch (getItemType(position)) {
                case 1: // User post
                    view = userPostView(convertView, parent, (Post) PostList.this.getPost(position), position);
                    break;
                case 2: // Own post
                    view = ownPostView(convertView, parent, (Post) PostList.this.getPost(position), position);
                    break;
                default:
                    throw new IllegalArgumentException("unknown tag");
            }

            return view;
        }

        private View ownPostView(View convertView, ViewGroup parent, final Post post, final int position) {
            ViewHolder vh;
            // A recycled row is reused only if it was inflated for type 2; otherwise a fresh
            // own-post layout is inflated and tagged.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(PostList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_my_post, null);

                vh = new ViewHolder();
                vh.viewType = 2;
                vh.username = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.time = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.content = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.avatar = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.username.setText(textFormatter.format(PostList.this, post.getTime()));
            vh.time.setText(post.getContent());

            // Page 0 uses named labels for positions 0 to 2 and the position itself beyond that;
            // later pages use pageIndex*25 + position + 1.
            if (pageIndex == 0) {
                if (position == 0) {
                    vh.content.setText(R.string.wy_label_floor_host);
                } else if (position == 1) {
                    vh.content.setText(R.string.wy_label_first_floor);
                } else if (position == 2) {
                    vh.content.setText(R.string.wy_label_second_floor);
                } else {
                    vh.content.setText(String.format(getString(R.string.wy_label_x_floor), position));
                }
            } else {
                vh.content.setText(String.format(getString(R.string.wy_label_x_floor),
                        pageIndex * 25 + position + 1));
            }

            // The avatar is looked up under the "p_" prefix and the user id; imageReceiver redraws
            // the rows when a download for a key already in the cache is broadcast.
            vh.avatar.setImageBitmap(Utils.loadImage(PostList.this, imageCache, false, "p_", post.getUserId(), post.getAvatarUrl()));
            return convertView;
        }

        private View userPostView(View convertView, ViewGroup parent, final Post post, final int position) {
            ViewHolder vh;
            // Same reuse check as for own posts, but for type 1 rows, whose layout also has a
            // floor label.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(PostList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_user_post, null);

                vh = new ViewHolder();
                vh.viewType = 1;
                vh.floorLabel = (TextView) convertView.findViewById(R.id.wy_text);
                vh.username = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.time = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.content = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.avatar = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Same floor numbering as in ownPostView, e.g. page index 2 and position 0 give floor
            // 51.
            if (pageIndex == 0) {
                if (position == 0) {
                    vh.floorLabel.setText(R.string.wy_label_floor_host);
                } else if (position == 1) {
                    vh.floorLabel.setText(R.string.wy_label_first_floor);
                } else if (position == 2) {
                    vh.floorLabel.setText(R.string.wy_label_second_floor);
                } else {
                    vh.floorLabel.setText(String.format(getString(R.string.wy_label_x_floor), position));
                }
            } else {
                vh.floorLabel.setText(String.format(getString(R.string.wy_label_x_floor),
                        pageIndex * 25 + position + 1));
            }
            vh.username.setText(post.getUsername());
            vh.time.setText(textFormatter.format(PostList.this, post.getTime()));
            vh.content.setText(post.getContent());

            vh.avatar.setImageBitmap(Utils.loadImage(PostList.this, imageCache, false, "p_", post.getUserId(), post.getAvatarUrl()));
            return convertView;
        }
    }
}
