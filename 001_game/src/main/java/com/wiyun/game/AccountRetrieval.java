/*
 * Collects an identifier (an email or bind info) and a new password for the current user and sends
 * them through WiYunHttp.enableAccountRetrieval. onCreate reads the "process_pending" and "force"
 * extras, registers with the EventBus and prefills the form from WiGame.getMyUser(). onClick
 * validates the input and starts the request, and onGameEvent receives the outcome as result code
 * 25. When "force" is set, the skip button is hidden and the back key is swallowed, so a server
 * reply is what closes the screen. When "process_pending" is set, WiGame.runPendingAction runs
 * before the activity finishes, whether it ends by skip or by a reply.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.util.DigestUtil;

/**
 * 账户找回
 */
public class AccountRetrieval extends Activity implements View.OnClickListener, EventListener {
    private ViewGroup mainPanel;
    private View progressPanel;
    private EditText usernameField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * Set from the "process_pending" extra; when true, leaving by skip or by a server reply first
     * runs WiGame's pending action.
     */
    private boolean processPending;
    /**
     * Set from the "force" extra; hides the skip button and makes both key handlers swallow the
     * back key.
     */
    private boolean forced;
    /**
     * Records that onKeyDown swallowed a back press, so onKeyUp also swallows the matching
     * release.
     */
    private boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        processPending = intent.getBooleanExtra("process_pending", false);
        forced = intent.getBooleanExtra("force", false);

        setRequestedOrientation(WiGame.requestedOrientation);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LocalizedStrings.getLayoutId("wy_activity_account_retrieval"));

        registerListener();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the event bus stops delivering results to a destroyed activity; pairs
        // with registerListener in onCreate.
        EventBus.getInstance().removeListener(this);

        super.onDestroy();
    }

    private void registerListener() {
        EventBus.getInstance().addListener(this);
    }

    private void initViews() {
        mainPanel = (ViewGroup) findViewById(LocalizedStrings.getViewId("wy_ll_main_panel"));
        progressPanel = findViewById(LocalizedStrings.getViewId("wy_ll_progress_panel"));
        usernameField = (EditText) findViewById(LocalizedStrings.getViewId("wy_et_username"));
        oldPasswordField = (EditText) findViewById(LocalizedStrings.getViewId("wy_et_old_password"));
        newPasswordField = (EditText) findViewById(LocalizedStrings.getViewId("wy_et_new_password"));
        confirmPasswordField = (EditText) findViewById(LocalizedStrings.getViewId("wy_et_confirm_password"));

        final com.wiyun.game.model.account.Account user = WiGame.getMyUser();

        // The old-password field and its label show only when the account already has a password;
        // otherwise the new-password label switches to the plain password label.
        oldPasswordField.setVisibility(user.hasPassword() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(LocalizedStrings.getViewId("wy_tv_old_password"))).
                setVisibility(user.hasPassword() ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(LocalizedStrings.getViewId("wy_tv_new_password"))).
                setText(user.hasPassword() ?
                        LocalizedStrings.getStringId("wy_label_new_password_colon") : LocalizedStrings.getStringId("wy_label_password_colon"));

        // Prefills the identifier with the email if one is set, otherwise with the bind info; if
        // both are empty the field stays blank.
        if (!TextUtils.isEmpty(user.getEmail())) {
            usernameField.setText(user.getEmail());
        } else if (!TextUtils.isEmpty(user.getBindInfo())) {
            usernameField.setText(user.getBindInfo());
        }

        Button btn = (Button) findViewById(LocalizedStrings.getViewId("wy_b_submit"));
        btn.setOnClickListener(this);

        btn = (Button) findViewById(LocalizedStrings.getViewId("wy_b_skip"));
        btn.setOnClickListener(this);
        btn.setVisibility(forced ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When forced, only the initial down event (repeat count 0) is consumed, and the flag lets
        // onKeyUp consume the matching release so the default back handling never sees the pair.
        if (forced && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0) {
            backPressed= true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (forced && keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed= false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == LocalizedStrings.getViewId("wy_b_submit")) {
            final String username = usernameField.getText().toString().trim();
            final boolean isEmail = username.indexOf('@') != -1;
            final String oldPassword = oldPasswordField.getText().toString();
            final String newPassword = newPasswordField.getText().toString();
            final String confirmPassword = confirmPasswordField.getText().toString();

            // Checks run in order and stop at the first failure with a toast; the old password is
            // required only when the user already has one.
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_please_input_bound_info"),
                        Toast.LENGTH_SHORT).show();
            } else if (isEmail && !Codec.isValidEmail(username)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_email_is_invalid"),
                        Toast.LENGTH_SHORT).show();
            } else if (WiGame.getMyUser().hasPassword() && TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_old_password_cannot_be_empty"),
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(newPassword)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_new_password_cannot_be_empty"),
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_confirm_password_cannot_be_empty"),
                        Toast.LENGTH_SHORT).show();
            } else if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_two_passwords_not_match"),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Shows the progress panel and disables the form until onGameEvent restores or
                // closes it.
                progressPanel.setVisibility(View.VISIBLE);
                Codec.disableViews(mainPanel);

                // Both passwords pass through Codec.encode and then DigestUtil.digest before
                // sending; the old password is digested even when its field is hidden.
                WiYunHttp.enableAccountRetrieval(isEmail ? username : null,
                        isEmail ? null : username,
                        DigestUtil.digest(Codec.encode(oldPassword)),
                        DigestUtil.digest(Codec.encode(newPassword)));
            }
        } else if (id == LocalizedStrings.getViewId("wy_b_skip")) {
            // Skipping still runs the pending action when requested, so the caller's queued work
            // goes ahead without retrieval being set up.
            if (processPending) {
                WiGame.runPendingAction();
            }
            finish();
        }
    }

    @Override
    public void onGameEvent(final BlobResult result) {
        switch (result.code) {
            case 25 /* ENABLE_ACCOUNT_RETRIEVAL */:
                // Failure restores the form on the UI thread and shows the server's message, but
                // the code below still finishes the activity.
                if (!result.success) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            Codec.enableViews(mainPanel);

                            Toast.makeText(AccountRetrieval.this, (String) result.message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    final com.wiyun.game.model.account.Account user = WiGame.getMyUser();
                    // Rereads the identifier from the field instead of keeping the values sent,
                    // and applies the same '@' test to decide whether to update the user's email
                    // or bind info.
                    final String s = usernameField.getText().toString().trim();
                    final boolean isEmail = s.indexOf('@') != -1;
                    if (isEmail) {
                        user.setEmail(s);
                    } else {
                        user.setBindInfo(s);
                    }

                    // 不管之前有没有设置过密码，现在设置了以后，都一定有密码了
                    user.setHasPassword(true);

                    // 刷新用户信息
                    WiYunHttp.getUserInfo(WiGame.getMyId());
                }

                // Reached on both success and failure, so every code-25 reply closes the screen.
                if (processPending) {
                    WiGame.runPendingAction();
                }
                finish();
                break;
        }
    }
}
