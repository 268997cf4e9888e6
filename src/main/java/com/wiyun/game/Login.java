/*
 * Lets the user of a device either log back into the account found for that device or choose a
 * username for a new account, depending on the "new_user" extra. The login button sends
 * bindByUsername for a new user or loginDevice for an existing one. A successful type 2 reply
 * supplies the user id and triggers loginDevice. A successful type 7 reply sets loggedIn, and a
 * later type 15 event ends the flow: embedded screens switch to a logged-in panel, others open
 * GetMostOut or dispatch pending work and finish. Registrations made in initData (receiver,
 * dispatcher listener and handler, active counter) are undone in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class Login extends Activity implements View.OnClickListener, EventListener, EventListener2 {
    private String userId;
    private String username;
    private int points;
    private String avatarUrl;
    private boolean embedded;
    private FrameLayout container;
    private View panel;
    private View panel2;
    private View userBar;
    private ImageView avatarView;
    private EditText usernameEdit;
    private TextView titleView;
    private TextView subtitleView;
    private TextView usernameView;
    private TextView pointsView;
    private TextView loggedInView;
    private Bitmap avatarBitmap;
    private Button loginButton;
    private boolean needsUsername;
    private boolean newUser;
    private boolean loggedIn;

    /**
     * Reloads the avatar when a download finishes for an image id equal to the current userId;
     * downloads for other ids are ignored.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String imageId = intent.getStringExtra("image_id");
                if (imageId.equals(userId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setImageBitmap(
                                    Utils.loadImage(Login.this, null, true, "p_", userId, avatarUrl));
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation comes from WiGame.serverMode, and sandbox mode makes the window full screen.
        setRequestedOrientation(WiGame.serverMode);
        if (WiGame.sandboxMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_login);

        initData();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
        if (layout != null) {
            // Clears any foreground drawable on the content frame each time the screen becomes
            // visible.
            layout.setForeground(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in initData must be unregistered here, or the activity would
        // keep receiving broadcasts after it is destroyed.
        unregisterReceiver(imageReceiver);
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }

        Utils.hideLoading(container);
        // The class implements both interfaces, so the casts pick which registration each call
        // removes: the onEvent listener and the handleEvent handler.
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);

        // Balances the increaseActive call made in initData.
        WiGame.decreaseActive();

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void readIntentExtras(Intent intent) {
        // Missing extras fall back to false for new_user and embedded, 0 for points, and null for
        // the strings.
        newUser = intent.getBooleanExtra("new_user", false);
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        points = intent.getIntExtra("points", 0);
        avatarUrl = intent.getStringExtra("avatar_url");
        embedded = intent.getBooleanExtra("embedded", false);
    }

    private void updateViews() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the screen does not
        // shift between the two modes.
        userBar.setVisibility(newUser ? View.INVISIBLE : View.VISIBLE);

        loginButton.setText(newUser ? R.string.wy_button_login_with_this_name
                : R.string.wy_button_login_with_this_account);
        usernameEdit.setVisibility(newUser ? View.VISIBLE : View.INVISIBLE);

        if (newUser) {
            usernameEdit.setText(username);
            titleView.setText(R.string.wy_label_choose_wiyun_name);
            subtitleView.setText(R.string.wy_label_please_enter_wiyun_username);
        } else {
            usernameView.setText(username);
            pointsView.setText(String.valueOf(points));
            titleView.setText(R.string.wy_label_welcome_back);
            subtitleView.setText(R.string.wy_label_find_account_for_this_device);
        }

        // Shows the avatar with the "p_" prefix; the receiver reloads it with the same prefix once
        // the download for this user id arrives.
        avatarView.setImageBitmap(Utils.loadImage(this, null, false, "p_", userId, avatarUrl));
    }

    private void initData() {
        readIntentExtras(getIntent());

        // Computed once at creation: with no current user id, a successful login later opens
        // GetMostOut instead of dispatching pending work.
        needsUsername = TextUtils.isEmpty(WiGame.getCurrentUserId());

        WiGame.increaseActive();

        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        container = (FrameLayout) findViewById(android.R.id.content);
        userBar = findViewById(R.id.wy_user_bar);
        avatarView = (ImageView) findViewById(R.id.wy_image);
        titleView = (TextView) findViewById(R.id.wy_text);
        subtitleView = (TextView) findViewById(R.id.wy_text2);
        usernameView = (TextView) findViewById(R.id.wy_text3);
        pointsView = (TextView) findViewById(R.id.wy_text4);
        loggedInView = (TextView) findViewById(R.id.wy_text5);
        usernameEdit = (EditText) findViewById(R.id.wy_edit);
        panel = findViewById(R.id.wy_panel);
        panel2 = findViewById(R.id.wy_panel2);
        // The logged-in panel starts hidden and is shown only by the embedded path of the type 15
        // event.
        panel2.setVisibility(View.GONE);
        loginButton = (Button) findViewById(R.id.wy_button);
        loginButton.setOnClickListener(this);
        Button btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        updateViews();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.wy_button) {
            if (newUser) {
                // The name is trimmed, so an all-space entry counts as empty and only shows a
                // toast, without sending a request.
                final String username = usernameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(Login.this, R.string.wy_toast_username_cannot_be_empty, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Utils.showLoading(container);
                    // The overlay stays up until the reply; a failed type 2 reply hides it, while
                    // success goes on to loginDevice.
                    ApiClient.bindByUsername(username);
                }
            } else {
                Utils.showLoading(container);
                ApiClient.loginDevice(userId);
            }
        } else if (viewId == R.id.wy_button2) {
            // The second button sends no login request; it calls WiGame.session.onResume2 and
            // WiGame.refreshHome directly.
            WiGame.session.onResume2();
            WiGame.refreshHome();
        }
    }

    @Override
    public void handleEvent(Response response) {
        switch (response.type) {
            case 15: {
                // Type 15 events are ignored until a successful type 7 reply has set loggedIn, so
                // an earlier event cannot close this screen.
                if (!loggedIn) {
                    return;
                }

                // An embedded screen stays open and swaps panels to show the logged-in user's
                // name; it hides the loading overlay itself because it does not finish.
                if (embedded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            panel2.setVisibility(View.VISIBLE);
                            panel.setVisibility(View.GONE);
                            loggedInView.setText(String.format(getString(R.string.wy_label_logged_in_as_x),
                                    WiGame.getCurrentUser().getName()));
                            Utils.hideLoading(container);
                        }
                    });
                    return;
                }

                // Outside embedded mode, the next step depends on needsUsername: GetMostOut when
                // there was no user id at creation, otherwise pending work is dispatched; both
                // paths finish this screen.
                if (needsUsername) {
                    startActivity(new Intent(this, GetMostOut.class));
                } else {
                    WiGame.dispatchPending();
                }
                finish();

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onEvent(final Response response) {
        switch (response.type) {
            case 2: {
                // On failure the response data is a message string, shown as a toast after the
                // overlay is hidden on the UI thread.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideLoading(container);
                            Toast.makeText(Login.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The new id replaces the one from the intent, so loginDevice and the avatar
                    // receiver's id check use it.
                    userId = (String) response.data;
                    ApiClient.loginDevice(userId);
                }
                break;
            }
            // Type 7 is the reply that decides login; on success the overlay stays up until the
            // type 15 event or onDestroy hides it.
            case 7: {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideLoading(container);
                            Toast.makeText(Login.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    if (embedded) {
                        final Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
                        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                        // run time, not ones declared in the manifest.
                        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        sendBroadcast(intent);
                        WiGame.refreshHome();
                    }
                    loggedIn = true;
                }

                // active is cleared for both failed and successful type 7 replies.
                response.active = false;

                break;
            }
            default: {
                break;
            }
        }
    }
}
