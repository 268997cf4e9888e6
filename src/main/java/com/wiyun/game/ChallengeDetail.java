/*
 * Shows one challenge as a list screen: a header with the challenge name, an info row, a message
 * row with action buttons, a receivers header, and one row per receiver. onPostCreate asks
 * ApiClient for the challenge. Replies come back through onEvent, which does its work on the UI
 * thread. When the challenge belongs neither to the current user nor to the current app, a second
 * request fetches the app info before the list is shown. Broadcasts reload downloaded images, and
 * a downloaded blob starts the challenge and closes the screen. Clicks in the message row go
 * through onClick to accept, reject, open the app, or cancel pending receivers.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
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

import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.Dialogs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChallengeDetail extends ListActivity implements View.OnClickListener, EventListener2, Dialogs.DialogListener {
    private String appId;
    private AppInfo appInfo;
    /**
     * Loaded bitmaps for challenge icon, avatars and app icon. The receiver looks up type plus id,
     * so an image download only triggers a reload when this screen already holds that key. The map
     * is emptied in onDestroy after every bitmap is recycled.
     */
    private Map<String, Bitmap> bitmapCache;
    private FrameLayout centerArea;
    private String challengeId;
    private com.wiyun.game.model.ChallengeDetail challengeData;
    /**
     * True when the current user sent the challenge. Set in the type 48 reply and read by the
     * message and receiver rows.
     */
    private boolean isMyChallenge;
    /**
     * True when appId is empty or matches the user's last app id. In that case the app info
     * request is skipped and the message row hides the related-app panel.
     */
    private boolean isSelfApp;
    /**
     * Holds the id returned by the latest challenge or app info request. Replies of types 48 and
     * 70 are handled only when their timestamp equals it. The type 48 handler overwrites it with
     * the app info request, so only that later reply matches type 70.
     */
    private long requestId;
    /**
     * Handles two broadcasts registered in initState: finished image downloads and a finished blob
     * download.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Runs off the UI thread, so the cache reload and list refresh are posted to the UI
            // thread. Image ids this screen never asked for are ignored.
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                if (ChallengeDetail.this.bitmapCache.containsKey(type + id)) {
                    ChallengeDetail.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.loadImage(ChallengeDetail.this, ChallengeDetail.this.bitmapCache, true, type, id, null);
                            ChallengeDetail.this.refreshList();
                        }
                    });
                    return;
                }
                return;
            }
            // The blob comes in the "blob" extra and is passed to the challenge start. The screen
            // finishes even when the user is not among the receivers and nothing was started.
            if ("com.wiyun.game.BLOB_DOWNLOADED".equals(action)) {
                com.wiyun.game.model.Challenge challenge = ChallengeDetail.this.challengeData.getChallenge();
                ChallengeResult self = ChallengeDetail.this.findSelfParticipant();
                byte[] blob = intent.getByteArrayExtra("blob");
                if (self != null) {
                    WiGame.startChallenge(self, challenge, blob);
                }
                ChallengeDetail.this.finish();
            }
        }
    };

    /**
     * Scans the receivers in order and returns the first one whose target user id equals the
     * current user id, or null if none matches. It needs challengeData to be loaded, so every
     * caller runs after the type 48 reply.
     */
    private ChallengeResult findSelfParticipant() {
        String user = WiGame.getCurrentUserId();
        Iterator<ChallengeResult> iterator = this.challengeData.getResults().iterator();
        while (iterator.hasNext()) {
            ChallengeResult p = iterator.next();
            if (user.equals(p.getToUserId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * initState runs before initViews, so the receiver and event listener are registered before
     * onPostCreate sends the first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_challenge_info);
        initState();
        initViews();
    }

    /**
     * Shows the loading overlay and keeps the request id, so the matching type 48 reply can be
     * picked out in onEvent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.showLoading(this.centerArea);
        this.requestId = ApiClient.getChallengeInfo(this.appId, this.challengeId);
    }

    /**
     * The adapter is detached and the listeners removed before the bitmaps are recycled. This way
     * no row or late callback still uses a recycled bitmap. refreshList tolerates the null
     * adapter.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        Utils.hideLoading(this.centerArea);
        unregisterReceiver(this.resultReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Returning false keeps the search key from starting a search on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Dialog id 1 is the confirm prompt for a type 0 challenge, opened from onClick. Its positive
     * button leads to onDialogPositive and then playChallenge. Other ids go to the default
     * handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return Dialogs.createConfirmDialog(WiGame.session.getContext(), id, 17301543, getString(R.string.wy_label_one_shot_challenge), getString(R.string.wy_label_confirm_play_one_shot_challenge), false, R.string.wy_button_ok, R.string.wy_button_cancel, this);
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reads the app and challenge ids from the launching intent. The app id may be empty;
     * isSelfApp and score formatting test for that case.
     */
    private void initState() {
        Intent intent = getIntent();
        this.appId = intent.getStringExtra("app_id");
        this.challengeId = intent.getStringExtra("challenge_id");
        this.bitmapCache = new HashMap<>();
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        filter.addAction("com.wiyun.game.BLOB_DOWNLOADED");
        // From API 33 the receiver is registered with the not-exported flag. Older versions use
        // the two-argument form, because that flag constant does not exist before API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.resultReceiver, filter);
        }
        // Replies to ApiClient calls arrive through this listener in onEvent. onDestroy removes
        // it.
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        this.centerArea = (FrameLayout) findViewById(R.id.wy_center_area);
        setListAdapter(new ChallengeAdapter());
    }

    /**
     * The adapter is null after onDestroy, so a late event or broadcast does not fail here. The
     * cast holds because initViews only ever sets a ChallengeAdapter.
     */
    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Returns true on the first receiver whose result is -2, the value the rows show as not
     * completed. The own-challenge message row uses it to decide whether panel3 is shown.
     */
    private boolean hasPendingParticipant() {
        Iterator<ChallengeResult> iterator = this.challengeData.getResults().iterator();
        while (iterator.hasNext()) {
            ChallengeResult p = iterator.next();
            if (p.getResult() == -2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null entries and bitmaps already recycled are skipped. Clearing the map afterwards stops
     * later loads from handing back recycled bitmaps.
     */
    private void recycleBitmaps() {
        Iterator<Bitmap> iterator = this.bitmapCache.values().iterator();
        while (iterator.hasNext()) {
            Bitmap b = iterator.next();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        this.bitmapCache.clear();
    }

    /**
     * A challenge with a non-empty blob URL first opens DownloadBlob and returns. The start then
     * happens in the BLOB_DOWNLOADED broadcast, with the bytes attached.
     */
    private void playChallenge() {
        if (this.challengeData.getChallenge().hasBlob() && !TextUtils.isEmpty(this.challengeData.getChallenge().getBlob())) {
            Intent intent = new Intent(this, DownloadBlob.class);
            intent.putExtra("blob_url", this.challengeData.getChallenge().getBlob());
            startActivity(intent);
            return;
        }
        // With no blob, the challenge starts right away with a null blob. Nothing happens if the
        // current user is not a receiver.
        com.wiyun.game.model.Challenge challenge = this.challengeData.getChallenge();
        ChallengeResult self = findSelfParticipant();
        if (self != null) {
            WiGame.startChallenge(self, challenge, null);
        }
    }

    // Rows 0 and 3 are headers, 1 is the challenge info, 2 the message, the rest are receivers.
    private int getItemType(int position) {
        switch (position) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 4;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Row 0 gives the definition name and row 3 the receivers label; both are header texts. Rows 1
     * and 2 return null because their views read challengeData directly. Receiver rows are offset
     * by the four fixed rows: position 5 returns results.get(1).
     */
    private Object getItemAt(int position) {
        switch (position) {
            case 0:
                return this.challengeData.getDefinition().getName();
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return getString(R.string.wy_label_receivers);
            default:
                return this.challengeData.getResults().get(position - 4);
        }
    }

    @Override
    public void onDialogDismiss(int id) {
    }

    /**
     * Only the confirm dialog (id 1) has a positive action, which plays the challenge. Dismissal
     * needs no handling.
     */
    @Override
    public void onDialogPositive(int id) {
        switch (id) {
            case 1:
                playChallenge();
                return;
            default:
                return;
        }
    }

    /**
     * Only receiver rows react to a click. They open the dashboard of that receiver with the user
     * id, name and avatar URL taken from the same result object the row displays.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getItemType(position);
        switch (type) {
            case 3:
                ChallengeResult p = (ChallengeResult) getItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("user_id", p.getToUserId());
                intent.putExtra("username", p.getToUsername());
                intent.putExtra("avatar_url", p.getAvatarUrl());
                WiGame.session.startActivity2(UserDashboard.class, intent);
                return;
            default:
                return;
        }
    }

    /**
     * The four buttons live in the message row, and getMessageView binds them to this activity
     * each time it builds that row.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            // A point check comes first. With a bid of 100 and 60 points, the toast shows both
            // numbers and nothing starts.
            if (WiGame.getCurrentUser().getPoint() < this.challengeData.getChallenge().getBidPoint()) {
                Toast.makeText(this, String.format(getString(R.string.wy_toast_no_point_to_accept_challenge), Integer.valueOf(this.challengeData.getChallenge().getBidPoint()), Integer.valueOf(WiGame.getCurrentUser().getPoint())), Toast.LENGTH_SHORT).show();
                return;
            } else if (this.challengeData.getChallenge().getType() == 0) {
                showDialog(1);
                return;
            } else {
                playChallenge();
                return;
            }
        }
        // Rejecting is only sent when the current user is a receiver. The loading overlay stays
        // until the type 51 reply.
        if (id == R.id.wy_button2) {
            ChallengeResult self = findSelfParticipant();
            if (self != null) {
                Utils.showLoading(this.centerArea);
                ApiClient.rejectChallenge(self.getId());
                return;
            }
            return;
        }
        // The app name comes from appInfo, which is only filled by a successful type 70 reply.
        if (id == R.id.wy_button3) {
            Intent intent = new Intent();
            intent.putExtra("app_id", this.appId);
            intent.putExtra("app_name", this.appInfo.getName());
            WiGame.session.startActivity2(AppDetail.class, intent);
            return;
        }
        // Asks the server to cancel the pending receivers. The reply arrives as type 45, and the
        // overlay stays until then.
        if (id == R.id.wy_button4) {
            Utils.showLoading(this.centerArea);
            ApiClient.cancelPendingChallenge(this.challengeData.getChallenge().getId());
        }
    }

    /**
     * Replies can arrive off the UI thread, so each branch posts its view and list work with
     * runOnUiThread. Types 48 and 70 are also filtered by requestId. Types 45 and 51 are accepted
     * whatever their timestamp.
     */
    @Override
    public void onEvent(final Response resp) {
        switch (resp.type) {
            // The cancel reply. On failure the overlay is hidden and the server message is shown
            // as a toast, with the list left unchanged.
            case 45:
                if (resp.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideLoading(ChallengeDetail.this.centerArea);
                            Toast.makeText(ChallengeDetail.this, (String) resp.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After the cancel reply, pending receivers (result -2) are dropped
                        // locally, on the UI thread the list reads them on, instead of reloading
                        // the challenge. hasPendingParticipant then turns false, which hides
                        // panel3 on the next refresh.
                        List<ChallengeResult> results = ChallengeDetail.this.challengeData.getResults();
                        Iterator<ChallengeResult> iterator = results.iterator();
                        while (iterator.hasNext()) {
                            ChallengeResult r = iterator.next();
                            if (r.getResult() == -2) {
                                iterator.remove();
                            }
                        }
                        ChallengeDetail.this.refreshList();
                        Utils.hideLoading(ChallengeDetail.this.centerArea);
                    }
                });
                return;
            case 48:
                // A failed load shows the message and closes the screen, since there is nothing to
                // display.
                if (resp.timestamp == this.requestId) {
                    if (resp.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeDetail.this, (String) resp.data, Toast.LENGTH_SHORT).show();
                                ChallengeDetail.this.finish();
                            }
                        });
                        return;
                    }
                    // challengeData is set on the UI thread together with the flags the rows read.
                    // getCount returns 0 until then, so no row reads challengeData earlier.
                    final com.wiyun.game.model.ChallengeDetail data = (com.wiyun.game.model.ChallengeDetail) resp.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChallengeDetail.this.challengeData = data;
                            com.wiyun.game.model.Challenge challenge = ChallengeDetail.this.challengeData.getChallenge();
                            ChallengeDetail.this.isMyChallenge = WiGame.getCurrentUserId().equals(challenge.getUserId());
                            ChallengeDetail.this.isSelfApp = TextUtils.isEmpty(ChallengeDetail.this.appId) || WiGame.getCurrentUser().getLastAppId().equals(ChallengeDetail.this.appId);
                            if (ChallengeDetail.this.isMyChallenge || ChallengeDetail.this.isSelfApp) {
                                ChallengeDetail.this.refreshList();
                                Utils.hideLoading(ChallengeDetail.this.centerArea);
                            } else {
                                // Neither owner nor same app, so the list stays empty behind the
                                // overlay until the app info reply (type 70) fills appInfo for the
                                // related-app panel.
                                ChallengeDetail.this.requestId = ApiClient.getAppInfo(ChallengeDetail.this.appId);
                            }
                        }
                    });
                    return;
                }
                return;
            // Reply to a reject from onClick. The screen closes whether or not the reject worked;
            // only the toast text differs.
            case 51:
                if (resp.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChallengeDetail.this, (String) resp.data, Toast.LENGTH_SHORT).show();
                            ChallengeDetail.this.finish();
                        }
                    });
                    return;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChallengeDetail.this, R.string.wy_toast_challenge_rejected, Toast.LENGTH_SHORT).show();
                            ChallengeDetail.this.finish();
                        }
                    });
                    return;
                }
            case 70:
                if (resp.timestamp == this.requestId) {
                    if (resp.failed) {
                        // Set before the screen closes, off the UI thread. The finish posted next
                        // ends the screen anyway.
                        this.isSelfApp = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeDetail.this, (String) resp.data, Toast.LENGTH_SHORT).show();
                                ChallengeDetail.this.finish();
                            }
                        });
                        return;
                    } else {
                        // Kept before the UI post, so the refresh that follows can read the app
                        // name and icon URL in the message row.
                        this.appInfo = (AppInfo) resp.data;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChallengeDetail.this.refreshList();
                                Utils.hideLoading(ChallengeDetail.this.centerArea);
                            }
                        });
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shows the rows described at getItemType. Each view builder inflates a new view whenever the
     * recycled one carries a holder of another row type.
     */
    private final class ChallengeAdapter extends BaseAdapter {
        /**
         * Reports no rows until the challenge is loaded, so the views never read a null
         * challengeData. Afterwards it counts four fixed rows plus one per receiver: 3 receivers
         * give 7 rows.
         */
        @Override
        public int getCount() {
            if (ChallengeDetail.this.challengeData == null) {
                return 0;
            }
            return ChallengeDetail.this.challengeData.getResults().size() + 4;
        }

        /**
         * Rows get their data through getItemAt instead, so this returns null for every position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Dispatches on the row type from getItemType. Since that only returns 1 to 4, the
         * exception branch is not reached for any position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (ChallengeDetail.this.getItemType(position)) {
                case 1:
                    return getChallengeView(convertView, parent);
                case 2:
                    return getHeaderView(convertView, parent, (String) ChallengeDetail.this.getItemAt(position));
                case 3:
                    return getParticipantView(convertView, parent, (ChallengeResult) ChallengeDetail.this.getItemAt(position));
                case 4:
                    return getMessageView(convertView, parent);
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        /**
         * Builds the challenge info row. The first line shows the sender's score, and the second
         * shows the current user's own result when they are a receiver.
         */
        private View getChallengeView(View convertView, ViewGroup parent) {
            View view;
            // The holder's viewType tells whether a recycled view has this row's layout, so views
            // from other row types are never reused here.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_challenge_info, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = 1;
                holder.text1 = (TextView) view.findViewById(R.id.wy_text);
                holder.text2 = (TextView) view.findViewById(R.id.wy_text2);
                holder.text3 = (TextView) view.findViewById(R.id.wy_text3);
                holder.image1 = (ImageView) view.findViewById(R.id.wy_image);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            com.wiyun.game.model.Challenge challenge = ChallengeDetail.this.challengeData.getChallenge();
            // Derived again from challengeData rather than read from the field, with the same test
            // as the type 48 handler.
            boolean isMyChallenge = WiGame.getCurrentUserId().equals(challenge.getUserId());
            if (isMyChallenge) {
                // Scores are formatted with WiGame.formatScore only when appId is empty. Otherwise
                // the raw number is printed.
                holder.text1.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_my_score_is_x), TextUtils.isEmpty(ChallengeDetail.this.appId) ? WiGame.formatScore(challenge.getScore()) : String.valueOf(challenge.getScore())));
            } else {
                holder.text1.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_x_score_is_y), challenge.getUsername(), TextUtils.isEmpty(ChallengeDetail.this.appId) ? WiGame.formatScore(challenge.getScore()) : String.valueOf(challenge.getScore())));
            }
            // Finds the current user's result the same way findSelfParticipant does. The second
            // line is only set when such a result exists.
            if (!isMyChallenge) {
                ChallengeResult selfPart = null;
                Iterator<ChallengeResult> iterator = ChallengeDetail.this.challengeData.getResults().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ChallengeResult part = iterator.next();
                    if (WiGame.getCurrentUserId().equals(part.getToUserId())) {
                        selfPart = part;
                        break;
                    }
                }
                if (selfPart != null) {
                    // A -2 result shows the not-completed label with no score.
                    if (selfPart.getResult() == -2) {
                        holder.text2.setText(R.string.wy_label_challenge_not_completed);
                    } else {
                        holder.text2.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_my_score_is_x), TextUtils.isEmpty(ChallengeDetail.this.appId) ? WiGame.formatScore(selfPart.getScore()) : String.valueOf(selfPart.getScore())));
                        int resid = 0;
                        switch (selfPart.getResult()) {
                            case -1:
                                resid = R.drawable.wy_icon_loss;
                                break;
                            case 0:
                                resid = R.drawable.wy_icon_tie;
                                break;
                            case 1:
                                resid = R.drawable.wy_icon_win;
                                break;
                            case 2:
                                resid = R.drawable.wy_icon_reject;
                                // A result of 2 replaces the score text with the rejected label
                                // and shows the reject icon.
                                holder.text2.setText(R.string.wy_label_you_reject_this_challenge);
                                break;
                        }
                        // A result with no matching case leaves resid at 0 and clears the
                        // drawable, so a recycled view does not keep an older icon.
                        if (resid != 0) {
                            holder.text2.setCompoundDrawablesWithIntrinsicBounds(ChallengeDetail.this.getResources().getDrawable(resid), null, null, null);
                        } else {
                            holder.text2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                    }
                }
            }
            holder.text3.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_bid_x), Integer.valueOf(challenge.getBidPoint())));
            // The icon is cached under the "cha_" prefix with the definition id. The download
            // broadcast uses the same type and id to reload it.
            holder.image1.setImageBitmap(Utils.loadImage(ChallengeDetail.this, ChallengeDetail.this.bitmapCache, false, "cha_", ChallengeDetail.this.challengeData.getDefinition().getId(), ChallengeDetail.this.challengeData.getDefinition().getIcon()));
            return view;
        }

        /**
         * Headers only carry a text, taken from getItemAt for rows 0 and 3.
         */
        private View getHeaderView(View convertView, ViewGroup parent, String text) {
            View view;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_header, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = 2;
                holder.text1 = (TextView) view.findViewById(R.id.wy_text);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.text1.setText(text);
            return view;
        }

        /**
         * Builds one receiver row: name, optional status text, score or state line, avatar and
         * result icon.
         */
        private View getParticipantView(View convertView, ViewGroup parent, ChallengeResult participant) {
            View view;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_receiver, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = 3;
                holder.text1 = (TextView) view.findViewById(R.id.wy_text);
                holder.text2 = (TextView) view.findViewById(R.id.wy_text2);
                holder.text3 = (TextView) view.findViewById(R.id.wy_text3);
                holder.image1 = (ImageView) view.findViewById(R.id.wy_image);
                holder.image2 = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.text1.setText(participant.getToUsername());
            // The second text is shown only for status 1 and hidden for any other status.
            holder.text2.setVisibility(participant.getStatus() == 1 ? View.VISIBLE : View.GONE);
            switch (participant.getResult()) {
                case -2:
                    holder.text3.setVisibility(View.VISIBLE);
                    // A pending receiver gets a different not-completed text when the viewer sent
                    // the challenge.
                    holder.text3.setText(ChallengeDetail.this.isMyChallenge ? R.string.wy_label_challenge_not_completed_2 : R.string.wy_label_challenge_not_completed);
                    break;
                case 2:
                    holder.text3.setVisibility(View.GONE);
                    break;
                default:
                    holder.text3.setVisibility(View.VISIBLE);
                    // The current user's own row reads as "my score". Other receivers get their
                    // name in the score line.
                    if (WiGame.getCurrentUserId().equals(participant.getToUserId())) {
                        holder.text3.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_my_score_is_x), TextUtils.isEmpty(ChallengeDetail.this.appId) ? WiGame.formatScore(participant.getScore()) : String.valueOf(participant.getScore())));
                        break;
                    } else {
                        holder.text3.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_x_score_is_y), participant.getToUsername(), TextUtils.isEmpty(ChallengeDetail.this.appId) ? WiGame.formatScore(participant.getScore()) : String.valueOf(participant.getScore())));
                        break;
                    }
            }
            // Avatars use the "p_" prefix with the user id, the same key the message row uses for
            // the sender. So a user who appears in both places shares one cache entry.
            holder.image1.setImageBitmap(Utils.loadImage(ChallengeDetail.this, ChallengeDetail.this.bitmapCache, false, "p_", participant.getToUserId(), participant.getAvatarUrl()));
            int resid = 0;
            switch (participant.getResult()) {
                case -1:
                    resid = R.drawable.wy_icon_loss;
                    break;
                case 0:
                    resid = R.drawable.wy_icon_tie;
                    break;
                case 1:
                    resid = R.drawable.wy_icon_win;
                    break;
                case 2:
                    resid = R.drawable.wy_icon_reject;
                    break;
            }
            // Resource id 0 clears the image, so pending rows and any other results show no icon
            // even in a recycled view.
            holder.image2.setImageResource(resid);
            return view;
        }

        /**
         * Builds the message row: sender name or "me", the message, the sender avatar and three
         * panels. Which panel shows depends on isMyChallenge and isSelfApp.
         */
        private View getMessageView(View convertView, ViewGroup parent) {
            View view;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 4) {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_challenge_message, null);
                ViewHolder holder = new ViewHolder();
                holder.viewType = 4;
                holder.text1 = (TextView) view.findViewById(R.id.wy_text);
                holder.text2 = (TextView) view.findViewById(R.id.wy_text2);
                holder.text3 = (TextView) view.findViewById(R.id.wy_text3);
                holder.image1 = (ImageView) view.findViewById(R.id.wy_image);
                holder.image2 = (ImageView) view.findViewById(R.id.wy_image2);
                holder.button1 = (Button) view.findViewById(R.id.wy_button);
                holder.button2 = (Button) view.findViewById(R.id.wy_button2);
                holder.button3 = (Button) view.findViewById(R.id.wy_button3);
                holder.button4 = (Button) view.findViewById(R.id.wy_button4);
                holder.panel1 = view.findViewById(R.id.wy_panel);
                holder.panel2 = view.findViewById(R.id.wy_panel2);
                holder.panel3 = view.findViewById(R.id.wy_panel3);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            com.wiyun.game.model.Challenge challenge = ChallengeDetail.this.challengeData.getChallenge();
            if (ChallengeDetail.this.isMyChallenge) {
                holder.text1.setText(R.string.wy_label_me);
            } else {
                holder.text1.setText(challenge.getUsername());
            }
            holder.text2.setText(challenge.getMessage());
            holder.image1.setImageBitmap(Utils.loadImage(ChallengeDetail.this, ChallengeDetail.this.bitmapCache, false, "p_", challenge.getUserId(), challenge.getAvatarUrl()));
            // The listeners are set again on every bind. This is harmless because all four buttons
            // route to the same onClick.
            holder.button1.setOnClickListener(ChallengeDetail.this);
            holder.button2.setOnClickListener(ChallengeDetail.this);
            holder.button3.setOnClickListener(ChallengeDetail.this);
            holder.button4.setOnClickListener(ChallengeDetail.this);
            // The sender sees only panel3, and only while some receiver is still pending. The type
            // 45 handler removes pending receivers, which hides it.
            if (ChallengeDetail.this.isMyChallenge) {
                holder.panel1.setVisibility(View.GONE);
                holder.panel2.setVisibility(View.GONE);
                holder.panel3.setVisibility(ChallengeDetail.this.hasPendingParticipant() ? View.VISIBLE : View.GONE);
            } else if (ChallengeDetail.this.isSelfApp) {
                // In the same app, panel1 shows only when the current user is a receiver whose
                // result is still -2.
                ChallengeResult selfPart = ChallengeDetail.this.findSelfParticipant();
                holder.panel1.setVisibility(selfPart != null && selfPart.getResult() == -2 ? View.VISIBLE : View.GONE);
                holder.panel2.setVisibility(View.GONE);
                holder.panel3.setVisibility(View.GONE);
            } else {
                holder.panel1.setVisibility(View.GONE);
                holder.panel2.setVisibility(View.VISIBLE);
                holder.panel3.setVisibility(View.GONE);
                // The third branch needs appInfo, which the type 70 reply sets before it refreshes
                // the list.
                holder.text3.setText(String.format(ChallengeDetail.this.getString(R.string.wy_label_view_challenge_related_app), ChallengeDetail.this.appInfo.getName()));
                holder.image2.setImageBitmap(Utils.loadImage(ChallengeDetail.this, ChallengeDetail.this.bitmapCache, false, "app_", ChallengeDetail.this.appId, ChallengeDetail.this.appInfo.getIconUrl()));
            }
            return view;
        }
    }

    /**
     * One holder type serves all four row layouts. Fields a layout does not use stay null.
     */
    private static final class ViewHolder {
        Button button1;
        Button button2;
        Button button3;
        Button button4;
        ImageView image1;
        ImageView image2;
        View panel1;
        View panel2;
        View panel3;
        TextView text1;
        TextView text2;
        TextView text3;
        /**
         * Set once when the view is inflated. The view builders compare it to decide whether a
         * recycled view can be reused.
         */
        int viewType;
    }
}
