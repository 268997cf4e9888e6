/*
 * A map screen that picks its content from the "mode" extra, draws custom markers for users,
 * scores or one address, and replaces marker portraits when image-download broadcasts arrive.
 * readIntent registers the image receiver and the event listener, and onDestroy undoes both.
 * Network results are applied on the UI thread through runOnUiThread. The geocoding fallback for a
 * plain location runs on its own thread. MarkerOverlay holds every marker and bubble, and does all
 * drawing itself.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.wiyun.game.model.LeaderboardScore;
import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows users, scores or one place on a map, picked by the "mode" extra. Results arrive through
 * EventDispatcher, and only those whose call id (timestamp) matches the request made in
 * onPostCreate are used.
 */
public class UserMap extends MapActivity implements EventListener2 {

	/**
	 * 1 = location, 2 = single user, 3 = neighbors, 4 = nearby scores; readIntent finishes the
	 * activity for any other value, including the default 0.
	 */
	private int mode;

	/**
	 * The value ApiClient returned for the pending request; onEvent ignores any Response whose
	 * timestamp differs from it.
	 */
	private long callId;

	private Geocoder geocoder;

	private View progressPanel;

	private MapView mapView;

	private MarkerOverlay markerOverlay;

	private List<Overlay> overlays;

	private int zoomLevel;

	private double latitude;

	private double longitude;

	private String userId;

	private String leaderboardId;

	private String timespan;

	private String appId;

	/**
	 * At most one bubble is shown for a tapped marker; onTap removes the old one before adding the
	 * next.
	 */
	private InfoBubbleItem selectedBubble;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (WiGame.sandboxMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(ResourceUtil.getLayoutId("wy_activity_usermap"));

		// readIntent must run first because setUpViews and onPostCreate depend on mode and the
		// extras it stores.
		readIntent();

		setUpViews();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in readIntent, so that no broadcast or event reaches this
		// activity after it is destroyed.
		unregisterReceiver(imageReceiver);

		overlays.remove(markerOverlay);

		// Bitmaps are recycled here, after the overlay has been detached from the map, so none can
		// be drawn after recycling.
		recyclePortraits();

		EventDispatcher.getInstance().removeListener(this);

		super.onDestroy();
	}

	private void readIntent() {
		Intent intent = getIntent();

		mode = intent.getIntExtra("mode", 0);

		switch (mode) {
		case 3: // neighbors
			break;
		case 1: // location
			latitude = intent.getDoubleExtra("latitude", 0);
			longitude = intent.getDoubleExtra("longitude", 0);
			break;
		case 2: // single user
			userId = intent.getStringExtra("user_id");
			break;
		case 4: // nearby scores
			leaderboardId = intent.getStringExtra("leaderboard_id");
			timespan = intent.getStringExtra("timespan");
			appId = intent.getStringExtra("app_id");
			break;
		default:
			finish();
			break;
		}

		// Registered on the main thread, so onReceive runs there as well and can touch the overlay
		// directly.
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		EventDispatcher.getInstance().addListener(this);
	}

