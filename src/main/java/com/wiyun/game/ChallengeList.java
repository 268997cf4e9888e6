/*
 * Shows a game's challenges in two tabs, the pending challenges and the per-definition results,
 * and fetches each list from ApiClient in pages of 25. listMode picks the tab that the adapter,
 * the click handler and loadMoreItems read. Replies arrive through EventDispatcher: onEvent takes
 * the page replies (types 43 and 44) and handleEvent takes type 51, which reloads the pending tab.
 * List changes are posted to the UI thread with runOnUiThread. Row images go through
 * Utils.loadImage into bitmapCache, and a broadcast receiver reloads an entry and redraws the list
 * when its download finishes.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.ChallengeStats;
import com.wiyun.game.model.ChallengeDetail2;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.Response;
import com.wiyun.game.net.EventListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered twice with EventDispatcher: as EventListener2 through addListener, which calls
 * onEvent, and as EventListener through addHandler, which calls handleEvent.
 */
public class ChallengeList extends ListActivity implements View.OnClickListener, EventListener, EventListener2 {
    private String appId;
    /**
     * 1 means the pending tab. Every branch tests only for 1, so any other value is treated as the
     * results tab (2).
     */
    private int listMode;
    /**
     * Server-reported total for the current tab. It is reset to 0 on every reload and compared
     * with the loaded list size to decide whether another page exists.
     */
    private int totalCount;
    /**
     * Pages are appended here in arrival order. The list is cleared only when the pending tab is
     * reloaded.
     */
    private List<ChallengeDetail2> challenges;
    /**
     * Results pages are appended here. The list is cleared only when the results tab is selected.
     */
    private List<ChallengeStats> history;
    private Button tabButton;
    private Button historyTabButton;
    private FrameLayout contentFrame;
    /**
     * Owned by this activity. Bitmaps placed here are recycled in onDestroy, and the receiver uses
     * the key set to decide whether a finished download matters.
     */
    private Map<String, Bitmap> bitmapCache;
    /**
     * Value returned by the last pending-challenges or challenge-results request. Type-43 and
     * type-44 responses whose timestamp differs are dropped, so a slow reply from an earlier
     * request cannot append to a list that was cleared since then.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_challenge_list);

        // Must run before initViews, because the adapter set there reads challenges and history,
        // which initState creates.
        initState();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The activity starts on the pending tab, so the first page (offset 0, 25 items) is
        // requested from there.
        Utils.showLoading(contentFrame);
        requestId = ApiClient.getPendingChallenges(appId, 0, 25);
    }

    @Override
    protected void onDestroy() {
        // The adapter, the receiver and both listeners are released before recycleBitmaps, so no
        // later redraw, broadcast or reply reaches the freed bitmaps.
        setListAdapter(null);

        Utils.hideLoading(contentFrame);

        unregisterReceiver(imageDownloadReceiver);

        // The casts match the ones used when registering in initState.
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);

        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening a search UI here.
        return false;
    }

    private void initState() {
        Intent it = getIntent();
        appId = it.getStringExtra("app_id");
        listMode = 1;
        challenges = new ArrayList<ChallengeDetail2>();
        history = new ArrayList<ChallengeStats>();
        bitmapCache = new HashMap<String, Bitmap>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageDownloadReceiver, filter);

        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        tabButton = (Button) findViewById(R.id.wy_tab);
        tabButton.setOnClickListener(this);
        tabButton.setSelected(true);

        historyTabButton = (Button) findViewById(R.id.wy_tab2);
        historyTabButton.setOnClickListener(this);

        setListAdapter(new ChallengeAdapter());
    }

    /**
     * getListAdapter is null once onDestroy has cleared it, so a late call does nothing.
     */
    private void refreshList() {
        ListAdapter a = getListAdapter();
        if (a != null) {
            ((BaseAdapter) a).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        // Null and already-recycled entries are skipped. Clearing the map afterwards makes a
        // second call a no-op.
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.wy_tab || id == R.id.wy_tab2) {
            // A tap on the already-selected tab is ignored, so it sends no duplicate request.
            if (!v.isSelected()) {
                tabButton.setSelected(false);
                historyTabButton.setSelected(false);
                v.setSelected(true);

                if (id == R.id.wy_tab) {
                    // Clearing the list before refreshList leaves only the help row while loading.
                    // The new requestId makes any reply to the old request fail the timestamp
                    // check.
                    totalCount = 0;
                    challenges.clear();
                    listMode = 1;
                    refreshList();
                    Utils.showLoading(contentFrame);
                    requestId = ApiClient.getPendingChallenges(appId, 0, 25);
                } else {
                    totalCount = 0;
                    history.clear();
                    listMode = 2;
                    refreshList();
                    Utils.showLoading(contentFrame);
                    // Results responses are matched by app_id and by requestId.
                    requestId = ApiClient.getChallengeResults(appId, 0, 25);
                }
            }
        }
    }

