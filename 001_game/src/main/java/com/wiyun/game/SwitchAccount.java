/*
 * Lets the player pick one of the accounts bound to this device, or go on to bind another account
 * or create a new one. The list comes from the "bound_users" intent extra or, when that is empty,
 * from Api.getBoundUsers. The type 3 reply to that request either fills the list, sends the player
 * to Login, or shows an error and ends the screen. Tapping a row calls Api.login; a successful
 * type 6 login event sets ready, and only then does a type 19 response finish the flow, either in
 * AccountRetrieval or by running WiGame's pending action. The list hooks override
 * SingleListActivity, and every row uses item tag 13.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.BlobResult;
import com.wiyun.game.model.entity.Account;

import java.util.ArrayList;
import java.util.List;

public class SwitchAccount extends SingleListActivity {
    /**
     * Rows of the list. It is non-null once initData runs, and whether it is empty decides both if
     * loading is needed and if the back key is intercepted.
     */
    private List<Account> accounts;

    private ViewGroup mainPanel;
    private View progressPanel;
    private TextView progressText;
    /**
     * Set by a successful type 6 login event; onResponse ignores type 19 until then.
     */
    private boolean ready;

    private long requestId;
    /**
     * enableForce, noGuest and promptBinding come from intent extras. They are passed on to Login
     * or UseAnotherAccount, or checked when a login completes.
     */
    private boolean enableForce;
    private boolean noGuest;
    private boolean promptBinding;
    /**
     * Set when a back press is consumed, so onKeyUp acts only on a release whose press this screen
     * saw.
     */
    private boolean exitPending;

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);

        enableForce = intent.getBooleanExtra("enable_force", false);
        noGuest = intent.getBooleanExtra("no_guest", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
    }

    @Override
    protected boolean isItemClickable() {
        return true;
    }

    @Override
    protected boolean isPaginated() {
        return false;
    }

    @Override
    protected boolean needsLoading() {
        // True only when no accounts came in the intent, so a caller that passes "bound_users"
        // skips the network request.
        return accounts.isEmpty();
    }

    @Override
    protected void startLoading() {
        Utils.disableViews(mainPanel);
        progressPanel.setVisibility(View.VISIBLE);
        progressText.setText(Resources.getStringId("wy_progress_checking_account"));

        // The stored id lets onGameEvent pick out the type 3 reply to this request from other
        // events.
        requestId = Api.getBoundUsers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Channels are requested only when WiGame.savedGameList is null or empty; a list with
        // entries skips the call.
        if (WiGame.savedGameList == null || WiGame.savedGameList.isEmpty()) {
            Api.getSnsChannels();
        }
    }

    @Override
    protected boolean hasCustomLayout() {
        return true;
    }

    @Override
    protected int getContentLayout() {
        return Resources.getLayoutId("wy_activity_switch_account");
    }

    @Override
    protected void initData() {
        super.initData();

        accounts = new ArrayList<Account>();
        // A missing or empty extra leaves the list empty, which makes needsLoading return true.
        ArrayList<? extends Account> accountList = getIntent().getParcelableArrayListExtra("bound_users");
        if (accountList != null && !accountList.isEmpty()) {
            accounts.addAll(accountList);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();

        mainPanel = (ViewGroup) findViewById(Resources.getId("wy_ll_main_panel"));
        progressPanel = findViewById(Resources.getId("wy_ll_progress_panel"));
        progressText = (TextView) findViewById(Resources.getId("wy_tv_progress_hint"));
    }

    @Override
    protected void setupButtons() {
        Button button = (Button) findViewById(Resources.getId("wy_b_use_bound_account"));
        button.setOnClickListener(this);
        button = (Button) findViewById(Resources.getId("wy_b_cancel"));
        button.setOnClickListener(this);
        button = (Button) findViewById(Resources.getId("wy_b_new_account"));
        button.setOnClickListener(this);
    }

    @Override
    protected int getItemTag(int position) {
        // Every row has tag 13, so onListItemClick and getListItemView handle only that one case.
        return 13;
    }

    @Override
    protected Object getListItem(int position) {
        return accounts.get(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only when the list is empty and force is enabled; otherwise it falls
        // through to the base class. A held key repeats with a count above 0, so it does not
        // re-arm exitPending.
        if (accounts.isEmpty() && enableForce) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                exitPending = true;
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (accounts.isEmpty() && enableForce) {
            // Reports the cancel, finishes this screen, and asks WiGame to finish its current
            // activity as well.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && exitPending) {
                exitPending = false;
                WiGame.notifySwitchAccountCancelled();
                finish();
                WiGame.finishCurrentActivity();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Each button passes the flags the next screen needs and finishes this one; cancel instead
        // reports the cancellation to WiGame.
        if (i == Resources.getId("wy_b_use_bound_account")) {
            Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("from_login", false);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
            finish();
        } else if (i == Resources.getId("wy_b_cancel")) {
            WiGame.notifySwitchAccountCancelled();
            finish();
        } else if (i == Resources.getId("wy_b_new_account")) {
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("no_guest", noGuest);
            startActivity(intent);
            finish();
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        int viewType = getItemTag(position);
        switch (viewType) {
            case 13:
                // The UI stays disabled until a failed type 6 event re-enables it; on success the
                // screen finishes when type 19 arrives.
                Utils.disableViews(mainPanel);
                progressPanel.setVisibility(View.VISIBLE);
                progressText.setText(Resources.getStringId("wy_progress_logging_in"));
                Api.login(((Account) getListItem(position)).getId());
                break;
        }
    }

    @Override
    protected int getListCount() {
        return accounts.size();
    }

    @Override
    protected View getListItemView(int viewType, int position, View convertView, ViewGroup parent) {
        switch (viewType) {
            case 13:
                return buildAccountView(convertView, parent, (Account) getListItem(position));
        }

        throw new IllegalArgumentException("unknown tag");
    }

    private View buildAccountView(View convertView, ViewGroup parent, Account account) {
        View accountFrame;
        ViewHolder holder;

        // A recycled row is reused only if its holder was built for tag 13; otherwise a fresh row
        // is inflated with a new holder.
        if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 13) {
            LayoutInflater inflater = LayoutInflater.from(this);
            accountFrame = inflater.inflate(Resources.getLayoutId("wy_list_item_account"), null);
            holder = new ViewHolder();
            holder.viewType = 13;
            holder.nameView = (TextView) accountFrame.findViewById(Resources.getId("wy_tv_name"));
            holder.hintView = (TextView) accountFrame.findViewById(Resources.getId("wy_tv_hint"));
            holder.honorView = (TextView) accountFrame.findViewById(Resources.getId("wy_tv_honor"));
            holder.portraitView = (ImageView) accountFrame.findViewById(Resources.getId("wy_iv_portrait"));
            accountFrame.setTag(holder);
        } else {
            accountFrame = convertView;
        }

        holder = (ViewHolder) accountFrame.getTag();

        holder.nameView.setText(account.getName());
        // The "last played" hint is hidden when the account's last app name is null or empty.
        if (TextUtils.isEmpty(account.getLastAppName())) {
            holder.hintView.setVisibility(View.GONE);
        } else {
            holder.hintView.setVisibility(View.VISIBLE);
            holder.hintView.setText(String.format(Resources.getString("wy_label_last_played_x"), account.getLastAppName()));
        }
        holder.honorView.setText(String.valueOf(account.getHonor()));
        holder.portraitView.setImageBitmap(
                Utils.loadPortrait(images, false, Utils.buildImageId("p_", account.getId()), account.getAvatarUrl(),
                        account.isFemale()));

        return accountFrame;
    }

    @Override
    public void onResponse(BlobResult result) {
        switch (result.type) {
            case 19:
                // Type 19 responses before a successful login are ignored. After it, an unbound
                // user goes to AccountRetrieval with process_pending when promptBinding is set;
                // otherwise WiGame runs its pending action.
                if (ready) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (promptBinding && !WiGame.getMyUser().isBound()) {
                                Intent intent1 = new Intent(SwitchAccount.this, AccountRetrieval.class);
                                intent1.putExtra("process_pending", true);
                                startActivity(intent1);
                            } else {
                                WiGame.runPendingAction();
                            }

                            finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onGameEvent(final BlobResult result) {
        switch (result.type) {
            case 3:
                if (result.requestId == requestId) {
                    // On failure, data holds the message shown in the toast, and the screen
                    // closes.
                    if (result.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SwitchAccount.this, (String) result.data, Toast.LENGTH_SHORT).show();

                                finish();
                            }
                        });
                    } else {
                        // A String payload on success leads to no list: the player goes to Login,
                        // with force set when this screen was opened with enable_force.
                        if (result.data instanceof String) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(SwitchAccount.this, Login.class);
                                    intent.putExtra("prompt_binding", promptBinding);
                                    intent.putExtra("no_guest", noGuest);
                                    if (enableForce) {
                                        intent.putExtra("force", true);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            @SuppressWarnings("unchecked")
                            final List<Account> accountList = (List<Account>) result.data;
                            // Received accounts are appended on the UI thread just before the
                            // refresh.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    accounts.addAll(accountList);
                                    Utils.enableViews(mainPanel);
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    refreshList();
                                }
                            });
                        }
                    }
                }
                break;
            // Login results are not filtered by request id. A failure restores the UI and shows
            // the message, success sets ready, and propagation stops in both cases.
            case 6:
                if (result.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.enableViews(mainPanel);
                            progressPanel.setVisibility(View.INVISIBLE);
                            Toast.makeText(SwitchAccount.this, (String) result.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    ready = true;
                }
                result.propagate = false;
                break;
        }
    }
}
