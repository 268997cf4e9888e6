/*
 * Shows the pending score with an editable player name and sends it to the server, first creating
 * or renaming the account when needed. onCreate adds to WiGame's active count, opens ScoreStore
 * and subscribes to EventDispatcher, and onDestroy undoes all three and clears
 * WiGame.pendingScore, which bindViews and every submit path read. When no current user id exists,
 * onPostCreate asks for bound users, and the type 4 reply either adopts the first account or sets
 * accountPending. The button then starts a chain of calls whose replies arrive in onEvent: a bind
 * (type 2) or a rename (type 18) leads on to submitScore, and a type 13 reply closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.List;

/**
 * Submit my high score to WiGame servers.
 */
public class SubmitScore extends Activity implements View.OnClickListener, EventListener2 {
    /**
     * Content frame that Utils.showLoading and hideLoading attach the loading overlay to.
     */
    private FrameLayout rootLayout;
    private EditText nameEdit;
    private TextView scoreText;
    /**
     * Id returned by requestBoundUsers. onEvent only acts on type 4 responses whose timestamp
     * equals it, so replies to requests made elsewhere are ignored.
     */
    private long requestId;
    /**
     * Set when the bound-users lookup returns a String instead of a list. The button then binds a
     * new account by the entered name instead of renaming the current one.
     */
    private boolean accountPending;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Orientation and fullscreen follow WiGame's global flags and are applied before any
        // content is set.
        setRequestedOrientation(WiGame.serverMode);
        if (WiGame.sandboxMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature must run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_submit_score);
        // bindViews reads WiGame.pendingScore and the current user, so both must already be set
        // before this activity starts.
        setup();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The lookup runs only when there is no current user id. With an id present,
        // accountPending stays false and submission goes straight to a rename or a submit.
        if (TextUtils.isEmpty(WiGame.getCurrentUserId())) {
            Utils.showLoading(rootLayout);
            requestId = ApiClient.requestBoundUsers();
        }
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(rootLayout);
        // Each teardown step pairs with setup: the listener removal, ScoreStore.close matching
        // open, and decreaseActive matching increaseActive.
        EventDispatcher.getInstance().removeListener(this);
        ScoreStore.close();
        // Clearing the shared pending score ends this submission for every other reader of
        // WiGame.pendingScore.
        WiGame.pendingScore = null;
        WiGame.decreaseActive();
        super.onDestroy();
    }

    private void setup() {
        WiGame.increaseActive();
        ScoreStore.open(getFilesDir());
        EventDispatcher.getInstance().addListener(this);
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        nameEdit = (EditText) findViewById(R.id.wy_edit);
        scoreText = (TextView) findViewById(R.id.wy_text);
        scoreText.setText(WiGame.formatScore(WiGame.pendingScore.score));
        nameEdit.setText(WiGame.getCurrentUser().getName());

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wy_button:
                // The name is trimmed, so input of only spaces counts as empty and just shows the
                // toast.
                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, R.string.wy_toast_please_enter_name, Toast.LENGTH_SHORT).show();
                } else {
                    if (accountPending) {
                        // For a new account, the name goes on the local user before binding, so
                        // the type 2 success path keeps it.
                        WiGame.getCurrentUser().setName(name);
                    }
                    Utils.showLoading(rootLayout);
                    // There are three paths, and each ends in submitScore. A pending account calls
                    // bindByUsername (reply type 2). A changed name calls updateMyName (reply type
                    // 18). An unchanged name submits at once. For example, current name "Ann"
                    // typed as "Bob" renames first.
                    if (accountPending) {
                        ApiClient.bindByUsername(name);
                    } else {
                        if (!name.equals(WiGame.getCurrentUser().getName())) {
                            ApiClient.updateMyName(name);
                        } else {
                            ApiClient.submitScore(WiGame.pendingScore.leaderboardId, WiGame.pendingScore.score, WiGame.pendingScore.blob, WiGame.pendingScore.latitude, WiGame.pendingScore.longitude);
                        }
                    }
                }
                break;
        }
    }

    public void onEvent(final Response response) {
        switch (response.type) {
            // On type 2 success, data carries the new user id as a String, which is stored before
            // the score goes out. A 409 failure shows the server's text and keeps the screen open
            // for another name. Any other failure saves the score through ScoreStore, broadcasts
            // SCORE_SUBMITTED and closes with the submitted toast.
            case 2:
                if (response.failed) {
                    if (response.statusCode == 409) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SubmitScore.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(rootLayout);
                            }
                        });
                    } else {
                        ScoreStore.insertScore(WiGame.pendingScore);
                        sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SubmitScore.this, R.string.wy_toast_score_submitted, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    WiGame.getCurrentUser().setId((String) response.data);
                    ApiClient.submitScore(WiGame.pendingScore.leaderboardId, WiGame.pendingScore.score, WiGame.pendingScore.blob, WiGame.pendingScore.latitude, WiGame.pendingScore.longitude);
                }
                break;
            case 4:
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(rootLayout);
                            }
                        });
                    } else {
                        // A string result means there is no existing account
                        if (response.data instanceof String) {
                            accountPending = true;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.hideLoading(rootLayout);
                                }
                            });
                        } else {
                            // Otherwise take over the first returned account
                            accountPending = false;
                            // The first account's id and name are copied into the current user and
                            // the edit box. If the name is left as it is, the button later submits
                            // directly.
                            final User user = ((List<User>) response.data).get(0);
                            WiGame.getCurrentUser().setId(user.getId());
                            WiGame.getCurrentUser().setName(user.getName());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    nameEdit.setText(user.getName());
                                    Utils.hideLoading(rootLayout);
                                }
                            });
                        }
                    }
                }
                break;
            case 13:
                // Type 13 closes the screen whether or not the response failed.
                response.active = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                break;
            case 18:
                // Type 18 handles failure the same way as type 2. On success the user id is
                // unchanged and the score is submitted.
                if (response.failed) {
                    if (response.statusCode == 409) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SubmitScore.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(rootLayout);
                            }
                        });
                    } else {
                        ScoreStore.insertScore(WiGame.pendingScore);
                        sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SubmitScore.this, R.string.wy_toast_score_submitted, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    ApiClient.submitScore(WiGame.pendingScore.leaderboardId, WiGame.pendingScore.score, WiGame.pendingScore.blob, WiGame.pendingScore.latitude, WiGame.pendingScore.longitude);
                }
                break;
        }
    }
}
