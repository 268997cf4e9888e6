/*
 * Shows a paged list of challenges for one challenge definition, with two tabs: the full history
 * and the user's own challenges. onPostCreate and the tab buttons ask ApiClient for a page.
 * Results come back through onEvent from EventDispatcher, which appends them on the UI thread to
 * the list for that response type and stores the server total for the visible tab. HistoryAdapter
 * turns the shared state (mode, both lists, total) into a header row, one row per item and a
 * trailing load-hint row, or a help row when the list is empty; tapping the load hint calls
 * loadMore for the next page. Avatars come from Utils.loadImage through imageCache, and an
 * IMAGE_DOWNLOADED broadcast triggers a reload and redraw.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.ChallengeResult2;
import com.wiyun.game.model.ChallengeSummary;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The challenge history list activity class.
 */
public class ChallengeHistoryList extends ListActivity implements OnClickListener, EventListener2 {
    private String appId;

    private String challengeDefId;

    private FrameLayout container;

    private Button historyTab;

    private Button myTab;

    /**
     * Selects which tab the adapter, loadMore and onEvent act on: 2 means history, 1 means mine.
     * It starts at 2, matching the history tab being selected first.
     */
    private int mode;

    /**
     * Rows of the "mine" tab, appended page by page from type 47 responses and cleared when that
     * tab is reselected.
     */
    private List<ChallengeResult2> myChallenges;

    /**
     * Rows of the history tab, appended page by page from type 46 responses and cleared when that
     * tab is reselected.
     */
    private List<ChallengeSummary> historyChallenges;

    /**
     * Bitmaps handed to Utils.loadImage for avatars; the broadcast receiver checks its keys, and
     * onDestroy recycles every entry.
     */
    private Map<String, Bitmap> imageCache;

    /**
     * Server-reported item count for the visible tab; compared with the loaded list size to decide
     * whether more pages exist and what the load hint says.
     */
    private int total;

    /**
     * initArgs must run before initViews because the adapter set in initViews reads the lists and
     * mode that initArgs creates.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_challenge_history_list);

        initArgs();
        initViews();
    }

    /**
     * The first history page is requested here, after the views exist, so Utils.showLoading has
     * the content container to draw into.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);

        Utils.showLoading(container);
        ApiClient.getChallengeHistory(appId, challengeDefId, 0, 25);
    }

    /**
     * The adapter is detached and the receiver and event listener are removed before
     * recycleImages, so neither a redraw nor a late broadcast or response reaches bitmaps that are
     * being recycled.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(container);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleImages();
        super.onDestroy();
    }

    /**
     * Returning false stops the search UI from opening over this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Reads the definition from the launching intent and sets up the shared state. It registers
     * the image receiver and the event listener before onPostCreate sends any request, so no
     * response is missed.
     */
    private void initArgs() {
        Intent i = getIntent();
        appId = i.getStringExtra("app_id");
        challengeDefId = i.getStringExtra("challenge_defid");

        String challengeDefName = i.getStringExtra("challenge_defname");
        setTitle(challengeDefName);

        {
            mode = 2;
            historyChallenges = new ArrayList<ChallengeSummary>();
        }
        {
            myChallenges = new ArrayList<ChallengeResult2>();
        }
        imageCache = new HashMap<String, Bitmap>();

        // Only this action is accepted, and onReceive checks it again before acting.
        IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, f);

