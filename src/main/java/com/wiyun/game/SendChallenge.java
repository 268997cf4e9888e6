/*
 * Runs an Android list screen where the player picks other users and sends them a challenge,
 * optionally with a bet in points. onCreate reads the intent extras, registers the image receiver
 * and the event listener, and binds the views. onPostCreate then asks for the challenge
 * definition, and its reply starts the friends request. Replies arrive in onEvent, which appends
 * to the friends, neighbors or competitors list on the UI thread and refreshes RowAdapter.
 * RowAdapter turns the current tab and its list into rows through getRowType and getRowItem.
 * selectedUsers is keyed by user id and is shared by all tabs, and requestId drops list replies to
 * requests that a newer one has replaced.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen is its own click, focus and event listener; it is added to EventDispatcher in
 * initState and removed in onDestroy.
 */
public class SendChallenge extends ListActivity implements View.OnClickListener, View.OnFocusChangeListener,
		EventListener2 {
	/**
	 * Request code for the BidPicker activity; onActivityResult reads the chosen bet only under
	 * this code.
	 */
	private static final int REQ_BID_PICKER = 1;

	/**
	 * Item ids of the two context menu entries, added in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	private static final int MAX_CONTEXT_MENU_ID_FOR_SELECTING_ALL_USERS = 1;
	private static final int MAX_CONTEXT_MENU_ID_FOR_DESELECTING_ALL_USERS = 2;

	/**
	 * Row kinds that getRowType returns; ViewHolder.rowType stores one of them so that a recycled
	 * view is reused only for a row of the same kind.
	 */
	private static final int ROW_TYPE_FRIEND = 1;
	private static final int ROW_TYPE_HELP = 2;
	private static final int ROW_TYPE_NEIGHBOR = 3;
	private static final int ROW_TYPE_SCORE = 4;
	private static final int ROW_TYPE_LOAD_HINT = 5;

	/**
	 * Caches the child views of one inflated row in the view's tag; a field that the row's layout
	 * does not use stays null, and a help row fills only nameView.
	 */
	private static final class ViewHolder {
		int rowType;
		TextView nameView;
		TextView detailView;
		TextView bestScoreView;
		TextView distanceView;
		CheckBox checkBox;
		ImageView avatarView;
	}

	/**
	 * Reads currentTab and the three lists of the enclosing activity directly, so every change to
	 * them must be followed by refreshList; getItem returns null and rows are resolved through
	 * getRowItem.
	 */
	private final class RowAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// An empty friends or competitors list still yields one help row; neighbors always get
			// one extra row, so 0 neighbors give 1 row (the help row) and 3 neighbors give 4 rows,
			// the last being the load hint.
			switch (currentTab) {
			case TAB_FRIENDS:
				return friends.isEmpty() ? 1 : friends.size();
			case TAB_NEIGHBORS:
				return neighbors.size() + 1;
			case TAB_COMPETITORS:
				return competitors.isEmpty() ? 1 : competitors.size();
			}
			// Reached only if currentTab holds none of the tab constants, and then the list shows
			// no rows.
			return 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getRowType and getRowItem use the same tab and position rules, so the cast on each
			// branch matches the object getRowItem returns for that row type.
			switch (getRowType(position)) {
			case ROW_TYPE_HELP:
				return buildHelpRow(convertView, parent, (String) getRowItem(position));
			case ROW_TYPE_SCORE:
				return buildScoreRow(convertView, parent, (User) getRowItem(position));
			case ROW_TYPE_NEIGHBOR:
				return buildNeighborRow(convertView, parent, (User) getRowItem(position));
			case ROW_TYPE_FRIEND:
				return buildFriendRow(convertView, parent, (User) getRowItem(position));
			case ROW_TYPE_LOAD_HINT:
				return buildLoadHintRow(convertView, parent);
			}

			throw new IllegalArgumentException("Unknown cell tag!");
		}

		private View buildScoreRow(View view, ViewGroup parent, User account) {
			// A recycled view is re-inflated when its holder belongs to another row type, because
			// its layout lacks the views this row fills.
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_SCORE) {
				LayoutInflater f = LayoutInflater.from(SendChallenge.this);
				view = f.inflate(ResourceUtil.getLayoutId("wy_list_item_checkbox_score"), null);

				ViewHolder holder = new ViewHolder();
				holder.rowType = ROW_TYPE_SCORE;
				holder.nameView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text"));
				holder.detailView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text2"));
				holder.bestScoreView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text3"));
				holder.avatarView = (ImageView) view.findViewById(ResourceUtil.getViewId("wy_image"));
				holder.checkBox = (CheckBox) view.findViewById(ResourceUtil.getViewId("wy_checkbox"));

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.nameView.setText(account.getName());
			holder.bestScoreView.setText(String.format(ResourceUtil.getString("wy_label_best_score_is_x"), String
					.valueOf(account.getScore())));
			// The detail line is shown only for users whose state is 1 and is collapsed otherwise.
			holder.detailView.setVisibility(account.getState() == 1 ? View.VISIBLE : View.GONE);
			// The check mark is derived from selectedUsers each time the row is bound; a tap
			// changes the selection through onListItemClick, not through the CheckBox itself.
			holder.checkBox.setChecked(selectedUsers.containsKey(account.getId()));

			// The avatar is looked up in avatarBitmaps under this key; when a download finishes
			// later, imageReceiver reloads that key and refreshes the list.
			String key = Utils.appendEncodedParam("p_", account.getId());
			holder.avatarView.setImageBitmap(Utils.loadBitmap(avatarBitmaps, false, key, account.getAvatarUrl()));

			return view;
		}

		private View buildLoadHintRow(View view, ViewGroup parent) {
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_LOAD_HINT) {
				LayoutInflater f = LayoutInflater.from(SendChallenge.this);
				view = f.inflate(ResourceUtil.getLayoutId("wy_list_item_load_hint"), null);

				ViewHolder holder = new ViewHolder();
				holder.rowType = ROW_TYPE_LOAD_HINT;
				holder.nameView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text"));
				holder.detailView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text2"));
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			// For example, with totalNeighbors 60 and 25 loaded, moreCount is 35, capped to the
			// page size of 25, and the detail line shows 25 of 60.
			int total = totalNeighbors;
			int cur = neighbors.size();
			if (cur < total) {
				int moreCount = total - cur;
				moreCount = Math.min(moreCount, 25);
				holder.nameView.setText(String.format(ResourceUtil.getString("wy_send_challenge_label_load_next_x_more"),
						moreCount));
			} else {
				// Once every neighbor is loaded the label switches; a tap on this row then does
				// nothing, since loadMoreNeighbors checks the same condition.
				holder.nameView.setText(ResourceUtil.getStringId("wy_send_challenge_label_no_more_to_load"));
			}
			holder.detailView.setText(String.format(
					getString(ResourceUtil.getStringId("wy_send_challenge_label_showing_x_of_y")), cur, total));

			return view;
		}

		private View buildNeighborRow(View view, ViewGroup parent, User account) {
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_NEIGHBOR) {
				LayoutInflater f = LayoutInflater.from(SendChallenge.this);
				view = f.inflate(ResourceUtil.getLayoutId("wy_list_item_checkbox_neighbor"), null);

				ViewHolder holder = new ViewHolder();
				holder.rowType = ROW_TYPE_NEIGHBOR;
				holder.nameView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text"));
				holder.detailView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text2"));
				holder.bestScoreView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text3"));
				holder.distanceView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text4"));
				holder.checkBox = (CheckBox) view.findViewById(ResourceUtil.getViewId("wy_checkbox"));
				holder.avatarView = (ImageView) view.findViewById(ResourceUtil.getViewId("wy_image"));

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.nameView.setText(account.getName());
			holder.detailView.setVisibility(account.getState() == 1 ? View.VISIBLE : View.GONE);
			// The last-played line collapses when the user has no last app name, null or empty.
			if (TextUtils.isEmpty(account.getLastAppName())) {
				holder.bestScoreView.setVisibility(View.GONE);
			} else {
				holder.bestScoreView.setVisibility(View.VISIBLE);
				holder.bestScoreView.setText(String.format(ResourceUtil.getString("wy_send_challenge_label_last_played_x"), account
						.getLastAppName()));
			}
			// Distance needs the player's own position; the same state-1 check picks between the
			// two kilometre labels.
			if (WiGame.hasLocation()) {
				boolean isNow = account.getState() == 1;
				double distance = Utils.distanceKm(WiGame.getLatitude(), WiGame.getLongitude(), account.getLatitude(), account
						.getLongitude());
				holder.distanceView.setVisibility(View.VISIBLE);
				holder.distanceView.setText(String.format(
						getString(isNow ? ResourceUtil.getStringId("wy_send_challenge_label_now_from_me_x_kilometers")
								: ResourceUtil.getStringId("wy_send_challenge_label_recently_from_me_x_kilometers")), distance));
			} else {
				holder.distanceView.setVisibility(View.GONE);
			}
			holder.checkBox.setChecked(selectedUsers.containsKey(account.getId()));

			String key = Utils.appendEncodedParam("p_", account.getId());
			holder.avatarView.setImageBitmap(Utils.loadBitmap(avatarBitmaps, false, key, account.getAvatarUrl()));

			return view;
		}

		/**
		 * Help rows carry only a message string, such as the no friends or cannot locate text from
		 * getRowItem.
		 */
		private View buildHelpRow(View view, ViewGroup parent, String msg) {
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_HELP) {
				LayoutInflater f = LayoutInflater.from(SendChallenge.this);
				view = f.inflate(ResourceUtil.getLayoutId("wy_list_item_help"), null);

				ViewHolder holder = new ViewHolder();
				holder.rowType = ROW_TYPE_HELP;
				holder.nameView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text"));
				view.setTag(holder);
			}

			((ViewHolder) view.getTag()).nameView.setText(msg);

			return view;
		}

		/**
		 * Built like the neighbor row but without a distance line.
		 */
		private View buildFriendRow(View view, ViewGroup parent, User account) {
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_FRIEND) {
				LayoutInflater f = LayoutInflater.from(SendChallenge.this);
				view = f.inflate(ResourceUtil.getLayoutId("wy_list_item_checkbox_friend"), null);

				ViewHolder holder = new ViewHolder();
				holder.rowType = ROW_TYPE_FRIEND;
				holder.nameView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text"));
				holder.detailView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text2"));
				holder.bestScoreView = (TextView) view.findViewById(ResourceUtil.getViewId("wy_text3"));
				holder.checkBox = (CheckBox) view.findViewById(ResourceUtil.getViewId("wy_checkbox"));
				holder.avatarView = (ImageView) view.findViewById(ResourceUtil.getViewId("wy_image"));

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.nameView.setText(account.getName());
			holder.detailView.setVisibility(account.getState() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(account.getLastAppName())) {
				holder.bestScoreView.setVisibility(View.GONE);
			} else {
				holder.bestScoreView.setVisibility(View.VISIBLE);
				holder.bestScoreView.setText(String.format(ResourceUtil.getString("wy_send_challenge_label_last_played_x"), account
						.getLastAppName()));
			}
			holder.checkBox.setChecked(selectedUsers.containsKey(account.getId()));

			String key = Utils.appendEncodedParam("p_", account.getId());
			holder.avatarView.setImageBitmap(Utils.loadBitmap(avatarBitmaps, false, key, account.getAvatarUrl()));
			return view;
		}
	}

	/**
	 * Tab ids held in currentTab; they pick which list the adapter shows and which one selectAll
	 * and deselectAll act on.
	 */
	private static final int TAB_FRIENDS = 1;
	private static final int TAB_NEIGHBORS = 2;
	private static final int TAB_COMPETITORS = 3;

	private TextView challengeNameView;
	private TextView scoreView;
	private EditText messageEdit;

	private Button friendsTab;
	private Button neighborsTab;
	private Button competitorsTab;

	/**
	 * Each list is only appended to in this class, always on the UI thread, where the adapter
	 * reads it.
	 */
	private List<User> competitors;
	private List<User> friends;
	private List<User> neighbors;
	/**
	 * Selections from every tab share this map, so a user stays selected after switching tabs, and
	 * a user listed on two tabs takes a single entry.
	 */
	private Map<String, User> selectedUsers;
	/**
	 * Avatar cache filled through Utils.loadBitmap; recycleBitmaps recycles and clears it in
	 * onDestroy.
	 */
	private Map<String, Bitmap> avatarBitmaps;

	/**
	 * Starts at 0 and changes only through the BidPicker result; onClick checks it against the
	 * definition's minimum and the player's points.
	 */
	private int bet;
	/**
	 * Total neighbor count reported by the server; compared with neighbors.size() it decides
	 * whether more pages can load.
	 */
	private int totalNeighbors;

	private int score;
	private int currentTab;
	private String leaderboardId;
	private String defId;

	private boolean neighborsLoaded;
	private boolean competitorsLoaded;

	/**
	 * Extra bytes from the intent that are passed unchanged to sendChallenge; they may be null
	 * when the extra is missing.
	 */
	private byte[] blob;

	private ChallengeDefinition challenge;

	/**
	 * Set from each list or user info request; replies of types 24, 23, 22 and 15 are handled only
	 * when their timestamp equals it, so a reply to a replaced request is dropped.
	 */
	private long requestId;

	private View progressPanel;
	private ViewGroup mainPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and the no-title feature must be set before setContentView, since Android
		// rejects requestWindowFeature after content is added.
		setRequestedOrientation(WiGame.serverMode);
		if (WiGame.sandboxMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ResourceUtil.getLayoutId("wy_activity_send_challenge"));

		// initState must run before bindViews, which reads leaderboardId to hide or show the
		// competitors tab.
		initState();
		bindViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The progress panel stays up and the controls stay disabled until the definition and
		// friends replies re-enable them.
		progressPanel.setVisibility(View.VISIBLE);
		Utils.disableViews(mainPanel);
		// The definition reply (type 49) loads the challenge and then starts the friends request.
		ApiClient.getChallengeDefinition(defId);
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached and the receiver and listener are removed before recycleBitmaps,
		// so later rows and replies stop reaching the avatar cache.
		setListAdapter(null);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeListener(this);
		recycleBitmaps();
		WiGame.clearPendingIntent();
		super.onDestroy();
	}

	private void initState() {
		Intent i = getIntent();
		// score defaults to 0 when the extra is absent; defId and leaderboardId may be null.
		defId = i.getStringExtra("def_id");
		score = i.getIntExtra("score", 0);
		blob = i.getByteArrayExtra("blob");
		leaderboardId = i.getStringExtra("leaderboard_id");
		competitors = new ArrayList<User>();
		friends = new ArrayList<User>();
		neighbors = new ArrayList<User>();
		selectedUsers = new HashMap<String, User>();
		avatarBitmaps = new HashMap<String, Bitmap>();
		// The friends tab is the default, matching friendsTab being selected in bindViews.
		currentTab = TAB_FRIENDS;

		// The receiver is unregistered in onDestroy; it lives as long as the activity.
		IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, f);

		EventDispatcher.getInstance().addListener(this);
	}

	private void bindViews() {
		progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));
		mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));
		challengeNameView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_challenge_name"));
		scoreView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_score_and_bet"));
		messageEdit = (EditText) findViewById(ResourceUtil.getViewId("wy_et_challenge_message"));
		messageEdit.setOnFocusChangeListener(this);

		Button b = (Button) findViewById(ResourceUtil.getViewId("wy_b_send"));
		b.setOnClickListener(this);
		b = (Button) findViewById(ResourceUtil.getViewId("wy_b_close"));
		b.setOnClickListener(this);
		b = (Button) findViewById(ResourceUtil.getViewId("wy_b_bet"));
		b.setOnClickListener(this);
		friendsTab = (Button) findViewById(ResourceUtil.getViewId("wy_tab"));
		friendsTab.setOnClickListener(this);
		friendsTab.setSelected(true);
		neighborsTab = (Button) findViewById(ResourceUtil.getViewId("wy_tab2"));
		neighborsTab.setOnClickListener(this);
		competitorsTab = (Button) findViewById(ResourceUtil.getViewId("wy_tab3"));
		competitorsTab.setOnClickListener(this);
		// Without a leaderboard id there is no competitor request to make, so the tab is hidden.
		competitorsTab.setVisibility(TextUtils.isEmpty(leaderboardId) ? View.GONE : View.VISIBLE);

		// A long press anywhere on the list opens the select-all and deselect-all menu.
		getListView().setOnCreateContextMenuListener(this);

		setListAdapter(new RowAdapter());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_BID_PICKER:
			// Cancelling the picker leaves the bet unchanged; on success the header is redrawn
			// with the new bet.
			if (resultCode == RESULT_OK) {
				bet = data.getIntExtra("value", 0);
				scoreView.setText(String.format(ResourceUtil.getString("wy_label_score_is_x_bet_is_y"),
						String.valueOf(score), bet));
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void recycleBitmaps() {
		// Null and already recycled entries are skipped, so calling this twice does no harm.
		for (Bitmap b : avatarBitmaps.values()) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		avatarBitmaps.clear();
	}

	/**
	 * getListAdapter is null after onDestroy sets it to null, and then nothing is notified.
	 */
	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * For example, on the neighbors tab with 3 neighbors, positions 0 to 2 are neighbor rows and
	 * position 3 is the load hint; an empty list gives a single help row at position 0.
	 */
	private int getRowType(int position) {
		if (currentTab == TAB_FRIENDS) {
			if (friends.isEmpty()) {
				return ROW_TYPE_HELP;
			} else {
				return ROW_TYPE_FRIEND;
			}
		} else if (currentTab == TAB_NEIGHBORS) {
			if (neighbors.isEmpty()) {
				return ROW_TYPE_HELP;
			} else if (position < neighbors.size()) {
				return ROW_TYPE_NEIGHBOR;
			} else {
				return ROW_TYPE_LOAD_HINT;
			}
		} else {
			if (competitors.isEmpty()) {
				return ROW_TYPE_HELP;
			} else {
				return ROW_TYPE_SCORE;
			}
		}
	}

	/**
	 * Returns a String for help rows, a User for user rows and null for the load hint row.
	 */
	private Object getRowItem(int position) {
		if (currentTab == TAB_FRIENDS) {
			if (friends.isEmpty()) {
				return ResourceUtil.getString("wy_send_challenge_label_you_have_no_friends");
			} else {
				return friends.get(position);
			}
		} else if (currentTab == TAB_NEIGHBORS) {
			if (neighbors.isEmpty()) {
				return getString(WiGame.hasLocation() ? ResourceUtil.getStringId("wy_send_challenge_label_no_neighbors") : ResourceUtil
						.getStringId("wy_send_challenge_label_cannot_locate_myself"));
			} else if (position < neighbors.size()) {
				return neighbors.get(position);
			} else {
				return null;
			}
		} else {
			if (competitors.isEmpty()) {
				return ResourceUtil.getString("wy_label_no_competitor_found");
			} else {
				return competitors.get(position);
			}
		}
	}

	/**
	 * Listens for finished image downloads and redraws the list for avatars this screen has
	 * already asked for.
	 */
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
				// The id is built from the image type and image id extras and must equal a key
				// already held in avatarBitmaps, or the broadcast is ignored.
				final String id = intent.getStringExtra("image_type") + intent.getStringExtra("image_id");
				if (avatarBitmaps.containsKey(id)) {
					// The reload and the refresh run on the UI thread, where the adapter reads
					// avatarBitmaps.
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.loadBitmap(avatarBitmaps, true, id, null);
							refreshList();
						}
					});
				}
			}
		}
	};

	/**
	 * Requests the next page of up to 25 starting at the current count; with 25 loaded, start is
	 * 25. Nothing happens when all are loaded or the location is unknown, and then no progress
	 * panel is shown.
	 */
	private void loadMoreNeighbors() {
		int total = totalNeighbors;
		if (total > neighbors.size()) {
			if (WiGame.hasLocation()) {
				int start = neighbors.size();
				progressPanel.setVisibility(View.VISIBLE);
				Utils.disableViews(mainPanel);
				requestId = ApiClient.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(), start, 25);
			}
		}
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// Selecting all text on focus lets the player type over the preset message in one
			// step.
			messageEdit.selectAll();
		}
	}

	public void onClick(View view) {
		int id = view.getId();
		// Checks run in order: at least one user, a bet at or above the challenge minimum, then a
		// total cost within the player's points; the cost check is skipped when the bet is 0.
		if (id == ResourceUtil.getViewId("wy_b_send")) {
			if (selectedUsers.isEmpty()) {
				Toast.makeText(this, ResourceUtil.getStringId("wy_toast_select_one_friend_at_least"), Toast.LENGTH_SHORT)
						.show();
			} else if (bet < challenge.getMinPoint()) {
				Toast.makeText(this, ResourceUtil.getStringId("wy_toast_challenge_require_bid"), Toast.LENGTH_SHORT).show();
			} else if (bet > 0 && bet * selectedUsers.size() > WiGame.getCurrentUser().getPoint()) {
				Toast.makeText(
						this,
						String.format(ResourceUtil.getString("wy_toast_point_is_not_enough"), bet
								* selectedUsers.size()), Toast.LENGTH_SHORT).show();
			} else {
				// Joins the selected ids into a comma list such as "a,b,c"; the trailing comma is
				// removed. Map order, not list order, sets the sequence.
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, User> e : selectedUsers.entrySet()) {
					sb.append(e.getKey()).append(',');
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}

				progressPanel.setVisibility(View.VISIBLE);
				Utils.disableViews(mainPanel);

				// The reply comes back as event type 50, which closes the screen or re-enables it.
				ApiClient.sendChallenge(challenge.getId(), messageEdit.getText().toString().trim(), sb.toString(),
						score, bet, blob);
			}
		} else if (id == ResourceUtil.getViewId("wy_b_bet")) {
			// BidPicker gets the challenge's point range and the current bet as its start value.
			Intent i = new Intent(this, BidPicker.class);
			i.putExtra("min", challenge.getMinPoint());
			i.putExtra("max", challenge.getMaxPoint());
			i.putExtra("init", bet);
			startActivityForResult(i, REQ_BID_PICKER);
		} else if (id == ResourceUtil.getViewId("wy_b_close")) {
			finish();
		} else if (id == ResourceUtil.getViewId("wy_tab") || id == ResourceUtil.getViewId("wy_tab2")
				|| id == ResourceUtil.getViewId("wy_tab3")) {
			// A tap on the tab already selected does nothing; otherwise exactly one tab ends up
			// selected.
			if (!view.isSelected()) {
				friendsTab.setSelected(false);
				neighborsTab.setSelected(false);
				competitorsTab.setSelected(false);

				view.setSelected(true);

				if (id == ResourceUtil.getViewId("wy_tab")) {
					currentTab = TAB_FRIENDS;
					refreshList();
				} else if (id == ResourceUtil.getViewId("wy_tab2")) {
					// A neighbors request is made only until one succeeds, since neighborsLoaded
					// is set in the type 22 reply. Without a location no request is made and the
					// help row shows the cannot-locate message.
					if (!neighborsLoaded) {
						if (WiGame.hasLocation()) {
							progressPanel.setVisibility(View.VISIBLE);
							Utils.disableViews(mainPanel);
							requestId = ApiClient.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(), 0,
									25);
						}
					}
					currentTab = TAB_NEIGHBORS;
					refreshList();
				} else {
					// Competitors are requested once with the player's score; competitorsLoaded is
					// set only when the reply succeeds.
					if (!competitorsLoaded) {
						progressPanel.setVisibility(View.VISIBLE);
						Utils.disableViews(mainPanel);
						requestId = ApiClient.getBestCompetitor(leaderboardId, score);
					}
					currentTab = TAB_COMPETITORS;
					refreshList();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MAX_CONTEXT_MENU_ID_FOR_SELECTING_ALL_USERS, 0, ResourceUtil.getStringId("wy_context_item_select_all"));
		menu.add(0, MAX_CONTEXT_MENU_ID_FOR_DESELECTING_ALL_USERS, 0, ResourceUtil
				.getStringId("wy_context_item_deselect_all"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MAX_CONTEXT_MENU_ID_FOR_SELECTING_ALL_USERS:
			selectAll();
			break;
		case MAX_CONTEXT_MENU_ID_FOR_DESELECTING_ALL_USERS:
			deselectAll();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Removes only users of the current tab, leaving selections made on other tabs.
	 */
	private void deselectAll() {
		List<User> l = null;
		switch (currentTab) {
		case TAB_FRIENDS:
			l = friends;
			break;
		case TAB_NEIGHBORS:
			l = neighbors;
			break;
		case TAB_COMPETITORS:
			l = competitors;
			break;
		}

		for (User account : l) {
			selectedUsers.remove(account.getId());
		}
		refreshList();
	}

	/**
	 * Adds every user of the current tab; users already selected are overwritten under the same
	 * id.
	 */
	private void selectAll() {
		List<User> l = null;
		switch (currentTab) {
		case TAB_FRIENDS:
			l = friends;
			break;
		case TAB_NEIGHBORS:
			l = neighbors;
			break;
		case TAB_COMPETITORS:
			l = competitors;
			break;
		}

		for (User account : l) {
			selectedUsers.put(account.getId(), account);
		}
		refreshList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// User rows toggle their selection, the load hint row loads the next page of neighbors,
		// and help rows ignore taps.
		int rowType = getRowType(position);
		switch (rowType) {
		case ROW_TYPE_FRIEND:
		case ROW_TYPE_NEIGHBOR:
		case ROW_TYPE_SCORE:
			User u = (User) getRowItem(position);
			if (selectedUsers.containsKey(u.getId())) {
				selectedUsers.remove(u.getId());
			} else {
				selectedUsers.put(u.getId(), u);
			}
			refreshList();
			break;

		case ROW_TYPE_LOAD_HINT:
			loadMoreNeighbors();
			break;

		case ROW_TYPE_HELP:
		default:
			break;
		}
	}

	@Override
	public void onEvent(final Response result) {
		// Every UI change in this method is posted with runOnUiThread, and the list fields are
		// changed only inside those posts.
		switch (result.type) {
		// challenge definition loaded
		case 49:
			// On failure result.data holds the message to show, and the screen closes because
			// nothing can be sent without a definition.
			if (result.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SendChallenge.this, (String) result.data, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				// challenge must be set before the send and bet buttons are used, since onClick
				// reads its point limits.
				challenge = (ChallengeDefinition) result.data;
				// Friends are fetched once, in a single request.
				requestId = ApiClient.getFriends(WiGame.getCurrentUserId());
				runOnUiThread(new Runnable() {
					public void run() {
						challengeNameView.setText(challenge.getName());
						scoreView.setText(String.format(ResourceUtil.getString("wy_label_score_is_x_bet_is_y"),
								String.valueOf(score), bet));
					}
				});
			}
			break;

		// challenge sent
		case 50:
			// A failed send re-enables the screen and keeps the selection, so the player can try
			// again.
			if (result.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						Utils.enableViews(mainPanel);
						Toast.makeText(SendChallenge.this, (String) result.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// A successful send is handed to the WiGame handler, and this screen closes.
				Message msg = WiGame.getHandler().obtainMessage(10141);
				WiGame.getHandler().sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
			break;

		// friends loaded
		case 24:
			// Only the reply to the latest request is used; an older friends reply is ignored.
			if (result.timestamp == requestId) {
				if (result.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SendChallenge.this, (String) result.data, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				} else {
					List<User> l = (List<User>) result.data;

					runOnUiThread(new Runnable() {
						public void run() {
							// The lists are changed on the UI thread, which the adapter reads them on.
							friends.addAll(l);
							refreshList();
							if (WiGame.hasUserInfo()) {
								progressPanel.setVisibility(View.INVISIBLE);
								Utils.enableViews(mainPanel);
							} else {
								// Without a loaded profile the progress panel stays up until the
								// user info reply (type 15) arrives with this new requestId.
								requestId = ApiClient.getUserInfo(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}
			break;

		// user info loaded
		case 15:
			if (requestId == result.timestamp) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						Utils.enableViews(mainPanel);
					}
				});
				// Clears active only for the user info this screen asked for.
				result.active = false;
			}
			break;

		// competitors loaded
		case 23:
			if (result.timestamp == requestId) {
				if (result.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SendChallenge.this, (String) result.data, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				} else {
					// The flag is set when the reply arrives, before the list is filled on the UI
					// thread, so switching tabs again does not request competitors a second time.
					competitorsLoaded = true;
					List<User> l = (List<User>) result.data;
					runOnUiThread(new Runnable() {
						public void run() {
							competitors.addAll(l);
							refreshList();
							if (WiGame.hasUserInfo()) {
								progressPanel.setVisibility(View.INVISIBLE);
								Utils.enableViews(mainPanel);
							} else {
								requestId = ApiClient.getUserInfo(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}
			break;

		// neighbors loaded
		case 22:
			if (result.timestamp == requestId) {
				if (result.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SendChallenge.this, (String) result.data, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				} else {
					// Every page reply sets this flag; only the first request depends on it, and
					// later pages come through loadMoreNeighbors.
					neighborsLoaded = true;
					List<User> l = (List<User>) result.data;
					runOnUiThread(new Runnable() {
						public void run() {
							// The total is refreshed with each page, so the load hint's counts
							// follow the latest server value.
							totalNeighbors = result.totalCount;
							neighbors.addAll(l);
							refreshList();
							if (WiGame.hasUserInfo()) {
								progressPanel.setVisibility(View.INVISIBLE);
								Utils.enableViews(mainPanel);
							} else {
								requestId = ApiClient.getUserInfo(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}
}
