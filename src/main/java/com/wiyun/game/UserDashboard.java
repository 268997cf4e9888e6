/*
 * Shows one user's profile screen: name, avatar, points, online badge, current or last game, and a
 * short list of rows for friends, games and, for other users only, location. onCreate reads the
 * user from the intent and registers for image broadcasts and network events, and onPostCreate
 * then starts a user-info request whose id is kept in pendingRequestId. Replies come back through
 * handleEvent and onEvent, which copy data into the shared user object and post view updates with
 * runOnUiThread. Only replies whose timestamp matches pendingRequestId hide the loading indicator,
 * show toasts or close the screen. The same registrations are removed in onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class UserDashboard extends ListActivity implements View.OnClickListener, EventListener, EventListener2 {
	/**
	 * Set once from the intent. When true, the button bar is hidden, the avatar opens the portrait
	 * screen, status labels read "playing" instead of "last played", and the list drops the
	 * location row.
	 */
	private boolean isSelf;
	private FrameLayout centerArea;
	private LinearLayout friendsPanel;
	private ImageView avatarView;
	private TextView usernameView;
	private TextView statusText;
	private TextView pointsView;
	private TextView onlineBadge;
	private Button friendButton;
	private EditText messageInput;
	private View buttonBar;
	private User user;
	/**
	 * Id returned by the last request this screen started. A response counts as "ours" only when
	 * its timestamp equals this value, so a reply to an older or foreign request cannot hide the
	 * loading indicator or finish the activity.
	 */
	private long pendingRequestId;
	private Bitmap avatarBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_user_dashboard);

		// initFromIntent must run first, because initViews reads isSelf and user to set up button
		// visibility, the name and the avatar.
		initFromIntent();
		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The loading indicator also switches the first two list rows to a loading label, through
		// Utils.isLoading in the adapter, until the matching user-info reply hides it.
		Utils.showLoading(centerArea);
		pendingRequestId = ApiClient.getUserInfo(user.getId());
	}

	@Override
	protected void onDestroy() {
		// These steps undo the receiver and dispatcher registrations made in initFromIntent;
		// without them, callbacks would keep reaching a destroyed activity.
		setListAdapter(null);
		Utils.hideLoading(centerArea);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeListener(this);
		EventDispatcher.getInstance().removeHandler(this);
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}

	private void initFromIntent() {
		user = new User();
		Intent intent = getIntent();
		user.setId(intent.getStringExtra("user_id"));
		user.setName(intent.getStringExtra("username"));
		user.setAvatarUrl(intent.getStringExtra("avatar_url"));
		// Requires the user_id extra; the comparison with the current user's id decides isSelf for
		// the whole lifetime of the screen.
		isSelf = (user.getId().equals(WiGame.getCurrentUserId()));

		// Avatar downloads are announced by broadcast; the receiver reloads the picture when its
		// image_id matches this user.
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		EventDispatcher.getInstance().addListener(this);
		EventDispatcher.getInstance().addHandler(this);
	}

	private void initViews() {
		centerArea = (FrameLayout) findViewById(R.id.wy_center_area);
		avatarView = (ImageView) findViewById(R.id.wy_image);
		onlineBadge = (TextView) findViewById(R.id.wy_text);
		usernameView = (TextView) findViewById(R.id.wy_text2);
		statusText = (TextView) findViewById(R.id.wy_text3);
		pointsView = (TextView) findViewById(R.id.wy_text4);
		friendsPanel = (LinearLayout) findViewById(R.id.wy_panel);
		messageInput = (EditText) findViewById(R.id.wy_edit);
		buttonBar = findViewById(R.id.wy_button_bar);
		// The message and friend buttons only make sense for another user, so the whole bar is
		// removed for one's own profile.
		buttonBar.setVisibility(isSelf ? View.GONE : View.VISIBLE);
		if (isSelf) {
			avatarView.setClickable(true);
			avatarView.setOnClickListener(this);
		}

		Button button = (Button) findViewById(R.id.wy_button);
		button.setOnClickListener(this);

		friendButton = (Button) findViewById(R.id.wy_button2);
		friendButton.setOnClickListener(this);

		button = (Button) findViewById(R.id.wy_button3);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.wy_button4);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.wy_button5);
		button.setOnClickListener(this);

		setListAdapter(new DashboardAdapter());

		usernameView.setText(user.getName());
		// The first load passes false, while later reloads, from the receiver or after an avatar
		// change, pass true with the same "p_" prefix and user id.
		avatarView.setImageBitmap(Utils.loadImage(this, null, false, "p_",
				user.getId(), user.getAvatarUrl()));
	}

	/**
	 * The adapter keeps no data of its own and reads user on each call, so notifying it is enough
	 * to redraw rows and recount them.
	 */
	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
				String iid = intent.getStringExtra("image_id");
				// Downloads for other images are ignored; the runnable posts the view change to
				// the UI thread.
				if (user.getId().equals(iid)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							avatarView.setImageBitmap(Utils.loadImage(UserDashboard.this, null, true,
									"p_", user.getId(), user.getAvatarUrl()));
						}
					});
				}
			}
		}
	};

	/**
	 * Handles user-info replies (type 15) and friend-removal replies (type 27), but only for this
	 * screen's user id.
	 */
	public void handleEvent(final Response response) {
		switch (response.type) {
			case 15: // user info
				String uid = response.getParam("user_id");
				if (TextUtils.equals(user.getId(), uid)) {
					if (response.failed) {
						// A failed fetch closes the screen only when it is this screen's own
						// pending request; other failures for the same user are dropped silently.
						if (response.timestamp == pendingRequestId) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT)
											.show();
									finish();
								}
							});
						}
						break;
					}

					// Fields are copied into the existing user object instead of replacing it, so
					// the adapter and click handlers keep reading the same instance.
					final User tmp = (User) response.data;
					user.setName(tmp.getName());
					user.setAppCount(tmp.getAppCount());
					user.setFriendCount(tmp.getFriendCount());
					user.setLastAppName(tmp.getLastAppName());
					user.setPoint(tmp.getPoint());
					user.setFriend(tmp.isFriend());
					user.setState(tmp.getState());

					// Null is treated as empty, so null and null means no reload, while null and
					// "a.png", or "a.png" and "b.png", sets reload and stores the new URL.
					String oldAvatar = user.getAvatarUrl() == null ? "" : user.getAvatarUrl();
					String newAvatar = tmp.getAvatarUrl() == null ? "" : tmp.getAvatarUrl();
					final boolean reload = !oldAvatar.equals(newAvatar);
					if (reload) {
						user.setAvatarUrl(tmp.getAvatarUrl());
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pointsView.setText(String.valueOf(user.getPoint()));
							usernameView.setText(user.getName());
							if (TextUtils.isEmpty(user.getLastAppName())) {
								statusText.setVisibility(View.GONE);
							}
							else {
								statusText.setVisibility(View.VISIBLE);
								if (isSelf) {
									statusText.setText(String.format(getString(R.string.wy_label_playing_x),
											user.getLastAppName()));
								}
								else {
									statusText.setText(String.format(getString(R.string.wy_label_last_played_x),
											user.getLastAppName()));
								}
							}

							// state 1 means the user is online
							boolean online = user.getState() == 1;
							onlineBadge.setVisibility(online ? View.VISIBLE : View.GONE);

							if (!isSelf) {
								friendButton.setBackgroundResource(user.isFriend() ? R.drawable.wy_button_style3 : R.drawable.wy_button_style1);
								friendButton.setText(user.isFriend() ? R.string.wy_button_remove_friend
										: R.string.wy_button_add_friend);
							}

							if (reload) {
								avatarView.setImageBitmap(Utils.loadImage(UserDashboard.this, null, true,
										"p_", user.getId(), user.getAvatarUrl()));
							}

							// The location decides the row count, so it changes here, where the list reads it.
							user.setLatitude(tmp.getLatitude());
							user.setLongitude(tmp.getLongitude());
							refreshList();

							// Replies to the unrecorded follow-up fetch in case 27 update the
							// views but leave the loading indicator to its own request.
							if (response.timestamp == pendingRequestId) {
								Utils.hideLoading(centerArea);
							}
						}
					});
				}
				break;
			case 27: // friend removed
				uid = response.getParam("user_id");
				if (TextUtils.equals(user.getId(), uid)) {
					if (response.failed) {
						if (response.timestamp == pendingRequestId) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utils.hideLoading(centerArea);
									Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
						break;
					}

					user.setFriend(false);
					// The returned id is not stored in pendingRequestId, so this refresh's reply
					// only updates fields and can never close the screen or show toasts.
					ApiClient.getUserInfo(user.getId()); // query again to update data later.

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							friendButton.setBackgroundResource(R.drawable.wy_button_style1);
							friendButton.setText(R.string.wy_button_add_friend);

							if (response.timestamp == pendingRequestId) {
								Utils.hideLoading(centerArea);
								Toast.makeText(UserDashboard.this, R.string.wy_toast_friend_is_removed,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				break;
		}
	}

	/**
	 * Invitation replies (type 26) are matched only by request id, so only the invitation sent
	 * from this screen's add-friend button is reported.
	 */
	public void onEvent(final Response response) {
		switch (response.type) {
			case 26: // friend invitation sent
				if (response.timestamp == pendingRequestId) {
					if (response.failed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.hideLoading(centerArea);
								Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.hideLoading(centerArea);
								Toast.makeText(UserDashboard.this, R.string.wy_toast_friend_invitation_is_sent,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.wy_button) { // message
			Intent intent = new Intent();
			intent.putExtra("user_id", user.getId());
			intent.putExtra("username", user.getName());
			intent.putExtra("avatar", user.getAvatarUrl());
			WiGame.session.startActivity2(MessageList.class, intent);
		}
		else if (id == R.id.wy_button2) {
			// The same button either removes an existing friend at once, or opens the invitation
			// panel so a message can be typed first.
			if (user.isFriend()) {
				Utils.showLoading(centerArea);
				pendingRequestId = ApiClient.removeFriend(user.getId());
			}
			else {
				friendsPanel.setVisibility(View.VISIBLE);
				friendsPanel.startLayoutAnimation();
				messageInput.requestFocus();
			}
		}
		else if (id == R.id.wy_button3) {
			// nothing to do
		}
		else if (id == R.id.wy_button4) { // add friend
			Utils.showLoading(centerArea);
			friendsPanel.setVisibility(View.GONE);
			// The typed message is trimmed before sending; the result arrives as a type 26 event
			// in onEvent.
			pendingRequestId = ApiClient.addFriend(user.getId(), messageInput.getText().toString().trim());
		}
		else if (id == R.id.wy_button5) { // cancel
			friendsPanel.setVisibility(View.GONE);
		}
		else if (id == R.id.wy_image) {
			WiGame.session.startActivity2(ChangeMyPortrait.class, null);
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final Intent intent = new Intent();
		switch (position) {
			case 0:
				intent.putExtra("user_id", user.getId());
				intent.putExtra("username", user.getName());
				WiGame.session.startActivity2(FriendList.class, intent);
				break;
			case 1:
				intent.putExtra("user_id", user.getId());
				intent.putExtra("username", user.getName());
				intent.putExtra("avatar_url", user.getAvatarUrl());
				WiGame.session.startActivity2(UserAppList.class, intent);
				break;
			case 2:
				// Builds a maps query of "latitude,longitude" followed by the URL-encoded user
				// name in parentheses as the label, then opens it with ACTION_VIEW.
				StringBuilder b = new StringBuilder(64);
				b.append("http://maps.google.com/maps?q=");
				b.append(user.getLatitude());
				b.append(',');
				b.append(user.getLongitude());
				b.append('(').append(Uri.encode(user.getName())).append(')');
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(b.toString()));
				startActivity(intent);
				break;
		}
	}

	private final class DashboardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Example: one's own profile gives 2 rows; another user with a location gives 2 + 1 =
			// 3; another user without one gives 2.
			return 2 + (isSelf ? 0 : (user.hasLocation() ? 1 : 0));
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
			// Row views are recycled: a holder is inflated and tagged only once, and every call
			// rebinds all three views so reused rows show no stale text.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(UserDashboard.this);
				convertView = inflater.inflate(R.layout.wy_list_item_user_dashboard, null);
				ViewHolder holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
				holder.iconView = (ImageView) convertView.findViewById(R.id.wy_image);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			switch (position) {
				case 0:
					holder.titleView.setText(R.string.wy_item_friends);

					// While the loading indicator is up, counts are not yet known, so the loading
					// label is shown instead of a possibly zero count.
					if (Utils.isLoading(centerArea)) {
						holder.subtitleView.setText(R.string.wy_label_loading);
					}
					else if (user.getFriendCount() > 0) {
						if (isSelf) {
							// The count is passed twice, once to pick the plural form and once as
							// the format argument; the other-user variant also inserts the name.
							holder.subtitleView.setText(getResources().getQuantityString(
									R.plurals.wy_label_you_have_x_friends,
									user.getFriendCount(), user.getFriendCount()));
						}
						else {
							holder.subtitleView.setText(getResources().getQuantityString(
									R.plurals.wy_label_x_has_y_friends,
									user.getFriendCount(), user.getName(), user.getFriendCount()));
						}
					}
					else {
						if (isSelf) {
							holder.subtitleView.setText(R.string.wy_label_i_have_no_friends);
						}
						else {
							holder.subtitleView.setText(String.format(getString(R.string.wy_label_x_has_no_friends), user.getName()));
						}
					}

					holder.iconView.setImageResource(R.drawable.wy_icon_friends);
					break;
				case 1:
					holder.titleView.setText(R.string.wy_item_games);

					if (Utils.isLoading(centerArea)) {
						holder.subtitleView.setText(R.string.wy_label_loading);
					}
					else if (user.getAppCount() > 0) {
						if (isSelf) {
							holder.subtitleView.setText(getResources().getQuantityString(
									R.plurals.wy_label_you_played_x_games,
									user.getAppCount(), user.getAppCount()));
						}
						else {
							holder.subtitleView.setText(getResources().getQuantityString(
									R.plurals.wy_label_x_played_y_games,
									user.getAppCount(), user.getName(), user.getAppCount()));
						}
					}
					else {
						if (isSelf) {
							holder.subtitleView.setText(R.string.wy_label_i_have_no_played_games);
						}
						else {
							holder.subtitleView.setText(String.format(getString(R.string.wy_label_x_has_no_played_games), user.getName()));
						}
					}

					holder.iconView.setImageResource(R.drawable.wy_icon_games);
					break;
				case 2:
					boolean online = user.getState() == 1;
					holder.titleView.setText(online ? R.string.wy_item_locate
							: R.string.wy_item_last_known_location);
					// A distance is shown only when the device's own position is known; otherwise
					// the subtitle is cleared so a recycled row shows nothing old.
					if (WiGame.hasLocation()) {
						double distance = Utils.distanceKm(WiGame.getLatitude(), WiGame.getLongitude(),
								user.getLatitude(), user.getLongitude());
						holder.subtitleView.setText(String.format(getString(online
								? R.string.wy_label_now_from_me_x_kilometers
								: R.string.wy_label_recently_from_me_x_kilometers), distance));
					}
					else {
						holder.subtitleView.setText(null);
					}
					holder.iconView.setImageResource(R.drawable.wy_icon_locate);
					break;
			}

			return convertView;
		}
	}

	/**
	 * Caches the three child views of a row so getView avoids repeated findViewById calls.
	 */
	private static final class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
	}
}