        EventDispatcher.getInstance().addListener(this);
    }

    /**
     * The history tab starts selected to match mode 2 set in initArgs; onClick relies on
     * isSelected to ignore a tap on the tab already showing.
     */
    private void initViews() {
        container = (FrameLayout) findViewById(android.R.id.content);

        myTab = (Button) findViewById(R.id.wy_tab2);
        myTab.setOnClickListener(this);
        historyTab = (Button) findViewById(R.id.wy_tab);
        historyTab.setOnClickListener(this);
        historyTab.setSelected(true);

        setListAdapter(new HistoryAdapter());
    }

    /**
     * The adapter reads mode and the lists directly, so any change to them needs this notify to
     * redraw; it does nothing once onDestroy has cleared the adapter.
     */
    private void refreshList() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page using the loaded count as the offset. For example, with 25 history
     * rows loaded and total 60, it asks for offset 25, size 25. Nothing happens while a load is
     * already shown or when every item is loaded.
     */
    private void loadMore() {
        int pageSize = 25;
        if (mode == 2) {
            // history
            if (!Utils.isLoading(container) && total > historyChallenges.size()) {
                Utils.showLoading(container);
                ApiClient.getChallengeHistory(appId, challengeDefId, historyChallenges.size(),
                        pageSize);
            }
        } else {
            // mine
            if (!Utils.isLoading(container) && total > myChallenges.size()) {
                Utils.showLoading(container);
                ApiClient.getMyChallengeHistory(appId, challengeDefId, myChallenges.size(),
                        pageSize);
            }
        }
    }

    /**
     * Recycles each cached bitmap not already recycled, then empties the map so nothing refers to
     * freed bitmaps.
     */
    private void recycleImages() {
        for (Bitmap bitmap : imageCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        imageCache.clear();
    }

    /**
     * Caches a row's child views so a recycled row can be refilled without repeated findViewById
     * calls.
     */
    private static final class ViewHolder {
        /**
         * Row type from getItemType; each get*View method compares it with its own type to decide
         * whether convertView can be reused or a new layout must be inflated.
         */
        int type;

        TextView title;

        TextView subtitle;

        TextView detail;

        TextView score;

        ImageView avatar;

        ImageView resultIcon;
    }

    /**
     * Item types: 1 history challenge, 2 my challenge, 3 load hint, 4 header, 5 help.
     */
    private int getItemType(int position) {
        if (position == 0) {
            return 4;
        }

        // For example, with 3 history rows: position 0 is the header (4), positions 1 to 3 map to
        // list indexes 0 to 2 (1), and position 4 is the load hint (3). An empty list makes
        // position 1 the help row (5).
        if (mode == 2) {
            // history
            if (historyChallenges.isEmpty()) {
                return 5;
            }
            if (position - 1 < historyChallenges.size()) {
                return 1;
            }
            return 3;
        } else {
            // mine
            if (myChallenges.isEmpty()) {
                return 5;
            }
            if (position - 1 < myChallenges.size()) {
                return 2;
            }
            return 3;
        }
    }

    /**
     * Returns the data for a row, following the same position layout as getItemType. It gives the
     * header string for 0, the "no history" string when the list is empty, the list element at
     * position minus 1, and null for the load-hint row.
     */
    private Object getItemAt(int position) {
        switch (position) {
            case 0:
                return getString(R.string.wy_label_challenge_history);
        }

        if (mode == 2) {
            if (historyChallenges.isEmpty()) {
                return getString(R.string.wy_label_no_challenge_history);
            }
            if (position - 1 < historyChallenges.size()) {
                return historyChallenges.get(position - 1);
            }
            return null;
        } else {
            if (myChallenges.isEmpty()) {
                return getString(R.string.wy_label_no_my_challenge_history);
            }
            if (position - 1 < myChallenges.size()) {
                return myChallenges.get(position - 1);
            }
            return null;
        }
    }

    /**
     * Adapter of the challenge history list.
     */
    private final class HistoryAdapter extends BaseAdapter {
        /**
         * Always two rows beyond the list: the header plus either the help row (empty list) or the
         * load hint, so an empty tab yields 2 rows.
         */
        public int getCount() {
            return mode == 2 ? (historyChallenges.size() + 2)
                    : (myChallenges.size() + 2);
        }

        /**
         * Returns null; row data is reached through getItemAt instead, both here in getView and in
         * onListItemClick.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Dispatches on getItemType, which returns only 1 to 5, and casts getItemAt's result to
         * the type that row kind holds.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
                case 1:
                    return getSentChallengeView(convertView, parent,
                            (ChallengeSummary) getItemAt(position));

                case 2:
                    return getReceivedChallengeView(convertView, parent,
                            (ChallengeResult2) getItemAt(position));

                case 4:
                    return getHeaderView(convertView, parent, (String) getItemAt(position));

                case 5:
                    return getHelpView(convertView, parent, (String) getItemAt(position));

                case 3:
                    return getLoadHintView(convertView, parent);
            }

            throw new IllegalArgumentException("unknown tag");
        }

        private View getHelpView(View convertView, ViewGroup parent,
                String help) {
            ViewHolder holder;
            // Each row path sets a ViewHolder tag, so the cast on a recycled view holds. A tag of
            // another type forces a fresh inflate of the help layout.
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 5) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeHistoryList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                holder = new ViewHolder();
                holder.type = 5;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(help);

            return convertView;
        }

        private View getHeaderView(View convertView, ViewGroup parent,
                String header) {
            ViewHolder holder;
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 4) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeHistoryList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_header, null);
                holder = new ViewHolder();
                holder.type = 4;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(header);

            return convertView;
        }

        private View getReceivedChallengeView(View convertView,
                ViewGroup parent, ChallengeResult2 userChallenge) {
            ViewHolder holder;
            // Uses the same type 1 tag and layout as getSentChallengeView, so a history row and a
            // "mine" row can reuse each other's views after a tab switch.
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 1) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeHistoryList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_history_challenge, null);
                holder = new ViewHolder();
                holder.type = 1;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.detail = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.score = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.avatar = (ImageView) convertView.findViewById(R.id.wy_image);
                holder.resultIcon = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChallengeDefinition def = userChallenge.getDefinition();
            Challenge challenge = userChallenge.getChallenge();

            holder.title.setText(def.getName());
            holder.subtitle.setText(String.format(getString(R.string.wy_label_challenge_to_x),
                    userChallenge.getUsername()));
            holder.detail.setText(challenge.getMessage());

            // The result icon and score appear only when the user count is exactly 1; otherwise
            // both views are hidden so a reused row shows no stale values.
            if (userChallenge.getUserCount() == 1) {
                int score = challenge.getBidPoint();
                holder.resultIcon.setVisibility(View.VISIBLE);
                // Result codes from this side: -1 is a win worth the bid, 1 a loss worth minus the
                // bid, 0 a tie and 2 a rejection, both 0; any other code clears the icon and
                // scores 0.
                switch (userChallenge.getResult()) {
                    case -1:
                        holder.resultIcon.setImageResource(R.drawable.wy_icon_win);
                        break;
                    case 0:
                        score = 0;
                        holder.resultIcon.setImageResource(R.drawable.wy_icon_tie);
                        break;
                    case 1:
                        score = -score;
                        holder.resultIcon.setImageResource(R.drawable.wy_icon_loss);
                        break;
                    case 2:
                        score = 0;
                        holder.resultIcon.setImageResource(R.drawable.wy_icon_reject);
                        break;
                    default:
                        score = 0;
                        holder.resultIcon.setImageResource(0);
                        break;
                }
                holder.score.setVisibility(View.VISIBLE);
                // Positive scores get an explicit plus sign; zero and negatives print as is. For
                // example, bid 10 with result 1 prints "-10", and with result -1 prints "+10".
                holder.score.setText(score > 0 ? "+" + score : "" + score);
            } else {
                holder.resultIcon.setVisibility(View.GONE);
                holder.score.setVisibility(View.GONE);
            }

            // The "p_" prefix and challenge id are passed as the image key parts; the receiver
            // later rebuilds a key from the broadcast's type and id.
            holder.avatar.setImageBitmap(Utils.loadImage(ChallengeHistoryList.this, imageCache, false, "p_",
                    challenge.getId(), userChallenge.getAvatar()));

            return convertView;
        }

        /**
         * Fills a history row from a ChallengeSummary. Unlike the "mine" rows, the score and icon
         * are always visible, and the result is read from the ChallengeResult for the receiving
         * user.
         */
        private View getSentChallengeView(View convertView, ViewGroup parent,
                ChallengeSummary definitionChallengeList) {
            ViewHolder holder;
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 1) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeHistoryList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_history_challenge, null);
                holder = new ViewHolder();
                holder.type = 1;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.detail = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.score = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.avatar = (ImageView) convertView.findViewById(R.id.wy_image);
                holder.resultIcon = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChallengeDefinition definition = definitionChallengeList.getDefinition();
            Challenge challenge = definitionChallengeList.getChallenge();
            ChallengeResult challengeToUser = definitionChallengeList.getChallengeToUser();

            holder.title.setText(definition.getName());
            holder.subtitle.setText(String.format(getString(R.string.wy_label_challenge_from_x),
                    challenge.getUsername()));
            holder.detail.setText(challenge.getMessage());
            int score = challenge.getBidPoint();
            holder.score.setVisibility(View.VISIBLE);
            holder.resultIcon.setVisibility(View.VISIBLE);
            // The codes are read the opposite way from getReceivedChallengeView: here -1 is a loss
            // of the bid and 1 a win. For example, bid 20 with result 1 shows the win icon and
            // "+20".
            switch (challengeToUser.getResult()) {
                case -1:
                    score = -score;
                    holder.resultIcon.setImageResource(R.drawable.wy_icon_loss);
                    break;
                case 0:
                    score = 0;
                    holder.resultIcon.setImageResource(R.drawable.wy_icon_tie);
                    break;
                case 1:
                    holder.resultIcon.setImageResource(R.drawable.wy_icon_win);
                    break;
                case 2:
                    score = 0;
                    holder.resultIcon.setImageResource(R.drawable.wy_icon_reject);
                    break;
                default:
                    score = 0;
                    holder.resultIcon.setImageResource(0);
                    break;
            }
            holder.score.setText(score > 0 ? "+" + score : "" + score);
            holder.avatar.setImageBitmap(Utils.loadImage(ChallengeHistoryList.this, imageCache, false, "p_",
                    challenge.getId(), challenge.getAvatarUrl()));

            return convertView;
        }

        /**
         * Shows how many rows the next tap will load and how many of the total are loaded, using
         * the visible tab's list size.
         */
        private View getLoadHintView(View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 3) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeHistoryList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                holder = new ViewHolder();
                holder.type = 3;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int currentCount;
            if (mode == 2) {
                currentCount = historyChallenges.size();
            } else {
                currentCount = myChallenges.size();
            }
            // For example, total 60 with 50 loaded gives rest 10, so the hint offers 10 more and
            // the subtitle reads 50 of 60. When every item is loaded, the title switches to the
            // no-more message.
            if (currentCount < total) {
                int rest = total - currentCount;
                int pageSize = 25;
                int nextSize = Math.min(rest, pageSize);
                holder.title.setText(String.format(
                        getString(R.string.wy_label_load_next_x_more), nextSize));
            } else {
                holder.title.setText(R.string.wy_label_no_more_to_load);
            }
            holder.subtitle.setText(String.format(
                    getString(R.string.wy_label_showing_x_of_y), currentCount, total));

            return convertView;
        }
    }

    /**
     * Both challenge row types open ChallengeDetail with the app id and challenge id taken from
     * the item. The load-hint row fetches the next page, while header and help rows do nothing.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getItemType(position);
        Intent intent;

        switch (type) {
            case 1:
                ChallengeSummary sentChallenge = (ChallengeSummary) getItemAt(position);
                intent = new Intent();
                intent.putExtra("app_id", sentChallenge.getDefinition().getAppId());
                intent.putExtra("challenge_id", sentChallenge.getChallenge().getId());
                WiGame.session.startActivity2(ChallengeDetail.class, intent);
                break;

            case 2:
                ChallengeResult2 challengeResult = (ChallengeResult2) getItemAt(position);
                intent = new Intent();
                intent.putExtra("app_id", challengeResult.getDefinition().getAppId());
                intent.putExtra("challenge_id", challengeResult.getChallenge().getId());
                WiGame.session.startActivity2(ChallengeDetail.class, intent);
                break;

            case 3:
                loadMore();
                break;
        }
    }

    /**
     * Switching tabs resets total and clears the target list before refreshing, so the list drops
     * to header plus help row until the first page of the new tab arrives.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_tab || id == R.id.wy_tab2) {
            if (!v.isSelected()) {
                myTab.setSelected(false);
                historyTab.setSelected(false);
                v.setSelected(true);

                // wy_tab2 is the "mine" tab (mode 1); the other button is history (mode 2). Each
                // requests its first page from offset 0.
                if (id == R.id.wy_tab2) {
                    total = 0;
                    myChallenges.clear();
                    mode = 1;

                    refreshList();
                    Utils.showLoading(container);
                    ApiClient.getMyChallengeHistory(appId, challengeDefId, 0, 25);
                } else {
                    total = 0;
                    historyChallenges.clear();
                    mode = 2;

                    refreshList();
                    Utils.showLoading(container);
                    ApiClient.getChallengeHistory(appId, challengeDefId, 0, 25);
                }
            }
        }
    }

    /**
     * Type 46 carries a page of ChallengeSummary for the history tab, and type 47 a page of
     * ChallengeResult2 for "mine".
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 46: {
                // On failure, response.data holds the message shown in the toast, and the activity
                // closes instead of showing a partial list.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeHistoryList.this, (String) response.data,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    break;
                }
                @SuppressWarnings("unchecked")
                List<ChallengeSummary> list = (List<ChallengeSummary>) response.data;
                // The list, its refresh and hiding the spinner are read by the views, so they run
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The page is appended to the history list whichever tab is showing; only
                        // total depends on mode.
                        historyChallenges.addAll(list);
                        // The total is taken from every page of the visible tab, so the load hint
                        // and loadMore follow the latest server count.
                        if (mode == 2) {
                            total = response.totalCount;
                        }
                        refreshList();
                        Utils.hideLoading(container);
                    }
                });
                break;
            }
            // Mirrors case 46 for the "mine" tab: failures toast and close, and successes append
            // to myChallenges and set total only when mode is 1.
            case 47: {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeHistoryList.this, (String) response.data,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    break;
                }
                @SuppressWarnings("unchecked")
                List<ChallengeResult2> list = (List<ChallengeResult2>) response.data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        myChallenges.addAll(list);
                        if (mode == 1) {
                            total = response.totalCount;
                        }
                        refreshList();
                        Utils.hideLoading(container);
                    }
                });
                break;
            }
        }
    }

    /**
     * Redraws rows whose avatar finished downloading. It reacts only to images already keyed in
     * imageCache, meaning ones this screen asked for.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");

                // The key is built from the broadcast's type followed by its id.
                String key = type + id;
                if (imageCache.containsKey(key)) {
                    // The reload with true and no URL and the list refresh both run on the UI
                    // thread, because they change the cache and views the adapter draws from.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadImage(ChallengeHistoryList.this, imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };
}
