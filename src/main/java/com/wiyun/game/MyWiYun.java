/*
 * Shows the signed-in user's home screen: a header with portrait, name, last-played game and
 * points, above a fixed menu list whose rows open other screens through
 * WiGame.session.startActivity2. onCreate registers an image-download broadcast receiver and an
 * EventDispatcher handler, then builds the views, and onDestroy undoes both registrations. The
 * header and the menu both read WiGame.getCurrentUser() each time they draw, so incoming events
 * only have to trigger a redraw through refreshUser and refreshList. Tapping the portrait starts
 * ChangeMyPortrait.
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.Response;

public class MyWiYun extends ListActivity implements View.OnClickListener, EventListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView and throws if one
        // is requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_mywiyun);

        registerListeners();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Drops the list's reference to MenuAdapter, an inner class that holds this activity.
        setListAdapter(null);
        // Matches the registerReceiver call in registerListeners. Android throws when a receiver
        // that was never registered is unregistered, so this relies on onCreate having run first.
        unregisterReceiver(imageReceiver);
        // Removes this activity from the dispatcher so that handleEvent is no longer called once
        // the views are gone.
        EventDispatcher.getInstance().removeHandler(this);

        if (null != portraitBitmap && !portraitBitmap.isRecycled()) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Returning false keeps the search key from opening a search UI on this screen.
     */
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Adapter for the fixed menu. Every row uses the same layout, so a recycled view is reused
     * without checking its kind. getItem returns null and the id is the position, so rows are told
     * apart only by position, both here and in onListItemClick.
     */
    private final class MenuAdapter extends BaseAdapter {
        public int getCount() {
            // ROW_COUNT is 6, so the list asks only for positions 0 through 5.
            return ROW_COUNT;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // On first use of a row view, inflates it and caches its four child views in an
            // ItemHolder tag, so later calls skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MyWiYun.this);
                convertView = inflater.inflate(R.layout.wy_list_item_mywiyun, null);

                ItemHolder vh = new ItemHolder();
                vh.titleView = (TextView)convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView)convertView.findViewById(R.id.wy_text2);
                vh.badgeView = (TextView)convertView.findViewById(R.id.wy_text3);
                vh.iconView = (ImageView)convertView.findViewById(R.id.wy_image);

                convertView.setTag(vh);
            }

            ItemHolder vh = (ItemHolder)convertView.getTag();
            // The counts are read from the current user on every draw, so calling refreshList is
            // enough to show new values.
            User me = WiGame.getCurrentUser();
            switch (position) {
            case 0:
                vh.titleView.setText(R.string.wy_item_my_friends);
                // Every case sets subtitle and badge visibility explicitly, because a recycled
                // view may still carry the state of the row it showed before, such as the visible
                // badge of the notice row.
                vh.subtitleView.setVisibility(View.VISIBLE);

                int pendingCount = me.getPendingFriendCount();
                // A positive count picks the formatted hint with the number filled in, for example
                // 3 pending requests. Zero or less falls back to the plain hint.
                if (pendingCount > 0) {
                    vh.subtitleView.setText(String.format(getString(R.string.wy_label_my_friends_hint2), pendingCount));
                } else {
                    vh.subtitleView.setText(R.string.wy_label_my_friends_hint);
                }
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_friends);
                break;
            case 1:
                vh.titleView.setText(R.string.wy_item_my_neighbors);
                vh.subtitleView.setVisibility(View.VISIBLE);
                vh.subtitleView.setText(R.string.wy_label_my_neighbors_hint);
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_neighbors);
                break;
            case 2:
                vh.titleView.setText(R.string.wy_item_my_games);
                vh.subtitleView.setVisibility(View.VISIBLE);
                pendingCount = me.getPendingSharingCount();
                if (pendingCount > 0) {
                    vh.subtitleView.setText(String.format(getString(R.string.wy_label_my_games_hint2), pendingCount));
                } else {
                    vh.subtitleView.setText(R.string.wy_label_my_games_hint);
                }
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_games);
                break;
            case 3:
                vh.titleView.setText(R.string.wy_item_my_message);
                vh.subtitleView.setVisibility(View.VISIBLE);
                int unreadCount = me.getUnreadMessageCount();
                if (unreadCount > 0) {
                    vh.subtitleView.setText(String.format(getString(R.string.wy_label_my_message_hint2), unreadCount));
                } else {
                    vh.subtitleView.setText(R.string.wy_label_my_message_hint);
                }
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_message);
                break;
            case 4:
                vh.titleView.setText(R.string.wy_item_system_notice);
                vh.subtitleView.setVisibility(View.VISIBLE);
                int noticeCount = me.getNoticeCount();
                if (noticeCount > 0) {
                    vh.subtitleView.setText(String.format(getString(R.string.wy_label_system_notice_hint2), noticeCount));
                    vh.badgeView.setVisibility(View.VISIBLE);
                    // The badge is kept short: 4 notices shows "4", and 12 shows "9+".
                    if (noticeCount > 9) {
                        vh.badgeView.setText("9+");
                    } else {
                        vh.badgeView.setText(String.valueOf(noticeCount));
                    }
                } else {
                    vh.subtitleView.setText(R.string.wy_label_system_notice_hint);
                    vh.badgeView.setVisibility(View.GONE);
                }
                vh.iconView.setImageResource(R.drawable.wy_icon_system_notice);
                break;
            case 5:
                vh.titleView.setText(R.string.wy_item_edit_profile);
                vh.subtitleView.setVisibility(View.GONE);
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_edit_profile);
                break;
            case 6:
                vh.titleView.setText(R.string.wy_item_help);
                vh.subtitleView.setVisibility(View.GONE);
                vh.badgeView.setVisibility(View.GONE);
                vh.iconView.setImageResource(R.drawable.wy_icon_help);
                break;
            }
            return convertView;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions without a case start nothing. Rows 0 and 2 pass the current user's id and name
        // as extras, and row 2 also passes the avatar URL.
        switch (position) {
        case 0: {
            Intent intent = new Intent();
            intent.putExtra("user_id", WiGame.getCurrentUserId());
            intent.putExtra("username", WiGame.getCurrentUser().getName());
            WiGame.session.startActivity2(FriendList.class, intent);
            break;
        }
        case 1: {
            WiGame.session.startActivity2(NeighborList.class, null);
            break;
        }
        case 2: {
            User user = WiGame.getCurrentUser();
            Intent intent = new Intent();
            intent.putExtra("user_id", user.getId());
            intent.putExtra("username", user.getName());
            intent.putExtra("avatar_url", user.getAvatarUrl());
            WiGame.session.startActivity2(UserAppList.class, intent);
            break;
        }
        case 3:
            WiGame.session.startActivity2(MessageThreads.class, null);
            break;
        case 4:
            WiGame.session.startActivity2(NoticeList.class, null);
            break;
        case 5:
            WiGame.session.startActivity2(ControlPanel.class, null);
            break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wy_image:
            WiGame.session.startActivity2(ChangeMyPortrait.class, null);
            break;
        }
    }

    /**
     * Called by the dispatcher. Every view change is posted with runOnUiThread, because views may
     * only be touched on the UI thread. Event types not listed here are ignored.
     */
    public void handleEvent(Response response) {
        switch (response.type) {
        case 15: {
            String userId = response.getParam("user_id");
            // Acts only on a successful response that concerns the current user. It then redraws
            // the header with forceUpdateAvatar set to true and refreshes the menu counts.
            if (TextUtils.equals(WiGame.getCurrentUserId(), userId) && !response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshUser(true);
                        refreshList();
                    }
                });
            }
            break;
        }
        case 18:
            if (!response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the name label changes for this event; the rest of the header keeps
                        // its values.
                        nameView.setText(WiGame.getCurrentUser().getName());
                    }
                });
            }
            break;
        case 64:
        case 67:
            if (!response.failed) {
                // On success, asks the server for the current user's info again instead of
                // changing anything locally.
                ApiClient.getUserInfo(WiGame.getCurrentUserId());
            }
            break;
        }
    }

    private void registerListeners() {
        // This action string must match the one that imageReceiver checks in onReceive.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addHandler(this);
    }

    private void initViews() {
        portraitView = (ImageView)findViewById(R.id.wy_image);

        nameView = (TextView)findViewById(R.id.wy_text);
        statusView = (TextView)findViewById(R.id.wy_text2);

        statsView = (TextView)findViewById(R.id.wy_text3);

        portraitView.setOnClickListener(this);
        setListAdapter(new MenuAdapter());

        // Runs after the findViewById calls above, because refreshUser writes into all four header
        // views.
        refreshUser(false);
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    /**
     * Fills the header from WiGame.getCurrentUser(). forceUpdateAvatar is false on the first draw
     * and true after a user event. It is passed to Utils.loadImage together with the "p_" prefix
     * and the user id, and no cache map is given.
     */
    private void refreshUser(boolean forceUpdateAvatar) {
        User user = WiGame.getCurrentUser();

        statsView.setText(String.valueOf(user.getPoint()));

        nameView.setText(user.getName());
        // With no last-played app name, the status line is hidden instead of showing an empty
        // "playing" label.
        if (TextUtils.isEmpty(user.getLastAppName())) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(String.format(getString(R.string.wy_label_playing_x), user.getLastAppName()));
        }

        portraitView.setImageBitmap(Utils.loadImage(this, null, forceUpdateAvatar, "p_",
                WiGame.getCurrentUserId(), WiGame.getCurrentUser().getAvatarUrl()));
    }

    private ImageView portraitView;
    private TextView nameView;
    private TextView statusView;
    private TextView statsView;

    private Bitmap portraitBitmap;

    /**
     * Number of menu rows reported by MenuAdapter.getCount.
     */
    private static final int ROW_COUNT = 6;

    /**
     * Per-row view cache, stored as the row view's tag by MenuAdapter.getView.
     */
    private static final class ItemHolder {
        TextView titleView;
        TextView subtitleView;
        TextView badgeView;
        ImageView iconView;
    }

    /**
     * Reloads the portrait when a downloaded image's image_id equals the current user id;
     * downloads for other ids are ignored. Like refreshUser(true), it passes true for the forced
     * reload, and it runs on the UI thread.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                String userId = intent.getStringExtra("image_id");
                if (WiGame.getCurrentUserId().equals(userId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            portraitView.setImageBitmap(Utils.loadImage(MyWiYun.this, null, true, "p_",
                                    WiGame.getCurrentUserId(), WiGame.getCurrentUser().getAvatarUrl()));
                        }
                    });
                }
            }
        }
    };
}
