package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.model.UserMessage;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.PinyinUtil;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 朋友列表页（包括“我的朋友”、“好友邀请列表”）
 *
 */
public class FriendList extends ListActivity implements View.OnClickListener,
        EventListener,
        EventListener2 {
    /**
     * Id of the latest request that shows the loading overlay. Responses whose timestamp differs
     * come from another request, so they neither hide the overlay nor show toasts.
     */
    private long requestId;
    /**
     * 1 is the friends tab and 2 the received invitations tab; getItemType, getCount and the
     * context menu all branch on it.
     */
    private int tabId;
    private String userId;
    /**
     * Start position in the sorted friend list for each entry of SECTION_LETTERS, so it always has
     * 27 slots.
     */
    private int[] sectionIndex;
    /**
     * Cache keys are the image type followed by the image id, so the broadcast's pair is joined
     * the same way. Images this screen never put in its cache are ignored.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String imageId = intent.getStringExtra("image_id");
                final String imageType = intent.getStringExtra("image_type");
                String id = imageType + imageId;
                if (bitmapCache.containsKey(id)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs on the UI thread because it touches the adapter.
                            Utils.loadImage(FriendList.this, bitmapCache, true, imageType, imageId, null);
                            refreshAdapter();
                        }
                    });
                }
            }
        }
    };

    private List<User> friends;
    private List<UserMessage> invitations;
    /**
     * Server-side total of received invitations; compared with invitations.size() to decide
     * whether another page exists.
     */
    private int invitationTotal;
    /**
     * List position of the invitation chosen by a click or long press, read by acceptInvitation
     * and declineInvitation.
     */
    private int contextPosition;
    private boolean contextFromClick;
    private Map<String, Bitmap> bitmapCache;
    private RelativeTimeFormatter nameFormatter;
    private Button tabButton;
    private Button tabButton2;
    private FrameLayout contentFrame;
    private boolean isSelf;
    /**
     * Index 0 holds names whose pinyin is empty, and 1 to 26 hold the letters A to Z.
     */
    static final String[] SECTION_LETTERS = {
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_friend_list);

        initData();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Requests start here rather than in onCreate so contentFrame is already set for the
        // loading overlay. Invitations are fetched in pages of 25 from offset 0.
        Utils.showLoading(contentFrame);

        if (tabId == 1) {
            requestId = ApiClient.getFriends(userId);
        } else {
            requestId = ApiClient.getPendingFriends(userId, 0, 25);
        }
    }

    @Override
    protected void onDestroy() {
        // Detach the adapter first so no row is rebuilt with a recycled bitmap. Stop the receiver
        // and listeners before the cache is emptied so no callback reads it afterwards.
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener((EventListener2) this);
        EventDispatcher.getInstance().removeHandler((EventListener) this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void initData() {
        friends = new ArrayList<User>();
        invitations = new ArrayList<UserMessage>();
        bitmapCache = new HashMap<String, Bitmap>();
        sectionIndex = new int[27];
        nameFormatter = new RelativeTimeFormatter(true);

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        // The tab bar and button bar are shown only for the current user's own list.
        isSelf = WiGame.getCurrentUserId().equals(userId);
        // Defaults to the friends tab.
        tabId = intent.getIntExtra("init_tab_id", 1);

        if (isSelf) {
            setTitle(R.string.wy_title_my_friends);
        } else {
            setTitle(String.format(getString(R.string.wy_title_x_friends), intent.getStringExtra("username")));
        }
        
        // Registered here and unregistered in onDestroy; the same pairing holds for both
        // dispatcher callbacks.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener((EventListener2) this);
        EventDispatcher.getInstance().addHandler((EventListener) this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        tabButton = (Button) findViewById(R.id.wy_tab);
        tabButton.setOnClickListener(this);
        tabButton.setSelected(tabId == 1);
        tabButton2 = (Button) findViewById(R.id.wy_tab2);
        tabButton2.setOnClickListener(this);
        tabButton2.setSelected(tabId == 2);

        Button searchButton = (Button) findViewById(R.id.wy_button);
        searchButton.setOnClickListener(this);

        findViewById(R.id.wy_tab_bar).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        findViewById(R.id.wy_button_bar).setVisibility(isSelf ? View.VISIBLE : View.GONE);

        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(new FriendListAdapter());
    }

    private void refreshAdapter() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null)
            ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    private void recycleBitmaps() {
        for (Bitmap bmp : bitmapCache.values()) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * Row kinds are 1 friend, 2 load-more hint, 3 text label for an empty list and 4 invitation.
     * On the invitations tab the row after the last invitation is the hint. With 3 invitations,
     * positions 0 to 2 are type 4 and position 3 is type 2.
     */
    private int getItemType(int position) {
        if (tabId == 1) {
            if (friends.isEmpty()) {
                return 3;
            } else {
                return 1;
            }
        }
        // 邀请列表 tab
        if (invitations.isEmpty()) {
            return 3;
        } else {
            if (position < invitations.size()) {
                return 4;
            } else {
                return 2;
            }
        }
    }

    private Object getItemAt(int position) {
        if (tabId == 1) {
            if (friends.isEmpty()) {
                if (isSelf) {
                    return getString(R.string.wy_label_you_have_no_friends);
                } else {
                    return getString(R.string.wy_label_user_has_no_friends);
                }
            } else {
                return friends.get(position);
            }
        }
        // 邀请列表 tab
        Object item;
        if (invitations.isEmpty()) {
            item = getString(R.string.wy_label_no_friend_invitations);
        } else {
            if (position < invitations.size()) {
                item = invitations.get(position);
            } else {
                // The trailing load-hint row has no item.
                item = null;
            }
        }
        return item;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only invitations get a menu. The "all" actions appear only when more than one invitation
        // is loaded.
        if (tabId == 2) {
            if (!contextFromClick && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            }
            contextFromClick = false;
            boolean single = getItemType(contextPosition) == 4;
            if (!WiGame.hasDensityDpi) {
                HomeV3.contextActivity = this;
            }
            if (single) {
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.wy_context_item_accept);
            }
            if (invitations.size() > 1) {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.wy_context_item_accept_all);
            }
            if (single) {
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.wy_context_item_decline);
            }
            if (invitations.size() > 1) {
                menu.add(Menu.NONE, 4, Menu.NONE, R.string.wy_context_item_decline_all);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            //接受
            case 1:
                acceptInvitation();
                break;
                
            // 接受所有
            case 2:
                acceptAllInvitations();
                break;
                
            // 拒绝
            case 3:
                declineInvitation();
                break;
                
            // 拒绝所有
            case 4:
                declineAllInvitations();
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    private void acceptAllInvitations() {
        Utils.showLoading(contentFrame);
        // The server handles every invitation; the list is emptied when the response arrives.
        requestId = ApiClient.acceptAllFriendInvitations();
    }

    private void declineAllInvitations() {
        Utils.showLoading(contentFrame);
        requestId = ApiClient.declineAllFriendInvitations();
    }

    private void acceptInvitation() {
        // Precondition: contextPosition is an invitation row (type 4), as set by onListItemClick.
        UserMessage msg = (UserMessage) getItemAt(contextPosition);
        Utils.showLoading(contentFrame);
        requestId = ApiClient.acceptFriendInvitation(msg.getId());
    }

    private void declineInvitation() {
        UserMessage msg = (UserMessage) getItemAt(contextPosition);
        Utils.showLoading(contentFrame);
        requestId = ApiClient.declineFriendInvitation(msg.getId());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
            case 1:
                User friend = (User) getItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("user_id", friend.getId());
                intent.putExtra("username", friend.getName());
                intent.putExtra("avatar_url", friend.getAvatarUrl());
                WiGame.session.startActivity2(UserDashboard.class, intent);
                break;
            case 2:
                loadMoreInvitations();
                break;
            case 3:
                break;
            case 4:
                // Kept because the menu opened here passes no row information to
                // onContextItemSelected.
                contextPosition = position;
                contextFromClick = true;
                openContextMenu(l);
                break;
        }
    }

    private void loadMoreInvitations() {
        // The next page starts at the count already loaded. With a total of 60 and 25 loaded, it
        // asks for 25 more from offset 25.
        if (invitations.size() < invitationTotal) { // still have more
            Utils.showLoading(contentFrame);
            requestId = ApiClient.getPendingFriends(userId, invitations.size(), 25);
        }
    }

    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.wy_tab || viewId == R.id.wy_tab2) {
            // Clicking the tab that is already selected does nothing.
            if (!v.isSelected()) {
                tabButton.setSelected(false);
                tabButton2.setSelected(false);
                v.setSelected(true);

                if (viewId == R.id.wy_tab) {
                    Utils.showLoading(contentFrame);
                    tabId = 1;
                    // Clear and refresh before requesting so rows of the old tab are not drawn
                    // under the new tabId. Fast scroll is on only for friends because only they
                    // have sections.
                    friends.clear();
                    getListView().setFastScrollEnabled(true);
                    refreshAdapter();
                    requestId = ApiClient.getFriends(userId);
                } else {
                    Utils.showLoading(contentFrame);
                    tabId = 2;
                    // Reset so the load-more hint does not offer pages from an earlier load.
                    invitationTotal = 0;
                    invitations.clear();
                    getListView().setFastScrollEnabled(false);
                    refreshAdapter();
                    requestId = ApiClient.getPendingFriends(userId, 0, 25);
                }
            }
        } else if (viewId == R.id.wy_button) {
            WiGame.session.startActivity2(SearchUser.class, null);
        }
    }

    private UserMessage findInvitation(String inviteId) {
        for (UserMessage invite : invitations) {
            if (invite.getId().equals(inviteId)) {
                return invite;
            }
        }
        return null;
    }

    private Comparator<User> friendComparator = new Comparator<User>() {
        @Override
        public int compare(User obj1, User obj2) {
            // Sorts by the pinyin set in buildSectionIndex, so pinyin must be assigned before any
            // sort.
            return obj1.getPinyin().compareToIgnoreCase(obj2.getPinyin());
        }
    };

    /**
     * Appends loaded friends (friends tab only), sorts them by pinyin and fills sectionIndex. It
     * runs on the UI thread, where the ListView reads the list.
     */
    private void buildSectionIndex(final List<User> users) {
        if (tabId == 1) {
            friends.addAll(users);
        }

        for (User user : users) {
            // These are the same objects just added to friends, so their pinyin is set there as
            // well.
            user.setPinyin(PinyinUtil.toPinyin(user.getName()));
        }
        Collections.sort(friends, friendComparator);

        // A section with no friends points at the first friend of the next filled section. For
        // example, pinyin "", "bo", "chen" gives # = 0, A = 1, B = 1, C = 2, and D to Z = 3.
        int start = 0;
        int index = 0;
        sectionIndex[start] = index;
        // positions refer to the sorted friend list shown in the adapter
        for (User user : friends) {
            int sec;
            if (TextUtils.isEmpty(user.getPinyin())) {
                sec = 0;
            } else {
                sec = Character.toLowerCase(user.getPinyin().charAt(0)) - 'a' + 1; // skip the "#" section
            }
            // Letters past 'z' fall into Z. A section lower than the current one leaves the
            // pointer where it is.
            sec = Math.min(26, sec);
            if (sec > start) {
                for (int i = start + 1; i <= sec; i++) {
                    sectionIndex[i] = index;
                }
                start = sec;
            }
            index++;
        }
        // Sections after the last used one point one past the end of the list.
        for (int i = start + 1; i < sectionIndex.length; i++) {
            sectionIndex[i] = index;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                getListView().setFastScrollEnabled(true);
                refreshAdapter();
                Utils.hideLoading(contentFrame);
            }
        });
    }

    public void handleEvent(final Response response) {
        switch (response.type) {
            // 删除朋友
            case 27: {
                if (!response.failed) {
                    String userId = response.getParam("user_id");
                    // Reload when this is the current user's own list or the list of the user
                    // named in the response.
                    if (TextUtils.equals(this.userId, WiGame.getCurrentUserId())
                            || TextUtils.equals(userId, this.userId)) { // if it's current user, then refresh friend list
                        if (tabId == 1) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Utils.showLoading(contentFrame);
                                    friends.clear();
                                    getListView().setFastScrollEnabled(true);
                                    refreshAdapter();
                                    requestId = ApiClient.getFriends(FriendList.this.userId);
                                }
                            });
                        }
                    }
                }
                break;
            }

            case 28: {
                if (!response.failed) {
                    // The invitation is removed whichever screen sent the accept, which keeps
                    // invitationTotal in step with the list.
                    final String acceptedId = response.getParam("invitation_id");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UserMessage inv = findInvitation(acceptedId);
                            if (inv != null) {
                                invitationTotal--;
                                invitations.remove(inv);
                                refreshAdapter();
                            }
                        }
                    });
                    // Only the request this screen issued refreshes the current user's info, shows
                    // the toast and hides the overlay.
                    if (response.timestamp == requestId) {
                        ApiClient.getUserInfo(WiGame.getCurrentUserId());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        FriendList.this,
                                        R.string.wy_toast_friend_invitation_is_accepted,
                                        Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                } else {
                    if (response.timestamp == requestId) { // real request is completed
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }
            
            case 29: {
                if (!response.failed) {
                    // Accept-all empties both the list and the total, so the hint shows nothing
                    // more to load.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            invitations.clear();
                            refreshAdapter();
                        }
                    });
                    invitationTotal = 0;
                    if (response.timestamp == requestId) {
                        ApiClient.getUserInfo(WiGame.getCurrentUserId());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        FriendList.this,
                                        R.string.wy_toast_friend_invitation_is_accepted,
                                        Toast.LENGTH_SHORT).show();
                                refreshAdapter();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshAdapter();
                            }
                        });
                    }
                } else {
                    if (response.timestamp == requestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.hideLoading(contentFrame);
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }
            
            case 30: {
                if (!response.failed) {
                    // Same bookkeeping as a single accept: drop the invitation and lower the total
                    // by one.
                    final String declinedId = response.getParam("invitation_id");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UserMessage inv = findInvitation(declinedId);
                            if (inv != null) {
                                invitationTotal--;
                                invitations.remove(inv);
                                refreshAdapter();
                            }
                        }
                    });
                    if (response.timestamp == requestId) {
                        ApiClient.getUserInfo(WiGame.getCurrentUserId());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        FriendList.this,
                                        R.string.wy_toast_friend_invitation_is_declined,
                                        Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                } else {
                    if (response.timestamp == requestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
                break;
            }
            
            case 31: {
                if (!response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            invitations.clear();
                            refreshAdapter();
                        }
                    });
                    invitationTotal = 0;
                    if (response.timestamp == requestId) {
                        ApiClient.getUserInfo(WiGame.getCurrentUserId());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FriendList.this,
                                        R.string.wy_toast_friend_invitation_is_declined,
                                        Toast.LENGTH_SHORT).show();
                                refreshAdapter();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshAdapter();
                            }
                        });
                    }
                } else {
                    if (response.timestamp == requestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    public void onEvent(final Response response) {
        switch (response.type) {
            case 24:
                // Only the friends request this screen is waiting for is used. A failed load
                // closes the screen after the toast.
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                buildSectionIndex((List<User>) response.data);
                            }
                        });
                    }
                }
                break;

            case 25:
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FriendList.this,
                                        (String) response.data,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        // The server total drives the load-more hint. Each page is appended to
                        // earlier pages rather than replacing them.
                        invitationTotal = response.totalCount;
                        @SuppressWarnings("unchecked")
                        List<UserMessage> invites = (List<UserMessage>) response.data;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                invitations.addAll(invites);
                                getListView().setFastScrollEnabled(false);
                                refreshAdapter();
                                Utils.hideLoading(contentFrame);
                            }
                        });
                    }
                }
                break;
        }
    }

    private final class FriendListAdapter extends BaseAdapter implements
            SectionIndexer {
        public int getCount() {
            if (tabId == 1) {
                // An empty friends list still shows one label row. The invitations tab always adds
                // one extra row, which is the hint or the empty label.
                return friends.isEmpty() ? 1 : friends.size();
            } else {
                return invitations.size() + 1;
            }
        }

        public Object getItem(int position) {
            // Rows are resolved through getItemAt, not this method.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemType(position);
            switch (type) {
                // 朋友
                case 1:
                    return bindFriendView(convertView, parent, (User) getItemAt(position));
                    
                case 2:
                    return bindLoadHintView(convertView, parent);
                    
                case 3:
                    return bindLabelView(convertView, parent, (String) getItemAt(position));
                    
                case 4:
                    return bindInvitationView(convertView, parent, (UserMessage) getItemAt(position));
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        /**
         * Each bind method reuses convertView only when its holder type matches, since the four
         * row layouts differ.
         */
        private View bindLabelView(View convertView, ViewGroup parent, String content) {
            View view;
            if (convertView != null) {
                ViewHolder tag = (ViewHolder) convertView.getTag();
                if (tag.type == 3) {
                    view = convertView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                    view = inflater.inflate(R.layout.wy_list_item_help, null);
                    tag = new ViewHolder();
                    tag.type = 3;
                    tag.label = (TextView) view.findViewById(R.id.wy_text);
                    view.setTag(tag);
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                view = inflater.inflate(R.layout.wy_list_item_help, null);
                ViewHolder tag = new ViewHolder();
                tag.type = 3;
                tag.label = (TextView) view.findViewById(R.id.wy_text);
                view.setTag(tag);
            }

            ViewHolder tag = (ViewHolder) view.getTag();
            tag.label.setText(content);
            return view;
        }

        private View bindLoadHintView(View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                ViewHolder tag = (ViewHolder) convertView.getTag();
                if (tag.type == 2) {
                    view = convertView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                    view = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                    tag = new ViewHolder();
                    tag.type = 2;
                    tag.label = (TextView) view.findViewById(R.id.wy_text);
                    tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                    view.setTag(tag);
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                view = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                ViewHolder tag = new ViewHolder();
                tag.type = 2;
                tag.label = (TextView) view.findViewById(R.id.wy_text);
                tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                view.setTag(tag);
            }

            ViewHolder tag = (ViewHolder) view.getTag();
            if (invitations.size() < invitationTotal) {
                // Offers at most one page; with a total of 60 and 50 loaded, it shows 10.
                int next = Math.min(invitationTotal - invitations.size(), 25);
                tag.label.setText(String.format(
                        getString(R.string.wy_label_load_next_x_more), next));
            } else {
                tag.label.setText(R.string.wy_label_no_more_to_load);
            }
            tag.subLabel.setText(String.format(
                    getString(R.string.wy_label_showing_x_of_y), invitations.size(), invitationTotal));
            return view;
        }

        private View bindInvitationView(View convertView, ViewGroup parent, UserMessage invite) {
            View view;
            if (convertView != null) {
                ViewHolder tag = (ViewHolder) convertView.getTag();
                if (tag.type == 4) {
                    view = convertView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                    view = inflater.inflate(R.layout.wy_list_item_friend_invitation, null);
                    tag = new ViewHolder();
                    tag.type = 4;
                    tag.label = (TextView) view.findViewById(R.id.wy_text);
                    tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                    tag.detail = (TextView) view.findViewById(R.id.wy_text3);
                    tag.avatar = (ImageView) view.findViewById(R.id.wy_image);
                    view.setTag(tag);
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                view = inflater.inflate(R.layout.wy_list_item_friend_invitation, null);
                ViewHolder tag = new ViewHolder();
                tag.type = 4;
                tag.label = (TextView) view.findViewById(R.id.wy_text);
                tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                tag.detail = (TextView) view.findViewById(R.id.wy_text3);
                tag.avatar = (ImageView) view.findViewById(R.id.wy_image);
                view.setTag(tag);
            }
            
            ViewHolder tag = (ViewHolder) view.getTag();
            tag.label.setText(String.format(
                    getString(R.string.wy_label_x_want_to_add_you), invite.getUsername()));
            String ago = nameFormatter.format(FriendList.this, invite.getSentTime());
            tag.subLabel.setVisibility(TextUtils.isEmpty(ago) ? View.GONE : View.VISIBLE);
            tag.subLabel.setText(ago);
            tag.detail.setVisibility(TextUtils.isEmpty(invite.getMessage()) ? View.GONE : View.VISIBLE);
            tag.detail.setText(invite.getMessage());
            // The image is cached under "p_" plus the sender's id, which is the key the image
            // receiver checks.
            tag.avatar.setImageBitmap(Utils.loadImage(
                    FriendList.this,
                    bitmapCache,
                    false,
                    "p_",
                    invite.getUserId(),
                    invite.getAvatar()));
            return view;
        }

        private View bindFriendView(View convertView, ViewGroup parent, User friend) {
            View view;
            if (convertView != null) {
                ViewHolder tag = (ViewHolder) convertView.getTag();
                if (tag.type == 1) {
                    view = convertView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                    view = inflater.inflate(R.layout.wy_list_item_friend, null);
                    tag = new ViewHolder();
                    tag.type = 1;
                    tag.label = (TextView) view.findViewById(R.id.wy_text);
                    tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                    tag.detail = (TextView) view.findViewById(R.id.wy_text3);
                    tag.extraText = (TextView) view.findViewById(R.id.wy_text4);
                    tag.avatar = (ImageView) view.findViewById(R.id.wy_image);
                    tag.avatar2 = (ImageView) view.findViewById(R.id.wy_image2);
                    view.setTag(tag);
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                view = inflater.inflate(R.layout.wy_list_item_friend, null);
                ViewHolder tag = new ViewHolder();
                tag.type = 1;
                tag.label = (TextView) view.findViewById(R.id.wy_text);
                tag.subLabel = (TextView) view.findViewById(R.id.wy_text2);
                tag.detail = (TextView) view.findViewById(R.id.wy_text3);
                tag.extraText = (TextView) view.findViewById(R.id.wy_text4);
                tag.avatar = (ImageView) view.findViewById(R.id.wy_image);
                tag.avatar2 = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(tag);
            }

            ViewHolder tag = (ViewHolder) view.getTag();
            tag.label.setText(friend.getName());
            tag.subLabel.setVisibility(friend.getState() == 1 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(friend.getLastAppName())) {
                tag.detail.setVisibility(View.GONE);
            } else {
                tag.detail.setVisibility(View.VISIBLE);
                tag.detail.setText(String.format(
                        getString(R.string.wy_label_last_played_x),
                        friend.getLastAppName()));
            }
            tag.extraText.setText(String.valueOf(friend.getPoint()));
            tag.avatar.setImageResource(Utils.getDeviceIcon(friend.getPlatform()));
            tag.avatar2.setImageBitmap(Utils.loadImage(
                    FriendList.this,
                    bitmapCache,
                    false,
                    "p_",
                    friend.getId(),
                    friend.getAvatarUrl()));
            return view;
        }

        public int getPositionForSection(int section) {
            // section runs from 0 to 26, matching SECTION_LETTERS.
            return sectionIndex[section];
        }

        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return SECTION_LETTERS;
        }
    }

    /**
     * type records which layout the view was inflated from, so a recycled view is reused only for
     * the same kind of row.
     */
    private static final class ViewHolder {
        int type;
        TextView label;
        TextView subLabel;
        TextView detail;
        TextView extraText;
        ImageView avatar;
        ImageView avatar2;
    }
}
