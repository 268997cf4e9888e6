/*
 * Shows one conversation between the current user and another user, whose id, name and avatar come
 * from the launching intent, and lets the current user send new messages. onPostCreate requests
 * the first page of 25 messages. Results arrive through onEvent, which routes fetch and send
 * responses to handlers that post list changes to the UI thread. The list is kept oldest first:
 * fetched pages are inserted at the front and sent messages are appended at the end, while total
 * holds the server count that drives the load hint row. A broadcast receiver refreshes rows when a
 * cached image finishes downloading, and onDestroy removes the receiver and listener and recycles
 * the cached bitmaps.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageList extends ListActivity implements View.OnClickListener, EventListener2 {

    /**
     * Id of the other participant, used for every fetch, send and read request and for that user's
     * avatar.
     */
    private String userId;

    private String username;

    private String avatar;

    /**
     * Messages ordered oldest first; adapter row n + 1 shows messages.get(n) because row 0 is the
     * load hint.
     */
    private List<ChatMessage> messages;

    /**
     * Server-side message count from the last fetch, raised by one per sent message; compared with
     * messages.size() to decide whether older messages remain.
     */
    private int total;

    /**
     * Bitmaps keyed by image type followed by id; the receiver reloads only keys already present,
     * and onDestroy recycles every non-null value.
     */
    private Map<String, Bitmap> imageCache;

    private RelativeTimeFormatter timeFormatter;

    /**
     * Host for the loading indicator; Utils.isLoading on it stops a second page request while one
     * is pending.
     */
    private FrameLayout centerArea;

    private EditText inputField;

    /**
     * Once loadMoreMessages sets this, later page arrivals leave the scroll position alone instead
     * of jumping to the newest message.
     */
    private boolean loadingMore;

    /**
     * requestWindowFeature has to run before setContentView, and initialize has to run before
     * initViews because the adapter set there reads messages, which initialize creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_message_list);
        initialize();
        initViews();
    }

    /**
     * The first fetch starts only after the views exist, since showLoading needs centerArea;
     * offset 0 with a page size of 25.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.showLoading(centerArea);
        ApiClient.getMessages(userId, 0, 25);
    }

    /**
     * The adapter is detached before the bitmaps are recycled so the list cannot draw a recycled
     * bitmap, and the receiver and dispatcher listener are removed so no callback reaches a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(centerArea);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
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

    /**
     * Reacts to image download broadcasts by reloading the matching bitmap into imageCache and
     * redrawing the rows.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                String key = type + id;
                // only reload images this list has asked for
                if (MessageList.this.imageCache.containsKey(key)) {
                    // The reload touches imageCache and the adapter, both read by getView, so it
                    // is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(MessageList.this,
                                    MessageList.this.imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };

    /**
     * Reads the conversation partner from the intent extras that MessageThreads puts there, then
     * registers for image broadcasts and network events.
     */
    private void initialize() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatar = intent.getStringExtra("avatar");
        messages = new ArrayList<ChatMessage>();
        imageCache = new HashMap<String, Bitmap>();
        timeFormatter = new RelativeTimeFormatter(true);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        centerArea = (FrameLayout) findViewById(android.R.id.content);
        inputField = (EditText) findViewById(R.id.wy_edit);
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        setListAdapter(new MessageListAdapter());
    }

    /**
     * The adapter is null after onDestroy detaches it, so callbacks that arrive late do nothing.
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

    // row 0 is the "load previous" hint, the messages follow it
    private int getItemType(int position) {
        switch (position) {
        case 0:
            return VIEW_ITEM_TYPE_LOAD_HINT;

        default:
            ChatMessage m = (ChatMessage) getItemAt(position);
            // The current user's id is on the left of equals, so a message sent by the current
            // user gets the own-message layout and every other message gets the other user's
            // layout.
            if (WiGame.getCurrentUserId().equals(m.getUserId())) {
                return VIEW_ITEM_TYPE_MY_MESSAGE;
            } else {
                return VIEW_ITEM_TYPE_USER_MESSAGE;
            }
        }
    }

    /**
     * Position p returns messages.get(p - 1), so position 1 is the oldest loaded message; position
     * 0 and positions past the end return null.
     */
    private Object getItemAt(int position) {
        switch (position) {
        case 0:
            return null;

        default:
            if ((position - 1) < messages.size()) {
                return messages.get(position - 1);
            }
        }

        return null;
    }

    /**
     * Only the hint row reacts to taps; message rows do nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case VIEW_ITEM_TYPE_LOAD_HINT:
            loadMoreMessages();
            break;
        }
    }

    /**
     * The offset is the number already loaded, e.g. with 25 of 60 loaded it asks for 25 starting
     * at 25; nothing is sent while loading or once every message is loaded.
     */
    private void loadMoreMessages() {
        if (!Utils.isLoading(centerArea) && total > messages.size()) {
            loadingMore = true;
            Utils.showLoading(centerArea);
            ApiClient.getMessages(userId, messages.size(), 25);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.wy_button) {
            // Whitespace-only input is trimmed to empty and sends nothing.
            String message = inputField.getText().toString().trim();
            if (!TextUtils.isEmpty(message)) {
                // The input is not cleared here; onSendMessage clears it only on success, so the
                // text stays after a failed send.
                Utils.showLoading(centerArea);
                ApiClient.sendMessage(userId, message);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onGetMessages(Response response) {
        if (response.failed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MessageList.this, (String) response.data,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

        } else {
            // Every successful page, including older ones, marks this conversation read.
            ApiClient.markThreadRead(userId);

            total = response.totalCount;

            List fetched = (List) response.data;

            // the server sends newest first, the list shows oldest first
            List<ChatMessage> tmp = new ArrayList<ChatMessage>(fetched);
            Collections.reverse(tmp);

            runOnUiThread(new Runnable() {
                public void run() {
                    // Index 0 puts the older page above what is loaded, e.g. loaded [d, e] and a
                    // page of [c, b, a] reversed to [a, b, c] gives [a, b, c, d, e].
                    messages.addAll(0, tmp);
                    Utils.hideLoading(centerArea);
                    refreshList();
                    if (!loadingMore) {
                        // Adapter position messages.size() is the last message because row 0 is
                        // the hint, so this scrolls to the newest message.
                        getListView().setSelectionFromTop(messages.size(), 0);
                    }
                }
            });
        }
    }

    /**
     * On success appends the returned message and scrolls to it; on failure only hides the
     * indicator and shows the error text.
     */
    private void onSendMessage(final Response response) {
        if (response.failed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Utils.hideLoading(centerArea);
                    Toast.makeText(MessageList.this, (String) response.data,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ChatMessage m = (ChatMessage) response.data;
            // Raising total together with the append keeps total minus messages.size() unchanged,
            // so the hint row's counts stay correct.
            ++total;
            runOnUiThread(new Runnable() {
                public void run() {
                    messages.add(m);
                    Utils.hideLoading(centerArea);
                    inputField.setText(null);
                    refreshList();
                    getListView().setSelectionFromTop(messages.size(), 0);
                }
            });
        }
    }

    /**
     * Only two response types are handled, one routed to the page handler and one to the send
     * handler; every other type is ignored.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
        case 63:
            onGetMessages(response);
            break;

        case 65:
            onSendMessage(response);
            break;
        }
    }

    /**
     * These values serve both as getItemType results and as the ViewHolder tag checked before
     * reusing a row view.
     */
    private static final int VIEW_ITEM_TYPE_MY_MESSAGE = 0x2;

    private static final int VIEW_ITEM_TYPE_USER_MESSAGE = 0x1;

    private static final int VIEW_ITEM_TYPE_LOAD_HINT = 0x3;

    private final class MessageListAdapter extends BaseAdapter {

        public int getCount() {
            // One extra row for the load hint, so an empty conversation still shows it.
            return messages.size() + 1;
        }

        public Object getItem(int position) {
            // Rows are read through getItemAt instead, so this returns null.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
            case VIEW_ITEM_TYPE_USER_MESSAGE:
                return bindUserMessageView(convertView, parent,
                        (ChatMessage) getItemAt(position));
            case VIEW_ITEM_TYPE_MY_MESSAGE:
                return bindMyMessageView(convertView, parent,
                        (ChatMessage) getItemAt(position));
            case VIEW_ITEM_TYPE_LOAD_HINT:
                return bindLoadHintView(convertView, parent);
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        private View bindMyMessageView(View convertView, ViewGroup parent, ChatMessage m) {
            // A recycled view is reused only when its holder tag matches this row type, since the
            // list may pass a view inflated for another type.
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_MY_MESSAGE) {

                LayoutInflater inflater = LayoutInflater.from(MessageList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_my_message, null);

                ViewHolder vh = new ViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_MY_MESSAGE;
                vh.timeView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.textView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Own rows always show the current user's avatar, not the sender's.
            User myself = WiGame.getCurrentUser();
            vh.timeView.setText(timeFormatter.format(MessageList.this, m.getSentTime()));
            vh.textView.setText(m.getBody());

            vh.avatarView.setImageBitmap(Utils.loadImage(MessageList.this, imageCache, false,
                    "p_", myself.getId(), myself.getAvatarUrl()));
            return convertView;
        }

        private View bindUserMessageView(View convertView, ViewGroup parent, ChatMessage m) {
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_USER_MESSAGE) {

                LayoutInflater inflater = LayoutInflater.from(MessageList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_user_message, null);

                ViewHolder vh = new ViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_USER_MESSAGE;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.timeView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.textView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Every row of the other user shows the name and avatar passed in the intent.
            vh.nameView.setText(username);
            vh.timeView.setText(timeFormatter.format(MessageList.this, m.getSentTime()));
            vh.textView.setText(m.getBody());

            vh.avatarView.setImageBitmap(Utils.loadImage(MessageList.this, imageCache, false,
                    "p_", userId, avatar));
            return convertView;
        }

        private View bindLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).viewType != VIEW_ITEM_TYPE_LOAD_HINT) {

                LayoutInflater inflater = LayoutInflater.from(MessageList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint2, null);

                ViewHolder vh = new ViewHolder();
                vh.viewType = VIEW_ITEM_TYPE_LOAD_HINT;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.timeView = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            if (messages.size() < total) {
                // Shows at most one page, e.g. total 60 with 50 loaded gives min(10, 25) = 10.
                int left = Math.min(total - messages.size(), 25);
                vh.nameView.setText(String.format(getString(R.string.wy_label_load_prev_x_more),
                        left));
            } else {
                vh.nameView.setText(R.string.wy_label_no_more_to_load);
            }

            vh.timeView.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                    messages.size(), total));

            return convertView;
        }
    }

    /**
     * Caches child views of a row; the hint uses nameView and timeView, own messages use timeView,
     * textView and avatarView, and other-user rows use all four.
     */
    private static final class ViewHolder {
        int viewType;

        TextView nameView;

        TextView timeView;

        TextView textView;

        ImageView avatarView;
    }
}
