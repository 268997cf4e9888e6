/*
 * Lets the current user bind an email address and/or mobile number and set a password, for account
 * recovery. onCreate registers with EventDispatcher and fills the form from WiGame's current user;
 * the old-password row appears only when that user already has a usable password. The button
 * checks the fields in a fixed order and, once all pass, shows a loading overlay and calls
 * ApiClient.enableAccountRetrieval. The reply comes back through onEvent as type 21. A failure
 * hides the overlay and toasts the server text; a success updates the cached User, asks for fresh
 * user info, then toasts and finishes.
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
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class AccountRetrieval extends Activity implements View.OnClickListener, EventListener2 {
    private FrameLayout rootLayout;
    private EditText emailInput;
    private EditText mobileInput;
    /**
     * Shown only when the user already has a usable password, as are its wy_text label and the
     * old-password check in onClick.
     */
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_account_retrieval);

        registerListeners();

        bindViews();
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(rootLayout);
        // Pairs with addListener in registerListeners, so the dispatcher no longer calls onEvent
        // on this destroyed activity.
        EventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    private void registerListeners() {
        EventDispatcher.getInstance().addListener(this);
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        emailInput = (EditText) findViewById(R.id.wy_edit);
        mobileInput = (EditText) findViewById(R.id.wy_edit2);
        oldPasswordInput = (EditText) findViewById(R.id.wy_edit3);
        newPasswordInput = (EditText) findViewById(R.id.wy_edit4);
        confirmPasswordInput = (EditText) findViewById(R.id.wy_edit5);

        User u = WiGame.getCurrentUser();
        // For a user without a password, both this row and its label are hidden, and the wy_text2
        // label reads "password" instead of "new password".
        oldPasswordInput.setVisibility(u.hasUsablePassword() ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) findViewById(R.id.wy_text);
        textView.setVisibility(u.hasUsablePassword() ? View.VISIBLE : View.GONE);
        textView = (TextView) findViewById(R.id.wy_text2);
        textView.setText(u.hasUsablePassword() ? R.string.wy_label_new_password_colon : R.string.wy_label_password_colon);

        emailInput.setText(u.getBoundEmail());
        mobileInput.setText(u.getBoundMobile());

        Button but = (Button) findViewById(R.id.wy_button);
        but.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.wy_button) {
            String email = emailInput.getText().toString().trim();
            String mobile = mobileInput.getText().toString().trim();
            // Passwords are not trimmed, unlike email and mobile, so leading or trailing spaces
            // count toward the match check.
            String op = oldPasswordInput.getText().toString();
            String np = newPasswordInput.getText().toString();
            String cp = confirmPasswordInput.getText().toString();
            // Only the first failing check shows its toast, and nothing is sent. For example, an
            // empty email, mobile "123" and a password user with an empty old password gets the
            // old-password toast.
            if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
                Toast.makeText(this, R.string.wy_toast_please_provide_at_least_one, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(email) && !Utils.isEmail(email)) {
                Toast.makeText(this, R.string.wy_toast_email_is_invalid, Toast.LENGTH_SHORT).show();
            } else if (WiGame.getCurrentUser().hasUsablePassword() && TextUtils.isEmpty(op)) {
                Toast.makeText(this, R.string.wy_toast_old_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(np)) {
                Toast.makeText(this, R.string.wy_toast_new_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(cp)) {
                Toast.makeText(this, R.string.wy_toast_confirm_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else if (!np.equals(cp)) {
                Toast.makeText(this, R.string.wy_toast_two_passwords_not_match, Toast.LENGTH_SHORT).show();
            } else {
                Utils.showLoading(rootLayout);
                // The old password is sent even when its field is hidden, in which case it is the
                // field's text as shown. Both passwords go through toUtf8Bytes and encodeBytesHex
                // before sending.
                ApiClient.enableAccountRetrieval(email, mobile, Utils.encodeBytesHex(Utils.toUtf8Bytes(op)),
                    Utils.encodeBytesHex(Utils.toUtf8Bytes(np)));
            }
        }
    }

    /**
     * Work that touches views or the activity is posted with runOnUiThread.
     */
    public void onEvent(final Response response) {
        switch (response.type) {
        // result of the account retrieval request
        case 21:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.hideLoading(rootLayout);
                        Toast.makeText(AccountRetrieval.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The bound values are taken from the fields' current text, trimmed as in onClick.
                User u = WiGame.getCurrentUser();
                u.setBoundEmail(emailInput.getText().toString().trim());
                u.setBoundMobile(mobileInput.getText().toString().trim());
                // From now on this screen shows the old-password row, and onClick requires it.
                u.setHasUsablePassword(true);
                ApiClient.getUserInfo(WiGame.getCurrentUserId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AccountRetrieval.this, R.string.wy_toast_account_retrieval_is_set,
                            Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            break;
        }
    }
}
