/*
 * Searches for users by a typed name and lists the matches. Tapping the button trims the name,
 * shows a loading overlay and calls ApiClient.searchUser. The reply comes back through onEvent as
 * a type 61 Response, whose user list replaces users on the UI thread before the adapter is told
 * to redraw. Rows draw from users and from imageCache, a bitmap map keyed by image type plus id.
 * An IMAGE_DOWNLOADED broadcast for a key already in that map reloads the image and redraws the
 * list. onCreate registers the receiver and event listener that onDestroy removes, and onDestroy
 * also recycles the cached bitmaps.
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

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stays registered with EventDispatcher for its whole lifetime, and onEvent picks responses by
 * type alone.
 */
public class SearchUser extends ListActivity implements View.OnClickListener, EventListener2 {
    private FrameLayout contentFrame;
    private EditText searchField;

    /**
     * Created once and refilled in place, so the adapter, which reads this list on every call,
     * sees each new result set without being replaced.
     */
    private List<User> users;

    /**
     * Bitmaps for the rows, keyed by image type followed by id; it is handed to Utils.loadImage
     * and emptied in recycleBitmaps.
     */
    private Map<String, Bitmap> imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_search_user);

        // initData creates users before initViews installs the adapter, whose getCount reads users
        // as soon as the list asks for rows.
        initData();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first stops the list from binding rows whose bitmaps are recycled
        // a few lines later; the receiver and listener are removed before recycling, so no new
        // download or response starts work on the cleared cache.
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the system search dialog from opening on this screen.
        return false;
    }

    private void initData() {
        users = new ArrayList<User>();

        imageCache = new HashMap<String, Bitmap>();

        // imageReceiver.onReceive checks for this same action string.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);

        searchField = (EditText) findViewById(R.id.wy_edit);
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);

        setListAdapter(new UserAdapter());
    }

    /**
     * Frees the memory of every cached bitmap, skipping null entries and ones already recycled,
     * then empties the map so no recycled bitmap is handed to a row afterwards.
     */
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
                // The key is type followed by id, e.g. type "p_" and id "42" give "p_42", the same
                // form that createUserView's loadImage call uses; keys not already in imageCache
                // are ignored.
                String key = type + id;
                if (imageCache.containsKey(key)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loads the image again with the same cache the rows read from;
                            // refreshList then makes every visible row call loadImage afresh.
                            Utils.loadImage(SearchUser.this, imageCache, true, type, id, null);

                            refreshList();
                        }
                    });
                }
            }
        }
    };

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        // The null check matters because onDestroy sets the adapter to null, and a runnable posted
        // earlier may still call this afterwards.
        if (adapter != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Every row is a user row, so the switches in onListItemClick and getView take case 1 for any
     * position.
     */
    private int getItemType(int position) {
        return 1;
    }

    private Object getItemAt(int position) {
        return users.get(position);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch(getItemType(position)) {
            case 1: {
                User user = (User) getItemAt(position);
                Intent extra = new Intent();
                // UserDashboard receives the tapped user's id, name and avatar URL as extras.
                extra.putExtra("user_id", user.getId());
                extra.putExtra("username", user.getName());
                extra.putExtra("avatar_url", user.getAvatarUrl());
                WiGame.session.startActivity2(UserDashboard.class, extra);
            }
        }
    }

    private final class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the current results; an empty search result shows no rows.
            return users.size();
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
                case 1: {
                    return createUserView(convertView, parent, (User) getItemAt(position));
                }
            }

            // Reached only if getItemType returns a type that has no case above.
            throw new IllegalArgumentException("unknown tag");
        }

        private View createUserView(View convertView, ViewGroup parent, User user) {
            // A recycled view is reused only if its holder was built for type 1; otherwise a
            // friend-row layout is inflated and its child views are cached in a new
            // UserViewHolder.
            if (convertView == null || ((UserViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(SearchUser.this);

                convertView = inflater.inflate(R.layout.wy_list_item_friend, null);
                
                UserViewHolder vh = new UserViewHolder();
                vh.viewType = 1;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.lastPlayedView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.scoreView = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.badgeView = (ImageView) convertView.findViewById(R.id.wy_image2);

                convertView.setTag(vh);
            }

            UserViewHolder vh = (UserViewHolder) convertView.getTag();

            vh.nameView.setText(user.getName());
            // The subtitle shows only when getState() returns 1; any other state hides it and
            // frees its space.
            vh.subtitleView.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);

            if (TextUtils.isEmpty(user.getLastAppName())) {
                vh.lastPlayedView.setVisibility(View.GONE);
            }
            else {
                vh.lastPlayedView.setVisibility(View.VISIBLE);
                // The format string gets the last app's name, e.g. a name "Chess" fills the
                // placeholder of wy_label_last_played_x; an empty or null name hides the line
                // instead.
                vh.lastPlayedView.setText(String.format(getString(R.string.wy_label_last_played_x),
                        user.getLastAppName()));
            }

            vh.scoreView.setText(String.valueOf(user.getPoint()));

            vh.avatarView.setImageResource(Utils.getDeviceIcon(user.getPlatform()));
            // The badge is looked up with type "p_" and the user's id, giving the cache key "p_" +
            // id that imageReceiver checks when a download finishes.
            vh.badgeView.setImageBitmap(Utils.loadImage(SearchUser.this, imageCache, false, "p_",
                    user.getId(), user.getAvatarUrl()));
            return convertView;
        }

    }

    private static final class UserViewHolder {
        int viewType;
        TextView nameView;
        TextView subtitleView;
        TextView lastPlayedView;
        TextView scoreView;
        ImageView avatarView;
        ImageView badgeView;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            // Trimming means a field holding only spaces, such as "   ", becomes "" and is
            // rejected with the toast below rather than sent.
            String name = searchField.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(SearchUser.this, R.string.wy_toast_please_enter_searched_name,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                // The overlay stays until onEvent handles the type 61 response, whether it
                // succeeded or failed.
                Utils.showLoading(contentFrame);
                ApiClient.searchUser(name);
            }
        }
    }

    public void onEvent(final Response e) {
        // Views and the users list are changed only inside runOnUiThread runnables, so they are
        // touched on the UI thread.
        switch (e.type) {
            case 61: {
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            // On failure, data holds the message string that is shown.
                            Toast.makeText(SearchUser.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    @SuppressWarnings("unchecked")
                    List<User> users = (List<User>) e.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before adding keeps only the latest search's matches
                            // instead of piling results together.
                            SearchUser.this.users.clear();
                            SearchUser.this.users.addAll(users);
                            Utils.hideLoading(contentFrame);
                            refreshList();
                        }
                    });
                }
            }
            break;
        }
    }
}
