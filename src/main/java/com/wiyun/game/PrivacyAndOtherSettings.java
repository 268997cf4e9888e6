/*
 * Lets the current user switch two sharing options, location and status, and save them to the
 * server. Checkbox changes are held in local fields; the button sends them through
 * ApiClient.updateUserSettings only if a box was toggled, and a successful type 16 response copies
 * them into the current user and closes the screen. The activity registers as a listener in
 * initViews and removes itself in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class PrivacyAndOtherSettings extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener, EventListener2 {
    private FrameLayout loadingContainer;

    /**
     * Becomes true on any toggle, even one that puts a box back to its starting value, and is
     * never reset.
     */
    private boolean settingsChanged;

    private boolean shareLocation;

    private boolean shareStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_privacy_and_other_settings);

        initViews();
        initLoading();
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(loadingContainer);
        EventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    private void initViews() {
        Button btn = (Button)findViewById(R.id.wy_button);
        btn.setOnClickListener(this);

        User me = WiGame.getCurrentUser();
        // The local copies start from the user's current values, so an untouched box sends its
        // existing setting.
        shareLocation = me.isShareLocation();
        shareStatus = me.isShareStatus();
        CheckBox cb = (CheckBox)findViewById(R.id.wy_checkbox);
        // The checked state is set before the listener is attached, so this initial state does not
        // mark the settings as changed.
        cb.setChecked(me.isShareLocation());
        cb.setOnCheckedChangeListener(this);

        cb = (CheckBox)findViewById(R.id.wy_checkbox2);
        cb.setChecked(me.isShareStatus());
        cb.setOnCheckedChangeListener(this);

        EventDispatcher.getInstance().addListener(this);
    }

    private void initLoading() {
        loadingContainer = (FrameLayout)findViewById(android.R.id.content);
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.wy_button) {
            // Without a change the button does nothing: no overlay and no request.
            if (settingsChanged) {
                Utils.showLoading(loadingContainer);

                ApiClient.updateUserSettings(shareLocation, shareStatus);
            }
        }
    }

    /**
     * The new values are kept here; the user object is changed only after the server confirms the update.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if (id == R.id.wy_checkbox) {
            shareLocation = isChecked;
        } else if (id == R.id.wy_checkbox2) {
            shareStatus = isChecked;
        }
        settingsChanged = true;
    }

    public void onEvent(final Response response) {
        switch (response.type) {
            case 16:
                // On failure the overlay is hidden and the server message shown; the screen stays
                // open with the pending values kept.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(loadingContainer);
                            Toast.makeText(PrivacyAndOtherSettings.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            User me = WiGame.getCurrentUser();
                            me.setShareLocation(shareLocation);
                            me.setShareStatus(shareStatus);
                            Toast.makeText(PrivacyAndOtherSettings.this, R.string.wy_toast_user_settings_updated, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                break;
        }
    }
}
