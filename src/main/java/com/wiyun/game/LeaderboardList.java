/*
 * Shows the leaderboards of an app as a list and opens the score list of a leaderboard when its
 * row is tapped. onCreate reads the app id, seeds the list from OfflineConfig when no app id was
 * passed, and registers with the EventDispatcher. onPostCreate then sends the request and keeps
 * its id. A matching type 10 response refills the shared list on the UI thread and tells the
 * adapter. While the list is empty, the adapter shows one help row with a "no leaderboards" label
 * in place of leaderboard rows.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList extends ListActivity implements EventListener2 {
    private FrameLayout contentFrame;
    private String appId;
    /**
     * Backing list that the adapter reads through getItemType and getItemAt; it is created once in
     * loadIntentData and later only cleared and refilled.
     */
    private List<Leaderboard> leaderboards;
    /**
     * Value returned by ApiClient.getLeaderboards; onEvent compares it with response.timestamp so
     * that replies to other requests are ignored.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_leaderboard_list);

        loadIntentData();
        setupViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a session no request is sent, so the list keeps whatever loadIntentData put in
        // it and no loading overlay appears.
        if (WiGame.hasSession()) {
            Utils.showLoading(contentFrame);
            requestId = ApiClient.getLeaderboards(appId);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter and removing the listener stops the dispatcher from delivering
        // later responses to this finished activity.
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        EventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void loadIntentData() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        leaderboards = new ArrayList<Leaderboard>();
        // Offline leaderboards are used only when no app id was passed; with an app id the list
        // starts empty, so the help row shows until the reply arrives.
        if (TextUtils.isEmpty(appId) && OfflineConfig.leaderboards != null) {
            leaderboards.addAll(OfflineConfig.leaderboards);
        }

        // Registration happens here, before onPostCreate sends the request, so the listener is in
        // place before any reply can be dispatched.
        EventDispatcher.getInstance().addListener(this);
    }

    private void setupViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);

        setListAdapter(new LeaderboardAdapter());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The help row has type 2 and falls through to the default case, so tapping it does
        // nothing.
        switch (getItemType(position)) {
            case 1: {
                final Leaderboard leaderboard = (Leaderboard) getItemAt(position);

                final Intent extra = new Intent();
                extra.putExtra("app_id", appId);
                extra.putExtra("leaderboard_id", leaderboard.getId());
                extra.putExtra("leaderboard_name", leaderboard.getName());
                WiGame.session.startActivity2(ScoreList.class, extra);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    // 1 = leaderboard row, 2 = "no leaderboards" help row
    private int getItemType(int position) {
        if (leaderboards.isEmpty()) {
            return 2;
        } else {
            return 1;
        }
    }

    private Object getItemAt(int position) {
        // When the list is empty, the help label string stands in for the single row; otherwise
        // the leaderboard at that position is returned.
        if (leaderboards.isEmpty()) {
            return getString(R.string.wy_label_no_leaderboards);
        }

        return leaderboards.get(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(final Response response) {
        switch (response.type) {
            case 10: {
                // A reply whose timestamp differs belongs to another request, so it changes
                // nothing and leaves the loading overlay as it is.
                if (requestId != response.timestamp) {
                    break;
                }

                if (!response.failed) {
                    // The list is refilled in place rather than replaced, because the adapter
                    // reads this same list. It is refilled on the UI thread, with its change notice.
                    final List<Leaderboard> boards = (List<Leaderboard>) response.data;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leaderboards.clear();
                            leaderboards.addAll(boards);
                            refreshList();
                        }
                    });
                }

                // The overlay is hidden whether the request failed or not; on failure the list
                // keeps its previous contents.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideLoading(contentFrame);
                    }
                });

                break;
            }
            default: {
                break;
            }
        }
    }

    private final class LeaderboardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list still reports one row so the help row can be drawn; for example 0
            // boards gives 1 row and 3 boards give 3 rows.
            return leaderboards.isEmpty() ? 1 : leaderboards.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
                case 1: {
                    return getLeaderboardView(convertView, parent, (Leaderboard) getItemAt(position));
                }
                case 2: {
                    return getHelpView(convertView, parent, (String) getItemAt(position));
                }
                default: {
                    // getItemType only returns 1 or 2, so this branch is not reached by the shown
                    // code.
                    throw new IllegalArgumentException("unknown tag");
                }
            }
        }

        private View getHelpView(View convertView, ViewGroup parent, String label) {
            View view = convertView;
            // getViewTypeCount is not overridden, so the list may hand back a view of either
            // layout; the holder type is checked and a help view is inflated afresh when the
            // recycled one is a leaderboard row.
            if (view == null || ((ViewHolder) view.getTag()).type != 2) {
                final LayoutInflater inflater = LayoutInflater.from(LeaderboardList.this);
                view = inflater.inflate(R.layout.wy_list_item_help, null);

                final ViewHolder holder = new ViewHolder();
                holder.type = 2;
                holder.titleView = (TextView) view.findViewById(R.id.wy_text);

                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.titleView.setText(label);

            return view;
        }

        private View getLeaderboardView(View convertView, ViewGroup parent, Leaderboard leaderboard) {
            View view = convertView;
            // Same check as in getHelpView: a recycled help view has no subtitle view, so it is
            // replaced with a freshly inflated leaderboard layout.
            if (view == null || ((ViewHolder) view.getTag()).type != 1) {
                final LayoutInflater inflater = LayoutInflater.from(LeaderboardList.this);
                view = inflater.inflate(R.layout.wy_list_item_leaderboard, null);

                final ViewHolder holder = new ViewHolder();
                holder.type = 1;
                holder.titleView = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitleView = (TextView) view.findViewById(R.id.wy_text2);

                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.titleView.setText(leaderboard.getName());
            // The subtitle is hidden for an empty description and shown again otherwise, so a
            // recycled row never keeps a stale description or stays hidden.
            if (TextUtils.isEmpty(leaderboard.getDescription())) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(leaderboard.getDescription());
            }

            return view;
        }
    }

    /**
     * Stored as the row view's tag; type records which layout was inflated (1 leaderboard, 2
     * help), and subtitleView stays null for help rows.
     */
    private static final class ViewHolder {
        int type;
        TextView titleView;
        TextView subtitleView;
    }
}
