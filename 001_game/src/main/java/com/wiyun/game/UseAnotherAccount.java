/*
 * Signs the player into another account, either by binding with an email or mobile number and a
 * password, or by choosing a social channel, which opens OAuth. A successful bind (type 5 event)
 * is followed by Api.login, a successful login (type 6) sets loginDone, and the next type 19
 * response finishes the flow in AccountRetrieval or with WiGame's pending action. Channel buttons
 * are built from WiGame.savedGameList and rebuilt when a type 97 event succeeds. Cancel and a
 * forced back press return to Login or SwitchAccount, depending on the "from_login" extra.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.ResponseListener;
import com.wiyun.game.model.entity.Account;
import com.wiyun.game.model.entity.ChallengeDefinition;
import com.wiyun.game.util.DigestUtil;

import java.util.Collection;

public class UseAnotherAccount extends Activity
        implements View.OnClickListener, ResponseListener, EventListener {
    private View progressPanel;
    private ViewGroup mainPanel;
    private EditText usernameField;
    private EditText passwordField;
    private LinearLayout snsPanel;
    private TextView hintView;

    private boolean fromLogin;
    /**
     * Set by a successful type 6 login event; onResponse ignores type 19 until then.
     */
    private boolean loginDone;
    /**
     * When set, back is consumed and routed through returnToPrevious instead of the default
     * behaviour.
     */
    private boolean force;
    private boolean noGuest;
    private boolean promptBinding;
    private boolean backPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.requestedOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Resources.getLayoutId("wy_activity_use_another_account"));
        readArguments();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Removes both listeners added in readArguments.
        EventBus.getInstance().removeEventListener((EventListener) this);
        EventBus.getInstance().removeResponseListener((ResponseListener) this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        loadSnsButtons();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting a search on this screen.
        return false;
    }

    private void readArguments() {
        Intent intent = getIntent();
        fromLogin = intent.getBooleanExtra("from_login", false);
        force = intent.getBooleanExtra("force", false);
        noGuest = intent.getBooleanExtra("no_guest", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);

        EventBus.getInstance().addEventListener((EventListener) this);
        EventBus.getInstance().addResponseListener((ResponseListener) this);
    }

    private void bindViews() {
        progressPanel = findViewById(Resources.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Resources.getId("wy_ll_main_panel"));
        usernameField = (EditText) findViewById(Resources.getId("wy_et_username"));
        passwordField = (EditText) findViewById(Resources.getId("wy_et_password"));
        snsPanel = (LinearLayout) findViewById(Resources.getId("wy_ll_sns_panel"));
        hintView = (TextView) findViewById(Resources.getId("wy_tv_hint"));

        Button button = (Button) findViewById(Resources.getId("wy_b_cancel"));
        button.setOnClickListener(this);
        button = (Button) findViewById(Resources.getId("wy_b_submit"));
        button.setOnClickListener(this);
    }

    private void loadSnsButtons() {
        Collection<ChallengeDefinition> challenges = WiGame.savedGameList;
        // With no saved channels, the hint stays visible and the panel stays empty.
        if (challenges != null && !challenges.isEmpty()) {
            hintView.setVisibility(View.GONE);

            int i = 0;
            for (ChallengeDefinition challengeDefinition : challenges) {
                ImageButton b = new ImageButton(this);
                b.setBackgroundResource(Resources.getDrawableId("wy_sns_button_bg"));
                // Known channel types get their own icon; any other type gets a button with only
                // the background drawable.
                String channelType = challengeDefinition.getType();
                if ("sina".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_sina"));
                } else if ("qq".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_qq"));
                } else if ("sohu".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_sohu"));
                } else if ("renren".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_renren"));
                } else if ("kaixin".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_kaixin"));
                } else if ("douban".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_douban"));
                } else if ("139".equals(channelType)) {
                    b.setImageResource(Resources.getDrawableId("wy_sns_139"));
                }
                // button ids start at 10000 so onClick can map them back to a channel
                b.setId(10000 + (i++));
                b.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each button gets weight 1, so the buttons share the panel's spare space equally.
                params.weight = 1;
                snsPanel.addView(b, params);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press is armed only on its first down event, and the release in onKeyUp acts only
        // when it is armed.
        if (force && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            backPending = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (force && (keyCode == KeyEvent.KEYCODE_BACK) && backPending) {
            backPending = false;
            returnToPrevious();
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onClick(View view) {
        int i = view.getId();
        if (i == Resources.getId("wy_b_submit")) {
            String u = usernameField.getText().toString().trim();
            // Input containing '@' is treated as an email and validated; anything else is sent as
            // a mobile number with no format check. The checks run in order (empty input, bad
            // email, empty password), and only the first failing one shows a toast.
            boolean isEmail = u.indexOf('@') != -1;
            String password = passwordField.getText().toString().trim();
            if (TextUtils.isEmpty(u)) {
                Toast.makeText(this, Resources.getStringId("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (isEmail && !Utils.isValidEmail(u)) {
                Toast.makeText(this, Resources.getStringId("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, Resources.getStringId("wy_toast_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else {
                progressPanel.setVisibility(View.VISIBLE);
                Utils.disableViews(mainPanel);
                // Exactly one of email and mobile is non-null, and the password is encoded and
                // hashed before it is sent. The UI stays disabled until a failed type 5 or 6 event
                // re-enables it.
                Api.bindByEmailMobilePassword(isEmail ? u : null, isEmail ? null : u,
                        DigestUtil.hash(Utils.encode(password)));
            }
        } else if (i == Resources.getId("wy_b_cancel")) {
            returnToPrevious();
            finish();
        } else if (i >= 10000) {
            ChallengeDefinition cd = WiGame.savedGameList.get(i - 10000);
            Intent intent = new Intent(this, OAuth.class);
            intent.putExtra("type", cd.getType());
            intent.putExtra("login", true);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("from_use_another_account", true);
            startActivity(intent);
            finish();
        }
    }

    private void returnToPrevious() {
        // CLEAR_TOP makes an existing instance of the target in the task receive the intent, and
        // the screens above it are closed.
        Intent intent = new Intent(this, fromLogin ? Login.class : SwitchAccount.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SwitchAccount gets the cached bound users only when WiGame has them; without them its
        // list starts empty and it loads them itself.
        if (!fromLogin && WiGame.boundUsers != null) {
            intent.putExtra("bound_users", WiGame.boundUsers);
            intent.putExtra("prompt_binding", promptBinding);
        }
        if (fromLogin) {
            intent.putExtra("force", force);
            intent.putExtra("no_guest", noGuest);
            intent.putExtra("prompt_binding", promptBinding);
        }
        startActivity(intent);
    }

    @Override
    public void onResponse(BlobResult result) {
        switch (result.type) {
            case 19:
                if (loginDone) {
                    // This is the same completion step as in SwitchAccount: an unbound user with
                    // promptBinding set goes to AccountRetrieval, otherwise the pending action
                    // runs, and the screen finishes either way.
                    if (promptBinding && !WiGame.getMyUser().isBound()) {
                        Intent intent1 = new Intent(this, AccountRetrieval.class);
                        intent1.putExtra("process_pending", true);
                        startActivity(intent1);
                    } else {
                        WiGame.runPendingAction();
                    }

                    finish();
                }
                break;
        }
    }

    @Override
    public void onGameEvent(final BlobResult result) {
        switch (result.type) {
            case 5:
                if (result.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            Utils.enableViews(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) result.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // A successful bind logs in as the returned account straight away; the
                    // progress panel stays up until the type 6 result arrives.
                    Account user = (Account) result.data;
                    Api.login(user.getId());
                }
                break;
            case 6:
                if (result.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            Utils.enableViews(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) result.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    loginDone = true;
                }
                // Login results stop here, so no other listener handles them.
                result.propagate = false;
                break;
            case 97:
                result.propagate = false;
                if (!result.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Old buttons are removed first so the rebuild does not duplicate
                            // them, and the ids start again at 10000 to match the new list.
                            snsPanel.removeAllViews();
                            loadSnsButtons();
                        }
                    });
                }
                break;
        }
    }
}
