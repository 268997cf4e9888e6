/*
 * Lets the user write a reply to an existing post and send it with ApiClient.replyTopic. When the
 * screen is created, it reads the app id, post id, title and draft text from the launching Intent
 * and registers with the shared EventDispatcher. onDestroy removes that registration. Tapping the
 * send button shows a loading overlay and fires the request. The result arrives later in onEvent,
 * which hides the overlay and then either shows the error or closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class ComposeReply extends Activity implements View.OnClickListener, EventListener2 {
    private String appId;
    private String postId;
    private String title;
    private String content;
    private FrameLayout contentFrame;
    private EditText replyInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_compose_reply);

        // Must run before initViews, which reads title and content to fill the label and the input
        // box.
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(contentFrame);
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        postId = intent.getStringExtra("id");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");

        // Paired with removeListener in onDestroy, so the activity stops receiving responses once
        // it is destroyed.
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        replyInput = (EditText) findViewById(R.id.wy_edit);
        // The "content" extra prefills the box, so a draft can be handed in by the caller.
        replyInput.setText(content);
        final TextView tv = (TextView) findViewById(R.id.wy_text);
        final StringBuilder buf = new StringBuilder();
        buf.append(getString(R.string.wy_label_reply));
        buf.append(": ");
        // The label is the localized reply word, a colon, then the topic title, e.g. "Reply: Level
        // 3 tips".
        buf.append(title);
        tv.setText(buf.toString());
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);
    }

    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.wy_button) { //reply
            // Trimmed so that whitespace-only text counts as empty; it is rejected with a toast
            // and no request is sent.
            final String content = replyInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.wy_toast_content_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else {
                Utils.showLoading(contentFrame);
                ApiClient.replyTopic(appId, postId, content);
            }
        } else if (viewId == R.id.wy_button2) {
            finish();
        }
    }

    /**
     * Only responses of type 57 are handled, and all others are ignored. UI work is posted with
     * runOnUiThread, so it runs on the main thread whichever thread delivers the event.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 57:
                // On failure, response.data holds the message to show. The screen stays open with
                // the text intact, so the user can try again.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ComposeReply.this, (String) response.data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ComposeReply.this, R.string.wy_toast_reply_successful, Toast.LENGTH_SHORT)
                                    .show();
                            // On success the screen closes after the toast.
                            finish();
                        }
                    });
                }
                break;
        }
    }
}