    public void handleEvent(Response r) {
        // Only type 51 is acted on.
        switch (r.type) {
            // a challenge was posted: reload the pending list
            case 51:
                // While the results tab is shown, a new challenge does not reload anything.
                if (!r.failed && listMode == 1) {
                    // Handlers run on the dispatcher thread, so the list and views are changed on
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            totalCount = 0;
                            challenges.clear();
                            listMode = 1;
                            refreshList();
                            Utils.showLoading(contentFrame);
                            requestId = ApiClient.getPendingChallenges(appId, 0, 25);
                        }
                    });
                }
            break;
            default:
        }
    }

    public void onEvent(final Response r) {
        switch (r.type) {
            // pending challenges
            case 43: {
                // A reply is used only if it answers the latest request. For example, switching
                // tabs stores a new requestId, so a pending page that arrives later with the older
                // timestamp is dropped.
                if (r.timestamp == requestId) {
                    // On failure r.data holds the message text, which is shown before the activity
                    // closes.
                    if (r.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChallengeList.this, (String) r.data, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else {
                        // On success r.data holds the page as a list of ChallengeDetail2.
                        List<ChallengeDetail2> list = (List<ChallengeDetail2>) r.data;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Pages are appended on the UI thread, which the list reads, and
                                // totalCount is replaced by the server's latest total, which
                                // drives loadMoreItems and the hint row.
                                if (listMode != 1) {
                                    return;
                                }
                                challenges.addAll(list);
                                totalCount = r.totalCount;
                                refreshList();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
            }
            break;

            // challenge results
            case 44: {
                // app_id is read from the request parameters carried on the reply.
                String id = r.getParam("app_id");
                // Results replies for another app or an earlier request are ignored.
                if (TextUtils.equals(id, appId) && r.timestamp == requestId) {
                    if (r.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChallengeList.this, (String) r.data, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else {
                        // On success r.data holds the page as a list of ChallengeStats.
                        List<ChallengeStats> list = (List<ChallengeStats>) r.data;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                history.addAll(list);
                                totalCount = r.totalCount;
                                refreshList();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Maps a row position to its kind. An empty list makes the help row the only row. Otherwise
     * positions below the size are items and the one extra position is the load hint. For example,
     * with 25 challenges loaded, getCount is 26 and position 25 is TAG_LOAD_HINT.
     */
    private int getItemKind(int position) {
        if (listMode == 1) {
            if (challenges.isEmpty()) {
                return TAG_HELP;
            }
            if (position < challenges.size()) {
                return TAG_CHALLENGE_ITEM;
            }
            return TAG_LOAD_HINT;
        } else {
            if (history.isEmpty()) {
                return TAG_HELP;
            }
            if (position < history.size()) {
                return TAG_HISTORY_ITEM;
            }
            return TAG_LOAD_HINT;
        }
    }

    /**
     * Returns the help text for the help row, the list element for an item row, and null for the
     * hint row. Callers cast by getItemKind, so these two methods must stay in step.
     */
    private Object getItemAt(int position) {
        if (listMode == 1) {
            if (challenges.isEmpty()) {
                return getString(R.string.wy_label_no_pending_challenges);
            }
            if (position < challenges.size()) {
                return challenges.get(position);
            }
            return null;
        } else {
            if (history.isEmpty()) {
                return getString(R.string.wy_label_no_challenge_results);
            }
            if (position < history.size()) {
                return history.get(position);
            }
            return null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the same position-to-kind mapping as the adapter, so the clicked row is handled as
        // it was drawn.
        final int tag = getItemKind(position);

        switch (tag) {
            case TAG_CHALLENGE_ITEM: {
                ChallengeDetail2 challenge = (ChallengeDetail2) getItemAt(position);

                Intent intent = new Intent();
                // The app id comes from the challenge's own definition, not from this activity's
                // appId.
                intent.putExtra("app_id", challenge.getDefinition().getAppId());
                intent.putExtra("challenge_id", challenge.getChallenge().getId());
                WiGame.session.startActivity2(ChallengeDetail.class, intent);
            }
            break;

            case TAG_HISTORY_ITEM: {
                ChallengeStats stats = (ChallengeStats) getItemAt(position);

                Intent it = new Intent();
                // The results screen is opened for this activity's appId and the tapped
                // definition.
                it.putExtra("app_id", appId);
                it.putExtra("challenge_defid", stats.getDefinition().getId());
                it.putExtra("challenge_defname", stats.getDefinition().getName());
                WiGame.session.startActivity2(ChallengeHistoryList.class, it);
            }
            break;

            case TAG_LOAD_HINT: {
                loadMoreItems();
            }
            break;

            // The help row only carries text, so a click on it does nothing.
            case TAG_HELP: {}
            break;
        }
    }

    /**
     * Requests the next page at an offset equal to the number of items already loaded. For
     * example, with totalCount 60: 25 loaded asks from 25, 50 loaded asks from 50, and at 60
     * nothing is sent. A second tap before the reply sends the same offset again, and only the
     * reply to the newer requestId is kept.
     */
    private void loadMoreItems() {
        if (listMode == 1) {
            if (totalCount > challenges.size()) {
                int offset = challenges.size();
                // 显示"正在加载"
                Utils.showLoading(contentFrame);
                requestId = ApiClient.getPendingChallenges(appId, offset, 25);
            }
        } else {
            if (totalCount > history.size()) {
                int offset = history.size();
                // 显示"正在加载"
                Utils.showLoading(contentFrame);
                requestId = ApiClient.getChallengeResults(appId, offset, 25);
            }
        }
    }

    /**
     * Stored as a row's tag. viewType records which layout was inflated, so a recycled row of
     * another kind is inflated anew rather than rebound. The help row fills text1, the hint row
     * text1 and text2, a challenge row text1 to text4 and the image, and a history row every
     * field.
     */
    private static final class ViewHolder {
        int viewType;
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        TextView text5;
        TextView text6;
        TextView text7;
        TextView text8;

        ImageView image;
    }

    /**
     * Row kinds returned by getItemKind and used by both getView and onListItemClick.
     */
    private static final int TAG_CHALLENGE_ITEM = 0x01;
    private static final int TAG_HISTORY_ITEM   = 0x02;
    private static final int TAG_LOAD_HINT      = 0x03;
    private static final int TAG_HELP           = 0x04;

    private final class ChallengeAdapter extends BaseAdapter {

        /**
         * Always one row more than the list: the help row when the list is empty, otherwise the
         * trailing load hint.
         */
        public int getCount() {
            if (listMode == 1) {
                return challenges.size() + 1;
            } else {
                return history.size() + 1;
            }
        }

        /**
         * Rows are read through getItemAt instead, so this returns null for every position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int tag = getItemKind(position);
            switch (tag) {
                case TAG_CHALLENGE_ITEM:
                    return bindChallengeRow(convertView, parent,
                            (ChallengeDetail2) getItemAt(position));

                case TAG_HISTORY_ITEM:
                    return bindHistoryRow(convertView, parent, (ChallengeStats) getItemAt(position));

                case TAG_LOAD_HINT:
                    return bindLoadHintRow(convertView, parent);

                case TAG_HELP:
                    return bindHelpRow(convertView, parent, (String) getItemAt(position));

                default:
                    // getItemKind returns only the four tags above, so this line is not reached.
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        private View bindHelpRow(View convertView, ViewGroup parent, String text) {
            // A recycled row is reused only if its holder says it was inflated as a help row.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_HELP) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = TAG_HELP;
                holder.text1 = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            }
            // Whether reused or new, the row's tag now holds a help-kind holder.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text1.setText(text);
            return convertView;
        }

        private View bindHistoryRow(View convertView, ViewGroup parent, ChallengeStats stats) {
            // Reuse needs the full history layout, because every holder field is written below.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_HISTORY_ITEM) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_challenge_results, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = TAG_HISTORY_ITEM;
                holder.text1 = (TextView) convertView.findViewById(R.id.wy_text);
                holder.text2 = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.text3 = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.text4 = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.text5 = (TextView) convertView.findViewById(R.id.wy_text5);
                holder.text6 = (TextView) convertView.findViewById(R.id.wy_text6);
                holder.text7 = (TextView) convertView.findViewById(R.id.wy_text7);
                holder.text8 = (TextView) convertView.findViewById(R.id.wy_text8);
                holder.image = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            ChallengeDefinition challenge = stats.getDefinition();
            holder.text1.setText(challenge.getName());
            holder.text2.setText(String.valueOf(stats.getWinCount()));
            holder.text3.setText(String.valueOf(stats.getLossCount()));
            holder.text4.setText(String.valueOf(stats.getTieCount()));
            holder.text5.setText(String.valueOf(stats.getRejectCount()));

            StringBuilder sb = new StringBuilder();
            // The win points are always shown with a leading '+'.
            sb.append('+');
            sb.append(stats.getWinPoints());
            holder.text6.setText(sb.toString());
            sb.setLength(0);

            // A '-' is prefixed only when the loss points are exactly 0, which gives "-0". Other
            // values are printed with their own sign.
            if (stats.getLossPoints() == 0) {
                sb.append('-');
            }
            sb.append(stats.getLossPoints());
            holder.text7.setText(sb.toString());
            sb.setLength(0);

            // Balance is win points + loss points. For example, 30 and -10 show "+30", "-10" and a
            // balance of "+20". A '+' is added only for a positive balance, so 0 prints as "0".
            int balance = stats.getWinPoints() + stats.getLossPoints();
            sb.append(getString(R.string.wy_label_balance_points));
            sb.append(": ");
            if (balance > 0) {
                sb.append('+');
            }
            sb.append(balance);
            holder.text8.setText(sb.toString());

            // The icon is looked up by the "cha_" prefix and the definition id, with its icon URL
            // passed in.
            Bitmap bmp = Utils.loadImage(ChallengeList.this, bitmapCache, false,
                    "cha_", challenge.getId(), challenge.getIcon());
            holder.image.setImageBitmap(bmp);
            return convertView;
        }

        private View bindChallengeRow(View convertView, ViewGroup parent,
                ChallengeDetail2 challengeDetail) {
            // Reuse only a row inflated from the challenge layout.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_CHALLENGE_ITEM) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_challenge, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = TAG_CHALLENGE_ITEM;
                holder.text1 = (TextView) convertView.findViewById(R.id.wy_text);
                holder.text2 = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.text3 = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.text4 = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.image = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Challenge challenge = challengeDetail.getChallenge();
            ChallengeDefinition cd = challengeDetail.getDefinition();
            holder.text1.setText(cd.getName());
            // The challenger's name and the bid are placed into localized format strings.
            holder.text2.setText(String.format(getString(R.string.wy_label_challenge_from_x), challenge
                    .getUsername()));
            holder.text3.setText(challenge.getMessage());
            holder.text4.setText(String.format(getString(R.string.wy_label_bid_x), challenge.getBidPoint()));
            // The avatar is keyed by the "p_" prefix and the challenger's user id.
            Bitmap bmp = Utils.loadImage(ChallengeList.this, bitmapCache, false, "p_",
                    challenge.getUserId(), challenge.getAvatarUrl());
            holder.image.setImageBitmap(bmp);
            return convertView;
        }

        private View bindLoadHintRow(View convertView, ViewGroup parent) {
            // Reuse only a row inflated from the hint layout.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_LOAD_HINT) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = TAG_LOAD_HINT;
                holder.text1 = (TextView) convertView.findViewById(R.id.wy_text);
                holder.text2 = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The size of the list for the current tab.
            int size = listMode == 1 ? challenges.size() : history.size();
            if (size < totalCount) {
                // Offers at most one page. With a total of 60, 50 loaded gives min(10, 25) = 10,
                // and 25 loaded gives 25.
                int canLoad = Math.min(totalCount - size, 25);
                holder.text1.setText(String.format(getString(R.string.wy_label_load_next_x_more), canLoad));
            } else {
                // Shown once every reported item is loaded, and also while totalCount is still 0.
                holder.text1.setText(R.string.wy_label_no_more_to_load);
            }
            // For example, "showing 25 of 60" after the first page.
            holder.text2.setText(String.format(getString(R.string.wy_label_showing_x_of_y), size, totalCount));
            return convertView;
        }
    }

    /**
     * Listens for finished image downloads. It builds the cache key from the broadcast's type and
     * id and acts only if that key is already in bitmapCache, so downloads for other screens are
     * ignored.
     */
    private BroadcastReceiver imageDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // String.valueOf turns a missing type into "null" rather than throwing.
                final String normalId = new StringBuilder(String.valueOf(type)).append(id).toString();
                if (bitmapCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Reloads the entry for that type and id, passing true and no URL,
                            // then redraws the list so visible rows pick up the new bitmap.
                            Utils.loadImage(ChallengeList.this, bitmapCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }

    };
}
