/*
 * Shows the result of submitting one pending score. The activity reads a serialized
 * WiGame.PendingScore from its intent and fills in the player's name, portrait and formatted
 * score. In onPostCreate it sends the score through Api.submitScore and keeps the returned request
 * id. The reply comes back as a type 17 event on the EventBus; onGameEvent matches it to that id
 * and, on the UI thread, shows the best score, today's rank or a cached-score message before
 * re-enabling the buttons. Portrait bitmaps live in the images map, are refreshed by the
 * IMAGE_DOWNLOADED receiver and are recycled in onDestroy, which also undoes every registration
 * made in readArguments.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.entity.Account;
import com.wiyun.game.model.entity.Leaderboard2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SubmitScore extends Activity implements View.OnClickListener, EventListener {
    private View progressPanel;
    private ViewGroup mainPanel;
    private ImageView portraitView;
    private TextView usernameView;
    private TextView scoreView;
    private TextView rankView;

    /**
     * Id returned by Api.submitScore. onGameEvent ignores type 17 events whose requestId differs,
     * and this value stays 0 until onPostCreate runs.
     */
    private long requestId;
    private WiGame.PendingScore pendingScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.requestedOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Resources.getLayoutId("wy_activity_submit_score"));

        // readArguments must run before bindViews, because it sets pendingScore and creates the
        // images map, and bindViews reads both.
        readArguments();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The main panel stays disabled with the progress panel shown until one of the three type
        // 17 branches in onGameEvent hides it again.
        progressPanel.setVisibility(View.VISIBLE);
        Utils.disableViews(mainPanel);

        requestId = Api.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.details,
                pendingScore.meta, pendingScore.tag, pendingScore.payload);
    }

    @Override
    protected void onDestroy() {
        // Tears down the listener, receiver and score store set up in readArguments, so no late
        // event or broadcast reaches a destroyed activity.
        EventBus.getInstance().removeEventListener((EventListener) this);
        unregisterReceiver(imageReceiver);

        ScoreStore.close();
        // The portrait view is cleared first so it no longer holds a bitmap that recycleImages is
        // about to recycle.
        portraitView.setImageBitmap(null);
        recycleImages();

        super.onDestroy();
    }

    private void readArguments() {
        Intent intent = getIntent();
        pendingScore = (WiGame.PendingScore) intent.getSerializableExtra("pending_score");

        // The store is opened here and closed in onDestroy; onGameEvent reads and writes high
        // scores through it in between.
        ScoreStore.open(getFilesDir());

        images = new HashMap<String, Bitmap>();

        EventBus.getInstance().addEventListener((EventListener) this);

        // Listens for finished image downloads so that a portrait fetched after bindViews can
        // replace the one shown; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
    }

    private void bindViews() {
        progressPanel = findViewById(Resources.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Resources.getId("wy_ll_main_panel"));
        portraitView = (ImageView) findViewById(Resources.getId("wy_iv_portrait"));
        usernameView = (TextView) findViewById(Resources.getId("wy_tv_username"));
        scoreView = (TextView) findViewById(Resources.getId("wy_tv_score"));
        rankView = (TextView) findViewById(Resources.getId("wy_tv_rank"));

        usernameView.setText(WiGame.getMyName());
        // A leaderboard missing from the registry is handled like a non-time board, and the raw
        // score is shown.
        final Leaderboard2 b = LeaderboardRegistry.getLeaderboard(pendingScore.leaderboardId);
        if (b != null) {
            if (b.isTime()) {
                // Time scores are in milliseconds. Whole seconds drop the fraction: 65000 gives
                // "1:05" and 42000 gives "42". Otherwise the remainder is printed as three digits:
                // 125500 gives "2:05.500" and 1005 gives "1.005".
                int t = pendingScore.score / 1000;
                int m = t / 60;
                int s = t % 60;
                if (pendingScore.score % 1000 == 0) {
                    if (m == 0) {
                        scoreView.setText(String.valueOf(s));
                    } else {
                        scoreView.setText(String.format("%d:%02d", m, s));
                    }
                } else {
                    int ms = pendingScore.score % 1000;
                    if (m == 0) {
                        scoreView.setText(String.format("%d.%03d", s, ms));
                    } else {
                        scoreView.setText(String.format("%d:%02d.%03d", m, s, ms));
                    }
                }

            } else {
                scoreView.setText(String.valueOf(pendingScore.score));
            }
        } else {
            scoreView.setText(String.valueOf(pendingScore.score));
        }
        // loadPortrait gets the images map and an id built from the "p_" prefix and the user id;
        // the receiver later reloads the portrait when a broadcast carries an id that is a key in
        // that map.
        Account user = WiGame.getMyUser();
        portraitView.setImageBitmap(Utils.loadPortrait(images, false, Utils.buildImageId("p_", user.getId()),
                user.getAvatarUrl(), user.isFemale()));

        ((Button) findViewById(Resources.getId("wy_b_close"))).setOnClickListener(this);
        ((Button) findViewById(Resources.getId("wy_b_open_leaderboard"))).setOnClickListener(this);
    }

    /**
     * Cache of loaded bitmaps keyed by image id. It is created in readArguments and emptied, with
     * its bitmaps recycled, in recycleImages.
     */
    protected Map<String, Bitmap> images;

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                // Broadcasts for ids not in the map are ignored. A matching image is reloaded with
                // true as the second argument, where bindViews passes false, and it is set on the
                // main thread.
                if (images.containsKey(id)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap portrait = Utils.loadImage(images, true, id, null);
                            portraitView.setImageBitmap(portrait);
                        }
                    });
                }
            }
        }
    };

    /**
     * Recycles every non-null bitmap that is not already recycled, then empties the map; it does
     * nothing if readArguments never created the map.
     */
    private void recycleImages() {
        if (images != null) {
            Collection<Bitmap> bitmaps = images.values();
            for (Bitmap b : bitmaps) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }

            images.clear();
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == Resources.getId("wy_b_close")) {
            finish();
        } else if (id == Resources.getId("wy_b_open_leaderboard")) {
            // Opens the leaderboard for the same id the score was sent to, then closes this
            // screen.
            WiGame.openLeaderboard(pendingScore.leaderboardId);
            finish();
        }
    }

    @Override
    public void onGameEvent(final BlobResult result) {
        switch (result.type) {
            case 17:
                if (result.requestId == requestId) {
                    // Once the result is matched to this screen's request, it is kept from other
                    // listeners.
                    result.propagate = false;
                    if (!result.failed) {
                        // A rank of 0 shows the best score instead of a rank; any other rank is
                        // shown as today's rank.
                        if (result.rank == 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String leaderboardId = result.getParam("leaderboard_id");
                                    int score = Utils.parseInt(result.getParam("score"));

                                    // update only when it is top score
                                    Leaderboard2 b = LeaderboardRegistry.getLeaderboard(leaderboardId);
                                    if (b != null) {
                                        if (b.isUnique()) {
                                            // For unique boards the shown score is the larger of
                                            // the reported and stored values, and the store is
                                            // written only when the reported score is higher. For
                                            // example, stored 900 and reported 800 shows 900 and
                                            // leaves the store unchanged, while reported 950
                                            // stores and shows 950.
                                            int s = ScoreStore.getHighScore(leaderboardId);
                                            if (score > s) {
                                                ScoreStore.setHighScore(leaderboardId, score);
                                            } else {
                                                score = s;
                                            }
                                        }
                                    }

                                    // With no registered leaderboard, the rank text is left
                                    // unchanged and only the progress panel is cleared.
                                    if (b != null) {
                                        // Unlike bindViews, this always prints minutes, seconds
                                        // and milliseconds: 42000 gives "0:42.000" and 125500 gives
                                        // "2:05.500".
                                        if (b.isTime()) {
                                            int ms = score % 1000;
                                            int t = score / 1000;
                                            int m = t / 60;
                                            int s = t % 60;
                                            String scoreStr = String.format("%d:%02d.%03d", m, s, ms);
                                            rankView.setText(String.format(
                                                    Resources.getString("wy_label_your_best_score_is_x"), scoreStr));
                                        } else {
                                            rankView.setText(String.format(
                                                    Resources.getString("wy_label_your_best_score_is_x"),
                                                    String.valueOf(score)));
                                        }
                                    }

                                    progressPanel.setVisibility(View.INVISIBLE);
                                    Utils.enableViews(mainPanel);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String leaderboardId = result.getParam("leaderboard_id");
                                    int score = Utils.parseInt(result.getParam("score"));

                                    // update only when it is top score
                                    Leaderboard2 b = LeaderboardRegistry.getLeaderboard(leaderboardId);
                                    // This is the same high-score update as in the rank 0 branch,
                                    // but the rank is displayed here, so the stored score is not
                                    // read back into score.
                                    if (b != null && b.isUnique()) {
                                        int s = ScoreStore.getHighScore(leaderboardId);
                                        if (score > s) {
                                            ScoreStore.setHighScore(leaderboardId, score);
                                        }
                                    }

                                    rankView.setText(String.format(Resources.getString("wy_label_your_today_rank_is_x"),
                                            result.rank));

                                    progressPanel.setVisibility(View.INVISIBLE);
                                    Utils.enableViews(mainPanel);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A failed submission shows a cached-score message; the rank and
                                // score in the result are not used.
                                rankView.setText(Resources.getStringId("wy_label_your_score_cached"));

                                progressPanel.setVisibility(View.INVISIBLE);
                                Utils.enableViews(mainPanel);
                            }
                        });
                    }
                }
                break;
        }
    }
}
