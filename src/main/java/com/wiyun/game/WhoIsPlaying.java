/*
 * Shows who is playing an app as a paged list, with a friends tab and an everyone tab. Each
 * request goes through ApiClient.getWhoIsPlaying with an offset and a page size of 25. Its reply
 * arrives in onEvent, which appends the page to players and refreshes PlayerAdapter. The adapter
 * builds its rows through getItemType and getItemAt from players, scope and selfIncluded. Avatar
 * bitmaps live in bitmapCache, which the image broadcast receiver reloads and onDestroy recycles.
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
 * Implements both listener interfaces so the EventDispatcher can deliver page replies to onEvent
 * and other responses to handleEvent; initState registers it both ways.
 */
public class WhoIsPlaying extends ListActivity implements View.OnClickListener,
		EventListener, EventListener2 {
	private FrameLayout container;
	private Button friendsTab, everyoneTab;
	private String appId;
	private List<User> players;
	/**
	 * 1 for the friends tab, 2 for everyone; initState sets 1 to match the tab that initViews
	 * selects.
	 */
	private int scope;
	/**
	 * Bitmaps keyed by image type followed by id, such as "p_" plus a user id for player rows; the
	 * receiver below checks these keys before reloading.
	 */
	private Map<String, Bitmap> bitmapCache;
	/**
	 * Count reported by the server in the last reply; together with players.size() and
	 * selfIncluded it decides whether another page exists.
	 */
	private int totalPlayers;
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String act = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(act)) {
				final String id = intent.getStringExtra("image_id");
				final String type = intent.getStringExtra("image_type");
				final String n = type + id;
				// Only images whose key is already in this screen's cache are reloaded, so other
				// downloads are ignored. The reload and refresh run on the UI thread because they
				// touch the adapter.
				if (bitmapCache.containsKey(n)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.loadImage(WhoIsPlaying.this, bitmapCache, true, type, id, null);
							refreshList();
						}
					});
				}
			}
		}
	};
	/**
	 * True once the current user has been removed from an everyone-scope page. That user still
	 * counts toward the server's offsets and total, so one is added back when computing them.
	 */
	private boolean selfIncluded;
	/**
	 * Value returned by the last who-is-playing request. Replies whose timestamp differs are
	 * dropped, so a page of the old scope or a second reply to the same page is not appended.
	 */
	private long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_who_is_playing);
		initState();
		initViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Utils.showLoading(container);
		// The first page is fetched here, after the views exist, using the scope set in initState:
		// offset 0, 25 players.
		requestId = ApiClient.getWhoIsPlaying(appId, scope == 1, 0, 25);
	}

	@Override
	protected void onDestroy() {
		// Undoes what initState and initViews set up: the adapter is detached and the receiver and
		// dispatcher registrations are removed before the cached bitmaps are recycled and the
		// cache emptied.
		setListAdapter(null);
		Utils.hideLoading(container);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeListener(this);
		EventDispatcher.getInstance().removeHandler(this);
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search over this screen.
		return false;
	}

	private void initState() {
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		players = new ArrayList<User>();
		bitmapCache = new HashMap<String, Bitmap>();
		scope = 1;
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addListener(this);
		EventDispatcher.getInstance().addHandler(this);
	}

	private void initViews() {
		this.container = (FrameLayout) findViewById(android.R.id.content);
		friendsTab = (Button) findViewById(R.id.wy_tab);
		friendsTab.setSelected(true);
		friendsTab.setOnClickListener(this);
		everyoneTab = (Button) findViewById(R.id.wy_tab2);
		everyoneTab.setOnClickListener(this);
		setListAdapter(new PlayerAdapter());
	}

	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private void recycleBitmaps() {
		for (Bitmap b : bitmapCache.values()) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		bitmapCache.clear();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A click on the tab already selected does nothing, so its list is not reloaded.
		if ((id == R.id.wy_tab || id == R.id.wy_tab2) && !v.isSelected()) {
			friendsTab.setSelected(false);
			everyoneTab.setSelected(false);
			v.setSelected(true);
			if (id == R.id.wy_tab) {
				Utils.showLoading(container);
				// Each switch clears the old list and counters and refreshes before requesting
				// offset 0. The new requestId makes a late reply for the other tab be dropped.
				totalPlayers = 0;
				players.clear();
				scope = 1;
				selfIncluded = false;
				refreshList();
				requestId = ApiClient.getWhoIsPlaying(appId, true, 0, 25);
			} else {
				Utils.showLoading(container);
				totalPlayers = 0;
				players.clear();
				scope = 2;
				selfIncluded = false;
				refreshList();
				requestId = ApiClient.getWhoIsPlaying(appId, false, 0, 25);
			}
		}
	}

	private void loadMore() {
		// Offsets count the removed current user. With totalPlayers 30, 24 players shown and
		// selfIncluded true, the next request starts at 25. Once all 30 are accounted for, nothing
		// is sent.
		if (totalPlayers > players.size() + (selfIncluded ? 1 : 0)) {
			Utils.showLoading(container);
			requestId = ApiClient.getWhoIsPlaying(appId, scope == 1, players.size() +
					(selfIncluded ? 1 : 0), 25);
		}
	}

	/**
	 * Rows 0 and 2 are headers and row 1 is the current user. Players follow from row 3. The last
	 * row is the load-more row, or the help row at 3 when players is empty, matching getCount's
	 * players.size() + 4.
	 */
	private int getItemType(int position) {
		switch (position) {
		case 0:
		case 2:
			return 1;
		case 1:
			return 2;
		default:
			if (players.isEmpty()) {
				return 4;
			}
			int i = position - 3;
			if (i < players.size()) {
				return 2;
			} else {
				return 3;
			}
		}
	}

	/**
	 * Returns the data for the row kind that getItemType chooses at the same position: a label
	 * string, a User, or null for the load-more row.
	 */
	private Object getItemAt(int position) {
		switch (position) {
		case 0:
			return getString(R.string.wy_label_myself);
		case 1:
			return WiGame.getCurrentUser();
		case 2:
			return getString(scope == 1 ? R.string.wy_label_friends : R.string.wy_label_everyone);
		default:
			// The help text depends on the tab: a prompt to share for friends, a notice for
			// everyone.
			if (players.isEmpty()) {
				return getString(scope == 1 ? R.string.wy_label_share_game_to_your_friends :
						R.string.wy_label_nobody_playing_this_game);
			}
			int i = position - 3;
			if (i < players.size()) {
				return players.get(i);
			} else {
				return null;
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Headers do nothing. Player rows, including the current user at position 1, open
		// UserDashboard. The load-more row fetches the next page, and the help row opens ShareGame
		// whichever tab is showing.
		int type = getItemType(position);
		switch (type) {
		case 2:
			User n = (User) getItemAt(position);
			Intent intent = new Intent();
			intent.putExtra("user_id", n.getId());
			intent.putExtra("username", n.getName());
			intent.putExtra("avatar_url", n.getAvatarUrl());
			WiGame.session.startActivity2(UserDashboard.class, intent);
			break;
		case 3:
			loadMore();
			break;
		case 4:
			intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("app_name", WiGame.getCurrentUser().getLastAppName());
			WiGame.session.startActivity2(ShareGame.class, intent);
			break;
		}
	}

	@Override
	public void handleEvent(final Response response) {
		switch (response.type) {
		case 27:
			// A successful type 27 response while the friends tab is showing restarts the friends
			// list from offset 0 on the UI thread. Other types, and the everyone tab, are ignored.
			if (!response.failed && scope == 1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showLoading(container);
						totalPlayers = 0;
						players.clear();
						selfIncluded = false;
						refreshList();
						requestId = ApiClient.getWhoIsPlaying(appId, true, 0, 25);
					}
				});
			}
			break;
		}
	}

	@Override
	public void onEvent(final Response response) {
		switch (response.type) {
		case 60:
			// The response may arrive off the UI thread, so it is handled on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Replies to a request replaced by a newer one are dropped.
					if (response.timestamp != requestId) {
						return;
					}
					if (response.failed) {
						Toast.makeText(WhoIsPlaying.this, (String) response.data, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// The total is replaced by each reply, not accumulated.
					totalPlayers = response.totalCount;
					@SuppressWarnings("unchecked")
					List<User> users = (List<User>) response.data;
					// In the everyone scope the current user is taken out of the first page that
					// contains them, since position 1 already shows them. The loop stops after one
					// removal, and the flag stops later pages from being searched.
					if (!selfIncluded && scope == 2) {
						String myId = WiGame.getCurrentUserId();
						for (int i = 0, c = users.size(); i < c; i++) {
							User u = users.get(i);
							if (myId.equals(u.getId())) {
								selfIncluded = true;
								users.remove(i);
								break;
							}
						}
					}
					// Pages are appended, so players holds every page received since the last
					// reset.
					players.addAll(users);
					refreshList();
					Utils.hideLoading(container);
				}
			});
			break;
		}
	}

	/**
	 * Tag stored on each row view so getView can tell whether a recycled view has the layout it
	 * needs.
	 */
	private static final class PlayerViewHolder {
		int type; // 1 - header; 2 - player; 3 - load more; 4 - help
		TextView title;
		TextView subtitle;
		TextView detail;
		TextView stat;
		ImageView avatar;
		ImageView icon;
	}

	/**
	 * Holds no data of its own; every method reads the activity's players and row rules.
	 */
	private final class PlayerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return players.size() + 4;
		}

		@Override
		public Object getItem(int position) {
			// Unused by click handling, since onListItemClick looks rows up through getItemAt.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter reports a single view type, so a recycled view may be of any kind. Each
			// builder inflates a new row when the holder's type differs.
			int type = getItemType(position);
			Object o = getItemAt(position);
			switch (type) {
			case 1:
				return newHeaderView(convertView, parent, (String) o);
			case 2:
				return newPlayerView(convertView, parent, (User) o);
			case 3:
				return newLoadMoreView(convertView, parent);
			case 4:
				return newHelpView(convertView, parent, (String) o);
			default:
				throw new IllegalArgumentException("unknown tag");
			}
		}

		private View newHelpView(View convertView, ViewGroup parent, String label) {
			if (convertView == null || ((PlayerViewHolder) convertView.getTag()).type != 4) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				convertView = inflater.inflate(R.layout.wy_list_item_clickable_help, null);
				PlayerViewHolder vh = new PlayerViewHolder();
				vh.type = 4;
				vh.title = (TextView) convertView.findViewById(R.id.wy_text);
				convertView.setTag(vh);
			}
			PlayerViewHolder vh = (PlayerViewHolder) convertView.getTag();
			vh.title.setText(label);
			return convertView;
		}

		private View newPlayerView(View convertView, ViewGroup parent, User n) {
			if (convertView == null || ((PlayerViewHolder) convertView.getTag()).type != 2) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				convertView = inflater.inflate(R.layout.wy_list_item_who_is_playing, null);
				PlayerViewHolder vh = new PlayerViewHolder();
				vh.type = 2;
				vh.title = (TextView) convertView.findViewById(R.id.wy_text);
				vh.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
				vh.detail =  (TextView) convertView.findViewById(R.id.wy_text3);
				vh.stat = (TextView) convertView.findViewById(R.id.wy_text4);
				vh.avatar = (ImageView) convertView.findViewById(R.id.wy_image);
				vh.icon = (ImageView) convertView.findViewById(R.id.wy_image2);
				convertView.setTag(vh);
			}
			PlayerViewHolder vh = (PlayerViewHolder) convertView.getTag();
			vh.title.setText(n.getName());
			// The subtitle shows only for users whose state is 1. Detail is made visible first so
			// that a recycled row hidden for an earlier user reappears.
			vh.subtitle.setVisibility(n.getState() == 1 ? View.VISIBLE : View.GONE);
			vh.detail.setVisibility(View.VISIBLE);
			// No app name hides the line. Otherwise the current user gets the playing label and
			// others get the last-played label.
			if (TextUtils.isEmpty(n.getLastAppName())) {
				vh.detail.setVisibility(View.GONE);
			} else if (WiGame.getCurrentUserId().equals(n.getId())) {
				vh.detail.setText(String.format(getString(R.string.wy_label_playing_x), n.getLastAppName()));
			} else {
				vh.detail.setText(String.format(getString(R.string.wy_label_last_played_x), n.getLastAppName()));
			}
			vh.stat.setText(String.valueOf(n.getPoint()));
			// The avatar view gets the platform's device icon, while the icon view gets the user's
			// picture from bitmapCache under type "p_".
			vh.avatar.setImageResource(Utils.getDeviceIcon(n.getPlatform()));
			vh.icon.setImageBitmap(Utils.loadImage(WhoIsPlaying.this,
					bitmapCache, false, "p_", n.getId(), n.getAvatarUrl()));
			return convertView;
		}

		private View newLoadMoreView(View convertView, ViewGroup parent) {
			if (convertView == null || ((PlayerViewHolder) convertView.getTag()).type != 3) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
				PlayerViewHolder vh = new PlayerViewHolder();
				vh.type = 3;
				vh.title = (TextView) convertView.findViewById(R.id.wy_text);
				vh.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
				convertView.setTag(vh);
			}
			PlayerViewHolder vh = (PlayerViewHolder) convertView.getTag();
			// Example: totalPlayers 30, 24 players and selfIncluded true give loaded 25, so the
			// row offers 5 more and reads 24 of 29, leaving the current user out of both counts.
			int loaded = players.size() + (selfIncluded ? 1 : 0);
			int adjustedTotal = totalPlayers - (selfIncluded ? 1 : 0);
			if (loaded < totalPlayers) {
				int count = Math.min(totalPlayers - loaded, 25);
				vh.title.setText(String.format(getString(R.string.wy_label_load_next_x_more), count));
			} else {
				vh.title.setText(R.string.wy_label_no_more_to_load);
			}
			vh.subtitle.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
					players.size(), adjustedTotal));
			return convertView;
		}

		private View newHeaderView(View convertView, ViewGroup parent, String label) {
			if (convertView == null || ((PlayerViewHolder) convertView.getTag()).type != 1) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				convertView = inflater.inflate(R.layout.wy_list_item_who_is_playing_header, null);
				PlayerViewHolder vh = new PlayerViewHolder();
				vh.type = 1;
				vh.title = (TextView) convertView.findViewById(R.id.wy_text);
				convertView.setTag(vh);
			}
			PlayerViewHolder vh = (PlayerViewHolder) convertView.getTag();
			vh.title.setText(label);
			return convertView;
		}
	}
}