	private void setUpViews() {
		mapView = (MapView) findViewById(ResourceUtil.getViewId("wy_mapview"));
		progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));

		mapView.setBuiltInZoomControls(true);
		MapController mc = mapView.getController();
		// Integer arithmetic: a maximum zoom level of 21 gives 42 / 3 = 14, and a maximum of 19
		// gives 38 / 3 = 12.
		zoomLevel = mapView.getMaxZoomLevel() * 2 / 3;
		mc.setZoom(zoomLevel);

		overlays = mapView.getOverlays();
		markerOverlay = new MarkerOverlay(getResources().getDrawable(
				ResourceUtil.getDrawableId("wy_screen_indicator_on")));
		overlays.add(markerOverlay);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		MapController mc = mapView.getController();
		switch (mode) {
		case 1: // location
			progressPanel.setVisibility(View.VISIBLE);
			// Mode 1 makes no API call, so callId stays 0; the address bubble comes from
			// ReverseGeocodeTask.
			geocoder = new Geocoder(this);
			(new ReverseGeocodeTask(latitude, longitude)).start();
			// GeoPoint takes microdegrees truncated to int, so a latitude of 31.2304 becomes
			// 31230400.
			mc.animateTo(new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6)));
			break;
		case 2: // single user
			progressPanel.setVisibility(View.VISIBLE);
			callId = ApiClient.getUserInfo(userId);
			break;
		case 3: // neighbors
			progressPanel.setVisibility(View.VISIBLE);
			// Asks for the first page, with offset 0 and up to 25 results, around the device's
			// location.
			callId = ApiClient.getNeighbors(WiGame.getLatitude(), WiGame
					.getLongitude(), 0, 25);
			mc.animateTo(new GeoPoint((int) (WiGame.getLatitude() * 1E6),
					(int) (WiGame.getLongitude() * 1E6)));
			break;
		case 4: // nearby scores
			progressPanel.setVisibility(View.VISIBLE);
			callId = ApiClient.getNearScores(appId, leaderboardId, timespan,
					WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
			mc.animateTo(new GeoPoint((int) (WiGame.getLatitude() * 1E6),
					(int) (WiGame.getLongitude() * 1E6)));
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Once recycled, each bitmap is dropped with setPortrait(null). Because the bitmap is already
	 * recycled, setPortrait does not recycle it a second time.
	 */
	private void recyclePortraits() {
		for (OverlayItem item : markerOverlay.getItems()) {
			if (item instanceof PortraitItem) {
				PortraitItem pitem = (PortraitItem) item;
				Bitmap bm = pitem.getPortrait();
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
				pitem.setPortrait(null);
			}
		}
	}

	private void addUserMarker(User u) {
		UserItem ui = new UserItem(new GeoPoint(
				(int) (u.getLatitude() * 1E6), (int) (u.getLongitude() * 1E6)),
				u.getName(), u);
		// The cache key here must equal the key set below and the "image_type" plus "image_id" of a
		// later download broadcast, or updatePortrait will not find this marker. A null bitmap
		// leaves the marker without a portrait.
		Bitmap portrait = Utils.loadBitmap(null, false, Utils.appendEncodedParam("p_", u.getId()),
				u.getAvatarUrl());
		if (portrait != null) {
			ui.setPortrait(portrait);
		}
		ui.setKey(Utils.appendEncodedParam("p_", u.getId()));

		markerOverlay.addItem(ui);
	}

	private void addScoreMarker(LeaderboardScore s) {
		ScoreItem si = new ScoreItem(new GeoPoint((int) (s.getLatitude() * 1E6),
				(int) (s.getLongitude() * 1E6)), s.getUsername(), s);
		Bitmap portrait = Utils.loadBitmap(null, false, Utils.appendEncodedParam("p_", s.getUserId()),
				s.getAvatarUrl());
		if (portrait != null) {
			si.setPortrait(portrait);
		}
		si.setKey(Utils.appendEncodedParam("p_", s.getUserId()));

		markerOverlay.addItem(si);
	}

	/**
	 * A null bitmap changes nothing. Only the first marker whose key matches is updated, and
	 * setPortrait recycles the bitmap that marker held before.
	 */
	private void updatePortrait(Bitmap b, String key) {
		if (b != null) {
			for (OverlayItem oi : markerOverlay.getItems()) {
				if (oi instanceof PortraitItem) {
					PortraitItem pi = (PortraitItem) oi;
					if (key.equals(pi.getKey())) {
						pi.setPortrait(b);
						return;
					}
				}
			}
		}
	}

	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
				// The key is built from the broadcast's type and id, so it matches markers keyed
				// "p_" plus the user id.
				String url = intent.getStringExtra("image_type") + intent.getStringExtra("image_id");
				Bitmap b = Utils.loadBitmap(null, true, url, null);
				updatePortrait(b, url);
				// Redraws the map so that the new portrait shows up.
				mapView.invalidate();
			}
		}
	};

	@Override
	public void onEvent(final Response r) {
		switch (r.type) {
		case 15: // user info
			// On failure, r.data holds the message text. It is shown as a toast, and then the
			// screen closes.
			if (callId == r.timestamp) {
				if (r.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) r.data,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					User user = (User) r.data;
					addUserMarker(user);

					MapController mc = mapView.getController();
					// For a single user, the map zooms to its maximum level and centres on that
					// user's coordinates.
					mc.setZoom(mapView.getMaxZoomLevel());
					mc.animateTo(new GeoPoint(
							(int) (user.getLatitude() * 1E6),
							(int) (user.getLongitude() * 1E6)));

					runOnUiThread(new Runnable() {
						public void run() {
							progressPanel.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
			break;
		case 11: // nearby scores
			if (callId == r.timestamp) {
				if (r.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) r.data,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					final List<LeaderboardScore> scores = (List<LeaderboardScore>) r.data;

					runOnUiThread(new Runnable() {
						public void run() {
							// draw() is skipped while markers are added, then invalidate()
							// repaints once.
							markerOverlay.beginUpdate();
							// Deduplicates by user id, so each user gets one marker and the first
							// score in list order wins. For example, scores A rank 1, B rank 2 and
							// A rank 5 give markers for A (rank 1) and B.
							Map<String, String> users = new HashMap<String, String>();
							for (LeaderboardScore s : scores) {
								if (!users.containsKey(s.getUserId())) {
									addScoreMarker(s);
									users.put(s.getUserId(), s.getUserId());
								}
							}
							markerOverlay.endUpdate();
							progressPanel.setVisibility(View.INVISIBLE);
							mapView.invalidate();
						}
					});
				}
			}
			break;
		case 22: // neighbors
			if (callId == r.timestamp) {
				if (r.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) r.data,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					final List<User> users = (List<User>) r.data;

					runOnUiThread(new Runnable() {
						public void run() {
							// Adds one marker per returned user and does no deduplication, unlike
							// the scores case.
							markerOverlay.beginUpdate();
							for (User u : users) {
								addUserMarker(u);
							}
							markerOverlay.endUpdate();
							progressPanel.setVisibility(View.INVISIBLE);
							mapView.invalidate();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs off the UI thread because Geocoder.getFromLocation can block on the network. Every
	 * change to the overlay and the views is posted back with runOnUiThread.
	 */
	private final class ReverseGeocodeTask extends Thread {

		private double latitude;

		private double longitude;

		ReverseGeocodeTask(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void run() {
			boolean ok = false;
			try {
				List<Address> addresses = null;
				// Asks for a single result only. A null or empty list leaves ok false, and the
				// label falls back to plain coordinates.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address addr = addresses.get(0);

					int i = 0;
					StringBuffer buf = new StringBuffer();
					String s;

					while ((s = addr.getAddressLine(i)) != null) {
						buf.append(s);
						i++;
					}

					final InfoBubbleItem ii = new InfoBubbleItem(new GeoPoint(
							(int) (latitude * 1E6), (int) (longitude * 1E6)),
							buf.toString(), 0);
					runOnUiThread(new Runnable() {
						public void run() {
							markerOverlay.addItem(ii);
						}
					});

					ok = true;
				}
			} catch (Exception e) {
			}
			// Reached when geocoding throws or finds no address. "%f" gives six decimals, so
			// 31.23, 121.47 becomes "31.230000,121.470000".
			if (!ok) {
				final InfoBubbleItem ii = new InfoBubbleItem(new GeoPoint(
						(int) (latitude * 1E6), (int) (longitude * 1E6)), String
						.format("%f,%f", (float) latitude, (float) longitude),
						0);
				runOnUiThread(new Runnable() {
					public void run() {
						markerOverlay.addItem(ii);
					}
				});
			}

			// Posted in every case, so the progress panel is hidden whether or not the geocoding
			// worked.
			runOnUiThread(new Runnable() {
				public void run() {
					progressPanel.setVisibility(View.INVISIBLE);
					mapView.invalidate();
				}
			});
		}
	}

	/**
	 * A marker that owns a portrait bitmap plus the cache key that download broadcasts are matched
	 * against.
	 */
	private class PortraitItem extends OverlayItem {

		private Bitmap portrait;

		private String key;


		public PortraitItem(GeoPoint point, String title) {
			super(point, title, "");
		}

		/**
		 * Recycles the bitmap held before, unless it is already recycled, so every replacement
		 * frees the old one.
		 */
		void setPortrait(Bitmap b) {
			if (portrait != null && !portrait.isRecycled()) {
				portrait.recycle();
			}
			portrait = b;
		}

		Bitmap getPortrait() {
			return portrait;
		}

		void setKey(String key) {
			this.key = key;
		}

		String getKey() {
			return key;
		}
	}

	private final class UserItem extends PortraitItem {
	
		private User user;
	
	
		public UserItem(GeoPoint point, String title, User user) {
			super(point, title);
	
			this.user = user;
		}
	}

	private final class ScoreItem extends PortraitItem {

		private LeaderboardScore score;


		public ScoreItem(GeoPoint point, String title, LeaderboardScore score) {
			super(point, title);

			this.score = score;
		}

		LeaderboardScore getScore() {
			return score;
		}
	}

	private final class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private boolean updating;


		public MarkerOverlay(Drawable marker) {
			// boundCenterBottom anchors the drawable at its bottom-centre. draw below never calls
			// super, so this default marker is not painted.
			super(boundCenterBottom(marker));

			paint.setColor(Color.RED);
			// A 14sp text size is turned into pixels for the current screen density.
			float mTextScaledSizeSmall = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 14, UserMap.this
							.getResources().getDisplayMetrics());
			paint.setTextSize(mTextScaledSizeSmall);

			// ItemizedOverlay reads size() and createItem() only when populate() is called, so it
			// runs here for the empty list and in addItem after each add.
			populate();
		}

		ArrayList<OverlayItem> getItems() {
			return items;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		public int size() {
			return items.size();
		}

		void addItem(OverlayItem item) {
			items.add(item);
			populate();
		}

		/**
		 * While this flag is set, draw returns at once, so a batch of addItem calls is followed by
		 * a single repaint.
		 */
		void beginUpdate() {
			updating = true;
		}

		void endUpdate() {
			updating = false;
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem item = getItem(index);
			if (item instanceof UserItem) {
				UserItem ui = (UserItem) item;
				Bitmap b = ui.getPortrait();
				// A negative offset lifts the bubble above the portrait; a portrait 48 px high
				// gives -48, and no portrait gives 0.
				int offset = b == null ? 0 : -b.getHeight();

				if (selectedBubble != null) {
					items.remove(selectedBubble);
					selectedBubble = null;
				}
				selectedBubble = new InfoBubbleItem(ui.getPoint(), ui
						.getTitle(), offset);
				addItem(selectedBubble);
			} else if (item instanceof ScoreItem) {
				ScoreItem si = (ScoreItem) item;
				Bitmap b = si.getPortrait();
				int offset = b == null ? 0 : -b.getHeight();

				if (selectedBubble != null) {
					items.remove(selectedBubble);
					selectedBubble = null;
				}
				// The bubble text comes from the wy_name_x_rank_y format string, filled with the
				// user name and the rank.
				selectedBubble = new InfoBubbleItem(si.getPoint(), String
						.format(ResourceUtil.getString("wy_name_x_rank_y"),
								si.getTitle(), si.getScore().getRank()),
						offset);
				addItem(selectedBubble);
			}
			return super.onTap(index);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (updating)
				return;

			Projection projection = mapView.getProjection();
			Point point = new Point();
			Paint.FontMetrics fm = paint.getFontMetrics();

			for (OverlayItem item : items) {
				projection.toPixels(item.getPoint(), point);
				// Portraits are drawn centred horizontally, with their bottom edge on the point,
				// at (x - w/2, y - h). A marker with no portrait draws nothing.
				if (item instanceof UserItem) {
					UserItem ui = (UserItem) item;
					Bitmap b = ui.getPortrait();
					if (b != null) {
						int w = b.getWidth();
						int h = b.getHeight();
						canvas.drawBitmap(b, point.x - w / 2, point.y - h,
								paint);
					}
				} else if (item instanceof InfoBubbleItem) {
					InfoBubbleItem ii = (InfoBubbleItem) item;
					paint.setColor(Color.WHITE);
					Drawable marker = UserMap.this.getResources().getDrawable(
							ResourceUtil.getDrawableId("wy_location_marker"));
					String text = item.getTitle();
					float textWidth = paint.measureText(text);
					// The bubble is the text width plus 15 px on each side, and as tall as the
					// drawable's intrinsic height, shifted up or down by the item's offset.
					marker.setBounds((int) (point.x - textWidth / 2.0f - 15),
							point.y - marker.getIntrinsicHeight()
									+ ii.getOffset(), (int) (point.x
									+ textWidth / 2.0f + 15), point.y
									+ ii.getOffset());
					marker.draw(canvas);
					// The ascent is negative, so subtracting it drops the baseline about one line
					// of text, plus 10 px, below the bubble's top. For example, with point.y 300,
					// height 40, offset -48 and ascent -15, the top is 212 and the baseline is
					// 237.
					canvas.drawText(text, point.x - textWidth / 2.0f, point.y
							- marker.getIntrinsicHeight() - fm.ascent + 10
							+ ii.getOffset(), paint);
				} else if (item instanceof ScoreItem) {
					ScoreItem si = (ScoreItem) item;
					Bitmap b = si.getPortrait();
					if (b != null) {
						int w = b.getWidth();
						int h = b.getHeight();
						canvas.drawBitmap(b, point.x - w / 2, point.y - h,
								paint);
					}
				}
			}
		}
	}

	private final class InfoBubbleItem extends OverlayItem {

		/**
		 * A vertical pixel shift that is 0 for the location bubble and minus the portrait height
		 * for tapped markers.
		 */
		private int offset;


		public InfoBubbleItem(GeoPoint point, String title, int offset) {
			super(point, title, "");
			this.offset = offset;
		}

		int getOffset() {
			return offset;
		}
	}
}
