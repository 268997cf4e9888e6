/*
 * Lets the current user rename themselves. The screen shows the current name and pre-fills it in
 * an edit box. A trimmed entry that is neither empty nor equal to the old name is sent with
 * ApiClient.updateMyName. The type-18 reply then either stores the new name on the local user and
 * closes the screen, or hides the loading view and shows the server's message, so the user can try
 * again.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.Response;
import com.wiyun.game.net.EventListener2;

public class ChangeMyName extends Activity implements View.OnClickListener, EventListener2 {
    private EditText nameInput;
    private TextView nameLabel;
    private FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_change_my_name);

        registerListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(contentFrame);
        
        // Matches the addListener in registerListener, so no reply reaches a destroyed activity.
        EventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    private void registerListener() {
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        nameInput = (EditText) findViewById(R.id.wy_edit);
        nameLabel = (TextView) findViewById(R.id.wy_text);
        nameLabel.setText(WiGame.getCurrentUser().getName());
        nameInput.setText(WiGame.getCurrentUser().getName());

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.wy_button: {
                // Trimming means "  Bob " is compared as "Bob", and whitespace alone counts as
                // empty.
                String newName = nameInput.getText().toString().trim();
                String oldName = WiGame.getCurrentUser().getName();

                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(this, R.string.wy_toast_new_name_cannot_be_empty, Toast.LENGTH_SHORT)
                            .show();
                } else if (newName.equals(oldName)) {
                    Toast.makeText(this, R.string.wy_toast_new_name_is_same_as_old, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The loading view stays up until a reply arrives: hidden on failure, and the
                    // activity finishes on success.
                    Utils.showLoading(contentFrame);
                    ApiClient.updateMyName(newName);
                }
            }
            break;

            default:
        }
    }

    public void onEvent(final Response r) {
        switch (r.type) {
            // name update
            case 18: {
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ChangeMyName.this, (String) r.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The name is read again from the edit box when the reply arrives, not from a
                    // value saved when the request was sent.
                    String newName = nameInput.getText().toString().trim();
                    User me = WiGame.getCurrentUser();
                    me.setName(newName);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyName.this, R.string.wy_toast_new_name_is_set,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
            break;

            default:
        }
    }
}
