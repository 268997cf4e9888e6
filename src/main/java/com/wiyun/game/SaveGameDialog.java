/*
 * Shows a progress hint while uploading the game save data passed in the intent. onPostCreate
 * starts a login when there is no session and no login in progress, and event 6 then either sends
 * the save or closes with a toast. With a session it saves at once; while a login is already
 * running it waits for event 6. Event 81 or the hide button closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ErrorListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;

public class SaveGameDialog extends Activity implements View.OnClickListener, ErrorListener {
    private ProgressBar progressBar;
    private TextView hintView;

    private String message;
    private String name;
    private String description;
    private byte[] blob;
    private byte[] image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceUtil.getLayoutId("wy_activity_save_game_dialog"));
        readIntentExtras();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // With no session and no login running, log in first and save on event 6. If a session
        // already exists, save now. Otherwise a login is already running, so wait for its event.
        if (!WiGame.hasSession() && !WiGame.isLoggingIn()) {
            HttpApi.login(WiGame.getCurrentUserId());
        } else {
            if (WiGame.hasSession()) {
                HttpApi.saveGame(null, name, description, blob, image);
            }
        }
    }

    /**
     * An empty client, registered with WiGame in readIntentExtras and removed in onDestroy.
     */
    private WiGameClient wiGameClient = new WiGameClient() {

    };

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this);
        WiGame.removeWiGameClient(wiGameClient);
        super.onDestroy();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        message = intent.getStringExtra("message");
        name = intent.getStringExtra("name");
        description = intent.getStringExtra("description");
        blob = intent.getByteArrayExtra("blob");
        image = intent.getByteArrayExtra("image");

        // The listener is added here and removed in onDestroy.
        EventBus.getInstance().addListener(this);
        WiGame.addWiGameClient(wiGameClient);
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResourceUtil.getViewId("wy_pb_upload"));
        hintView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_progress_hint"));

        hintView.setText(message);

        Button btn = (Button) findViewById(ResourceUtil.getViewId("wy_b_hide"));
        btn.setOnClickListener(this);
    }

    public void onClick(View v) {
        final int id = v.getId();
        // Hide only closes the screen.
        if (id == ResourceUtil.getViewId("wy_b_hide")) {
            finish();
        }
    }

    @Override
    public void onErrorEvent(final GameEvent e) {
        switch (e.type) {
        case 6:
        {
            // On failure e.data holds the message text. On success the same save call as in
            // onPostCreate is sent.
            if (e.failed) { // got error
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SaveGameDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                HttpApi.saveGame(null, name, description, blob, image);
            }
            break;
        }
        // Event 81 closes the screen.
        case 81: {
            finish();
            break;
        }
        }
    }
}
