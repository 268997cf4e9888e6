/*
 * Lets the user invite friends to the app named by the app_id and app_name intent extras. Once
 * created, it shows a loading overlay and asks for the current user's friends. A type 24 Response
 * whose timestamp matches requestId fills friends, and tapping a row toggles that user in
 * selectedFriends. The send button joins the selected ids with commas and calls ApiClient.shareApp
 * with the edited message text. A matching type 35 Response then either shows an error toast and
 * leaves the screen open, or confirms and finishes. Avatars use imageCache and an IMAGE_DOWNLOADED
 * receiver, with the same key rule and cleanup as SearchUser.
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
import android.widget.CheckBox;
import android.widget.EditText;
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

public class ShareGame extends ListActivity implements View.OnClickListener, EventListener2 {
    private FrameLayout contentFrame;
    private EditText searchField;

    private List<User> friends;
    /**
     * Used as a set in which each selected user maps to itself, so lookups rely on User's equals
     * and hashCode.
     */
    private Map<User, User> selectedFriends;

    /**
     * Sent unchanged to ApiClient.shareApp; appName is used only to prefill the message.
     */
    private String appId;
    private String appName;

    /**
     * Id of the latest request made here; responses with a different timestamp are ignored.
     * Sending the invitation overwrites it, so a friends-list response that arrives after that is
     * dropped.
     */
    private long requestId;

    /**
     * Bitmaps for avatar badges, keyed by image type followed by id, e.g. "p_" + the user's id;
     * emptied in recycleBitmaps.
     */
    private Map<String, Bitmap> imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.wy_activity_share_game);

        initData();

        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The request is made here, after onCreate has built the views, so contentFrame exists for
        // the overlay; the returned id is kept so onEvent accepts only this request's response.
        Utils.showLoading(contentFrame);
        requestId = ApiClient.getFriends(WiGame.getCurrentUserId());
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter and removes the receiver and listener before recycling, so nothing
        // redraws rows with the recycled bitmaps.
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra leaves the field null; String.format then writes a null appName into the
        // message as "null".
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");

        friends = new ArrayList<User>();
        selectedFriends = new HashMap<User, User>();

        imageCache = new HashMap<String, Bitmap>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);

        searchField = (EditText) findViewById(R.id.wy_edit);
        // Prefills the invitation message with the app name; whatever text is in the field when
        // the send button is tapped is what gets sent.
        searchField.setText(String.format(getString(R.string.wy_label_join_this_game), appName));

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        setListAdapter(new ShareAdapter());
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        for (Bitmap bitmap : imageCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        imageCache.clear();
    }

    private final BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                String key = type + id;
                // Only keys already in imageCache lead to a reload and redraw; the key is type
                // then id, e.g. "p_42".
                if (imageCache.containsKey(key)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.loadImage(ShareGame.this, imageCache, true, type, id, null);

                            refreshList();
                        }
                    });
                }
            }
         }
    };

    private int getItemType(int position) {
        // With no friends the single row is the type 2 label; otherwise every position is a friend
        // row of type 1.
        if (friends.isEmpty()) {
            return 2;
        }
        else {
            return 1;
        }
    }

    private Object getItemAt(int position) {
        if (friends.isEmpty()) {
            // Before the friends response arrives, the list is still empty, so this label is what
            // the screen shows first.
            return getString(R.string.wy_label_you_have_no_friends);
        }
        else {
            return friends.get(position);
        }
    }

    private final class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list still yields one row so the label appears, e.g. 0 friends give 1 row
            // and 3 friends give 3.
            return friends.isEmpty() ? 1 : friends.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
                case 2: {
                    return createLabelView(convertView, parent, (String) getItemAt(position));
                }

                case 1: {
                    return createFriendView(convertView, parent, (User) getItemAt(position));
                }
            }

            // Reached only if getItemType returns a type that has no case above.
            throw new IllegalArgumentException("Unknown cell tag!");
        }

        private View createLabelView(View convertView, ViewGroup parent, String label) {
            // Label and friend rows share ShareViewHolder, so viewType decides whether a recycled
            // view can be reused or a new layout must be inflated.
            if (convertView == null || ((ShareViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(ShareGame.this);

                convertView = inflater.inflate(R.layout.wy_list_item_clickable_help, null);
                
                ShareViewHolder vh = new ShareViewHolder();
                vh.viewType = 2;
                vh.labelView = (TextView) convertView.findViewById(R.id.wy_text);

                convertView.setTag(vh);
            }

            ShareViewHolder vh = (ShareViewHolder) convertView.getTag();
            vh.labelView.setText(label);

            return convertView;
        }

        private View createFriendView(View convertView, ViewGroup parent, User user) {
            // A view is reused only if its holder was built for type 1; a label view coming back
            // through convertView is replaced by a new checkbox-friend layout.
            if (convertView == null || ((ShareViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(ShareGame.this);

                convertView = inflater.inflate(R.layout.wy_list_item_checkbox_friend, null);
                
                ShareViewHolder vh = new ShareViewHolder();
                vh.viewType = 1;
                vh.labelView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.lastPlayedView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.wy_checkbox);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.badgeView = (ImageView) convertView.findViewById(R.id.wy_image2);

                convertView.setTag(vh);
            }

            ShareViewHolder vh = (ShareViewHolder) convertView.getTag();

            vh.labelView.setText(user.getName());
            // The subtitle shows only when getState() returns 1; any other state hides it.
            vh.subtitleView.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);

            if (TextUtils.isEmpty(user.getLastAppName())) {
                vh.lastPlayedView.setVisibility(View.GONE);
            }
            else {
                vh.lastPlayedView.setVisibility(View.VISIBLE);
                vh.lastPlayedView.setText(String.format(getString(R.string.wy_label_last_played_x),
                        user.getLastAppName()));
            }

            // The check state is set from selectedFriends on every bind, so a reused view does not
            // keep the previous user's check mark.
            vh.checkBox.setChecked(selectedFriends.containsKey(user));
            vh.avatarView.setImageResource(Utils.getDeviceIcon(user.getPlatform()));
            vh.badgeView.setImageBitmap(Utils.loadImage(ShareGame.this, imageCache, false, "p_",
                    user.getId(), user.getAvatarUrl()));
            return convertView;
        }
    }

    private static final class ShareViewHolder {
        int viewType;
        TextView labelView;
        TextView subtitleView;
        TextView lastPlayedView;
        CheckBox checkBox;
        ImageView avatarView;
        ImageView badgeView;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            // With nothing selected, the send button only shows a toast, and no request or overlay
            // is started.
            if (!selectedFriends.isEmpty()) {
                Utils.showLoading(contentFrame);

                StringBuilder buf = new StringBuilder();
                for (Map.Entry<User, User> entry : selectedFriends.entrySet()) {
                    // Ids are joined in HashMap order, which is unspecified, so the ids may come
                    // out in any order, e.g. "12,11,".
                    buf.append(entry.getKey().getId()).append(',');
                }

                if (buf.length() > 0) {
                    // Drops the trailing comma, e.g. "11,12," becomes "11,12"; the length check
                    // keeps an empty buffer from failing.
                    buf.deleteCharAt(buf.length() - 1);
                }

                // The trimmed text of the message field becomes the invitation text, and the
                // returned id is what the type 35 case compares against.
                requestId = ApiClient.shareApp(appId, searchField.getText().toString().trim(),
                        buf.toString());
            }
            else {
                Toast.makeText(ShareGame.this, R.string.wy_toast_select_one_friend_at_least,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == R.id.wy_button2) {
            // The second button closes the screen without sending.
            finish();
        }
    }

    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Tapping the no-friends label opens SearchUser; tapping a friend toggles their selection
        // and redraws so the checkbox follows.
        switch (getItemType(position)) {
            case 2: {
                WiGame.session.startActivity2(SearchUser.class, null);
            }
            break;
            case 1: {
                User user = (User) getItemAt(position);
                // Selection is looked up through User's equals and hashCode, so an equal user
                // object also counts as selected.
                if (selectedFriends.containsKey(user)) {
                    selectedFriends.remove(user);
                }
                else {
                    selectedFriends.put(user, user);
                }

                refreshList();
            }
            break;
        }
    }

    public void onEvent(final Response e) {
        switch (e.type) {
            case 24: {
                // A friends response whose timestamp no longer equals requestId is ignored,
                // including one that arrives after an invitation was sent.
                if (requestId == e.timestamp) {
                    if (e.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShareGame.this, (String) e.data, Toast.LENGTH_SHORT).show();
                                // A failed friends load shows the message and closes the screen
                                // without hiding the overlay; onDestroy hides it.
                                finish();
                            }
                        });
                    }
                    else {
                        @SuppressWarnings("unchecked")
                        final List<User> friends = (List<User>) e.data;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends rather than replaces; the only friends request this
                                // screen makes is the one in onPostCreate.
                                ShareGame.this.friends.addAll(friends);
                                refreshList();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
            }
            break;
            case 35: {
                if (e.timestamp == requestId) {
                    // A failed send hides the overlay and shows the message, leaving the screen
                    // open with the selection intact; success shows a confirmation and finishes.
                    if (e.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(ShareGame.this, (String) e.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShareGame.this, R.string.wy_toast_app_invitation_sent,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
            }
            break;
        }
    }
}
