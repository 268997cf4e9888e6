/*
 * Lets the user start a new discussion topic with a title, a body and one of four categories, then
 * posts it with ApiClient.postTopic. The four category buttons act as a single-choice group, and
 * the selected one sets the topicType string sent with the post. The activity registers with
 * EventDispatcher while reading its Intent and unregisters in onDestroy. In between, tapping the
 * post button shows a loading overlay, and onEvent later handles the result, closing the screen on
 * success.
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
import android.widget.Toast;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class ComposeTopic extends Activity implements View.OnClickListener, EventListener2 {
    private EditText titleInput;
    private EditText contentInput;
    private FrameLayout contentFrame;
    private String appId;
    /**
     * Holds one of "question", "problem", "idea" or "praise", kept in step with whichever category
     * button is selected.
     */
    private String topicType;
    private Button questionButton;
    private Button problemButton;
    private Button ideaButton;
    private Button praiseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_compose_topic);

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
        // The default matches the question button, which initViews marks as selected. A post sent
        // without touching the category buttons therefore goes out as a question.
        topicType = "question";

        // Paired with removeListener in onDestroy, so responses stop arriving once the activity is
        // destroyed.
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        titleInput = (EditText) findViewById(R.id.wy_edit);
        contentInput = (EditText) findViewById(R.id.wy_edit2);
        questionButton = (Button) findViewById(R.id.wy_button);
        questionButton.setOnClickListener(this);
        // Starts the group with the question button selected, mirroring the default topicType.
        questionButton.setSelected(true);
        problemButton = (Button) findViewById(R.id.wy_button2);
        problemButton.setOnClickListener(this);
        ideaButton = (Button) findViewById(R.id.wy_button3);
        ideaButton.setOnClickListener(this);
        praiseButton = (Button) findViewById(R.id.wy_button4);
        praiseButton.setOnClickListener(this);
        Button btn = (Button) findViewById(R.id.wy_button5);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button6);
        btn.setOnClickListener(this);
    }

    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.wy_button5) { //post
            // Only the body is required. The title is trimmed and sent as it is, even when empty.
            final String content = contentInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.wy_toast_content_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else {
                Utils.showLoading(contentFrame);
                final String title = titleInput.getText().toString().trim();
                ApiClient.postTopic(appId, title, content, topicType);
            }
        } else if (viewId == R.id.wy_button6) {
            finish();
        } else if (viewId == R.id.wy_button
                || viewId == R.id.wy_button2
                || viewId == R.id.wy_button3
                || viewId == R.id.wy_button4) {
            // Tapping the category that is already selected does nothing. Otherwise all four are
            // cleared and the tapped one is selected, so exactly one stays selected. topicType is
            // then read back from that selection, e.g. tapping the third button leaves ideaButton
            // selected and sets "idea".
            if (!v.isSelected()) {
                questionButton.setSelected(false);
                problemButton.setSelected(false);
                ideaButton.setSelected(false);
                praiseButton.setSelected(false);
                v.setSelected(true);
                if (questionButton.isSelected()) {
                    topicType = "question";
                } else if (problemButton.isSelected()) {
                    topicType = "problem";
                } else if (ideaButton.isSelected()) {
                    topicType = "idea";
                } else if (praiseButton.isSelected()) {
                    topicType = "praise";
                }
            }
        }
    }

    /**
     * Reacts only to type 55. Work is posted to the UI thread, so it does not matter which thread
     * the dispatcher calls from.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
            case 55:
                // The failure message comes from response.data. The overlay is removed and the
                // form stays open for another try.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ComposeTopic.this, (String) response.data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ComposeTopic.this, R.string.wy_toast_post_topic_successful, Toast.LENGTH_SHORT)
                                    .show();
                            // On success the activity finishes, and onDestroy then removes the
                            // loading overlay through hideLoading.
                            finish();
                        }
                    });
                }
                break;
        }
    }
}
