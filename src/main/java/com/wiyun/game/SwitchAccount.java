/*
 * Lists accounts bound to this device and lets the user log in as one of them or go on to another
 * account screen. Accounts come from the "bound_users" intent extra. When that gives none,
 * onPostCreate requests them, and the type 4 reply in onEvent either fills the list or, with a
 * String reply, leaves the screen. Tapping a row calls loginDevice. A successful type 7 reply sets
 * loggedIn, and a later type 15 event reaching handleEvent then swaps to the logged-in panel. The
 * "embedded" extra switches navigation between WiGame.session and plain activity calls.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List previously played accounts, switch to another account, or login a new one.
 */
public class SwitchAccount extends ListActivity implements View.OnClickListener, EventListener, EventListener2 {
    /**
     * Backing list read directly by the adapter. It is filled from the intent in setup or appended
     * on the UI thread from a type 4 reply.
     */
    private List<User> accounts;
    /**
     * Avatar bitmaps keyed by type prefix plus id. They are recycled and cleared in onDestroy.
     */
    private Map<String, Bitmap> imageCache;
    private FrameLayout rootLayout;
    private View accountPanel;
    private View loggedInPanel;
    private TextView headerText;
    /**
     * Read from the "embedded" extra, defaulting to false. It decides whether navigation goes
     * through WiGame.session.
     */
    private boolean embedded;
    /**
     * Compared with type 4 timestamps. It keeps its default of 0 when the intent already supplied
     * accounts.
     */
    private long pendingRequestId;
    /**
     * Set only after a successful login event. handleEvent checks it before switching to the logged-in
     * panel.
     */
    private boolean loggedIn;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setRequestedOrientation(WiGame.serverMode);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_switch_account);
        setup();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The server is only asked when the intent supplied no accounts.
        if (accounts.isEmpty()) {
            Utils.showLoading(rootLayout);
            pendingRequestId = ApiClient.requestBoundUsers();
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter, receiver, listener and handler are all removed before recycleImages. Each
        // removal pairs with a registration in setup or bindViews, and decreaseActive pairs with
        // increaseActive.
        setListAdapter(null);
        Utils.hideLoading(rootLayout);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler(this);
        recycleImages();
        WiGame.decreaseActive();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search for this screen.
        return false;
    }

    private void setup() {
        WiGame.increaseActive();
        accounts = new ArrayList<User>();
        imageCache = new HashMap<String, Bitmap>();
        Intent intent = getIntent();
        embedded = intent.getBooleanExtra("embedded", false);
        // A null or empty list leaves accounts empty, which makes onPostCreate fetch them.
        ArrayList<User> users = intent.getParcelableArrayListExtra("bound_users");
        if (users != null && !users.isEmpty()) {
            accounts.addAll(users);
        }
        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler(this);
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(android.R.id.content);
        accountPanel = findViewById(R.id.wy_panel);
        loggedInPanel = findViewById(R.id.wy_panel2);
        headerText = (TextView) findViewById(R.id.wy_text);

        // The logged-in panel stays hidden until a type 15 event arrives after a successful login.
        loggedInPanel.setVisibility(View.GONE);

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        // The adapter reads accounts directly, so refreshList only has to call
        // notifyDataSetChanged.
        setListAdapter(new AccountAdapter());
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        // getListAdapter is null once onDestroy has cleared it. This check makes refreshList do
        // nothing then.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Every position is row type 1, so onListItemClick and getView always treat rows as accounts.
     */
    private int getViewType(int position) {
        return 1;
    }

    private Object getAccountAt(int position) {
        return accounts.get(position);
    }

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // The key is type plus id; for example, "p_" and "42" give "p_42", the prefix
                // bindAccountView uses. Downloads whose key is not already in the cache are
                // ignored.
                final String normalId = type + id;
                if (imageCache.containsKey(normalId)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The image is reloaded into the cache with the true flag, and the
                            // list is redrawn so rows show the new bitmap.
                            Utils.loadImage(SwitchAccount.this, imageCache, true, type, id, null);
                            refreshList();
                        }
                    });
                }
            }
        }
    };

    /**
     * Recycles each live bitmap once, skipping null entries and already-recycled ones, then drops
     * all references.
     */
    private void recycleImages() {
        for (Bitmap b : imageCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        imageCache.clear();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // wy_button opens UseAnotherAccount. When embedded, it goes through
            // WiGame.session.startActivity2 and passes the embedded flag on.
            case R.id.wy_button:
                if (embedded) {
                    Intent intent = new Intent();
                    intent.putExtra("embedded", true);
                    WiGame.session.startActivity2(UseAnotherAccount.class, intent);
                } else {
                    startActivity(new Intent(this, UseAnotherAccount.class));
                }
                break;
            case R.id.wy_button2:
                // wy_button2 leaves the screen. When embedded, the session goes back; otherwise
                // dispatchPending runs before finish.
                if (embedded) {
                    WiGame.session.goBack();
                } else {
                    WiGame.dispatchPending();
                    finish();
                }
                break;
        }
    }

    public void handleEvent(final Response response) {
        switch (response.type) {
            case 15:
                // A type 15 event before a successful type 7 login is ignored.
                if (loggedIn) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loggedInPanel.setVisibility(View.VISIBLE);
                            accountPanel.setVisibility(View.GONE);
                            headerText.setText(String.format(getString(R.string.wy_label_logged_in_as_x), WiGame.getCurrentUser().getName()));
                            Utils.hideLoading(rootLayout);
                        }
                    });
                }
                break;
        }
    }

    public void onEvent(final Response response) {
        switch (response.type) {
            case 4:
                if (response.timestamp == pendingRequestId) {
                    // A failed lookup shows the server's message and closes the screen.
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SwitchAccount.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                SwitchAccount.this.finish();
                            }
                        });
                    } else {
                        // A String reply means there is no bound account. A standalone screen
                        // opens LoginOrSwitch with new_user set to true, while an embedded one
                        // only finishes.
                        if (response.data instanceof String) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!embedded) {
                                        Intent intent = new Intent(SwitchAccount.this, LoginOrSwitch.class);
                                        intent.putExtra("new_user", true);
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                            });
                        } else {
                            // The fetched list is captured and appended on the UI thread, where
                            // the adapter reads accounts.
                            final List<User> fetched = (List<User>) response.data;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    accounts.addAll(fetched);
                                    Utils.hideLoading(rootLayout);
                                    refreshList();
                                }
                            });
                        }
                    }
                }
                break;
            case 7:
                // A failed login hides the loading overlay and shows the message, leaving the list
                // ready for another tap.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(rootLayout);
                            Toast.makeText(SwitchAccount.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // On embedded success, CLEAR_STACK is broadcast to registered receivers only
                    // and the WiGame home is refreshed.
                    if (embedded) {
                        Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
                        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        sendBroadcast(intent);
                        WiGame.refreshHome();
                    }
                    loggedIn = true;
                }
                // response.active is cleared for both outcomes of type 7.
                response.active = false;
                break;
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getViewType(position)) {
            case 1:
                // Loading stays up until a type 7 failure or a post-login type 15 event hides it.
                Utils.showLoading(rootLayout);
                User user = (User) getAccountAt(position);
                ApiClient.loginDevice(user.getId());
                break;
        }
    }

    private final class AccountAdapter extends BaseAdapter {

        public int getCount() {
            return accounts.size();
        }

        /**
         * Rows are read through getAccountAt, not getItem.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getViewType(position)) {
                case 1:
                    return bindAccountView(convertView, parent, (User) getAccountAt(position));
            }
            // Reached only for a row type other than 1, which getViewType never returns.
            throw new IllegalArgumentException("unknown tag");
        }

        private View bindAccountView(View convertView, ViewGroup parent, User user) {
            // A recycled row is reused only if its holder has type 1. Otherwise the account layout
            // is inflated and its child views are cached in a new holder.
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != 1) {
                LayoutInflater inflater = LayoutInflater.from(SwitchAccount.this);
                convertView = inflater.inflate(R.layout.wy_list_item_account, null);
                ViewHolder holder = new ViewHolder();
                holder.type = 1;
                holder.nameText = (TextView) convertView.findViewById(R.id.wy_text);
                holder.lastPlayedText = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.scoreText = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.nameText.setText(user.getName());
            // The last-played line is hidden when there is no last app name, and shown again
            // otherwise, so recycled rows never keep stale text.
            if (TextUtils.isEmpty(user.getLastAppName())) {
                holder.lastPlayedText.setVisibility(View.GONE);
            } else {
                holder.lastPlayedText.setVisibility(View.VISIBLE);
                holder.lastPlayedText.setText(String.format(getString(R.string.wy_label_last_played_x), user.getLastAppName()));
            }
            holder.scoreText.setText(String.valueOf(user.getPoint()));
            // The avatar comes from the cache under prefix "p_" with the false flag. The image
            // receiver reloads it once a matching download arrives.
            holder.avatarView.setImageBitmap(Utils.loadImage(SwitchAccount.this, imageCache, false, "p_", user.getId(), user.getAvatarUrl()));
            return convertView;
        }
    }

    /**
     * The type tag lets bindAccountView tell whether a recycled row already has the account
     * layout.
     */
    private static final class ViewHolder {
        int type;
        TextView nameText;
        TextView lastPlayedText;
        TextView scoreText;
        ImageView avatarView;
    }
}
