/*
 * Shows the store home as a fixed list of six catalog rows. onCreate sets up the bitmap cache, the
 * image broadcast receiver and the event listener. onPostCreate shows a loading indicator and asks
 * for the store summary. Response 68 stores the catalog, or clears it on failure, and redraws the
 * list. The adapter fills each row from the catalog, or from defaults while the catalog is null. A
 * tap opens the store app list with the row's catalog key. The cache is shared by the adapter and
 * the receiver, and is recycled only after both are detached in onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.AppCatalog;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Store home screen with six fixed catalog rows. Their content comes from the store summary
 * (response 68).
 */
public class WiYun extends ListActivity implements EventListener2 {
	/**
	 * The activity's content frame, used as the anchor for the loading indicator that onPostCreate
	 * shows and that the response handler or onDestroy hides.
	 */
	private FrameLayout container;
	/**
	 * Stays null until a successful response 68, and becomes null again after a failed one. Each
	 * catalog-driven row checks it before reading any getter.
	 */
	private AppCatalog catalog;
	/**
	 * Maps type plus id to a bitmap. Utils.loadImage fills it from getView, and the receiver uses
	 * membership to decide whether a download belongs to this screen.
	 */
	private Map<String, Bitmap> bitmapCache;
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String act = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(act)) {
				final String id = intent.getStringExtra("image_id");
				final String type = intent.getStringExtra("image_type");
				final String n = type + id;
				// Reload only images this screen requested. The keys are "app_" plus the fixed row
				// names.
				if (bitmapCache.containsKey(n)) {
					// The reload and redraw run on the UI thread, the same thread where getView
					// reads the cache.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Reloads the entry under the same type and id, so the next getView
							// pass takes the downloaded bitmap from the cache.
							Utils.loadImage(WiYun.this, bitmapCache, true, type, id, null);
							refreshList();
						}
					});
				}
			}
		}
	};
	/**
	 * Formats the nonzero update times shown as subtitles in rows 0 and 1.
	 */
	private RelativeTimeFormatter timeFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_wiyun);
		initState();
		initViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The indicator stays up until a type 68 response arrives, whether it succeeded or failed.
		Utils.showLoading(container);
		// The return value is not kept, so any type 68 response received while listening replaces
		// the catalog.
		ApiClient.getStoreSummary();
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached and the receiver and listener removed before recycling, so
		// nothing redraws a recycled bitmap.
		setListAdapter(null);
		Utils.hideLoading(container);
		unregisterReceiver(imageReceiver);
		// Only a listener was registered here, so there is no handler to remove.
		EventDispatcher.getInstance().removeListener(this);
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	/**
	 * The cache is created before the receiver is registered, because onReceive reads it on every
	 * broadcast.
	 */
	private void initState() {
		bitmapCache = new HashMap<String, Bitmap>();
		timeFormatter = new RelativeTimeFormatter(false);
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		// Only a listener is added, which matches the single removeListener call in onDestroy.
		EventDispatcher.getInstance().addListener(this);
	}

	private void initViews() {
		this.container = (FrameLayout) findViewById(android.R.id.content);
		setListAdapter(new CatalogAdapter());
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
	public void onEvent(Response response) {
		// Only type 68 is handled. Every other type falls through with no effect.
		switch (response.type) {
		case 68:
			if (response.failed) {
				// On failure the catalog is cleared, so every row falls back to the default icon
				// and an empty subtitle.
				catalog = null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(container);
						refreshList();
					}
				});
				return;
			}
			// The catalog is assigned on the delivering thread, and the redraw that reads it is
			// posted to the UI thread.
			catalog = (AppCatalog) response.data;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.hideLoading(container);
					refreshList();
				}
			});
			break;
		}
	}
	
	/**
	 * Stored as the tag of each inflated row, so a recycled row skips the three findViewById
	 * lookups.
	 */
	private static final class CatalogViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}

	private final class CatalogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Fixed rows. Their order must match the position-to-catalog mapping in
			// onListItemClick.
			return 6;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All rows share one layout, so any recycled view can be reused without a type check.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(WiYun.this);
				convertView = inflater.inflate(R.layout.wy_list_item_wiyun, null);
				CatalogViewHolder vh = new CatalogViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.wy_text);
				vh.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
				vh.icon = (ImageView) convertView.findViewById(R.id.wy_image);
				convertView.setTag(vh);
			}
			// The tag is set whenever a row is inflated, so every recycled view passed in already
			// carries a holder.
			CatalogViewHolder vh = (CatalogViewHolder) convertView.getTag();
			// Every case sets the title, subtitle and icon, so a recycled row never shows text or
			// an image from the position it last held.
			switch (position) {
			case 0:
				vh.title.setText(R.string.wy_item_featured_games);
				if (catalog == null) {
					vh.subtitle.setText(null);
					vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				} else {
					// An update time of 0 means no time is known, so a descriptive label is shown
					// instead.
					if (catalog.getFeaturedUpdateTime() != 0) {
						vh.subtitle.setText(timeFormatter.format(WiYun.this,
								catalog.getFeaturedUpdateTime()));
					} else {
						vh.subtitle.setText(R.string.wy_label_about_featured_games);
					}
					// The key is "app_" plus the row name, so each row keeps one cache entry no
					// matter which URL the catalog supplies.
					vh.icon.setImageBitmap(Utils.loadImage(WiYun.this,
							bitmapCache, false, "app_",
							"wy_item_featured_games", catalog.getFeaturedIconUrl()));
				}
				break;
			case 1:
				vh.title.setText(R.string.wy_item_recently_added);
				if (catalog == null) {
					vh.subtitle.setText(null);
					vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				} else {
					if (catalog.getRecentlyAddedTime() != 0) {
						vh.subtitle.setText(timeFormatter.format(WiYun.this,
								catalog.getRecentlyAddedTime()));
					} else {
						vh.subtitle.setText(R.string.wy_label_about_recently_added);
					}
					vh.icon.setImageBitmap(Utils.loadImage(WiYun.this,
							bitmapCache, false, "app_",
							"wy_item_recently_added", catalog.getRecentlyAddedIconUrl()));
				}
				break;
			case 2:
				vh.title.setText(R.string.wy_item_my_friends_games);
				if (catalog == null) {
					vh.subtitle.setText(null);
					vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				} else {
					// The friend game count fills the placeholder of the localized format. For
					// example, a count of 3 gives the string with 3 in place of its placeholder.
					vh.subtitle.setText(String.format(
							getString(R.string.wy_label_x_games_your_friend_playing),
							catalog.getFriendGameCount()));
					vh.icon.setImageBitmap(Utils.loadImage(WiYun.this,
							bitmapCache, false, "app_",
							"wy_item_my_friends_games", catalog.getFriendGameIconUrl()));
				}
				break;
			case 3:
				vh.title.setText(R.string.wy_item_most_popular);
				// Rows 3 and 4 use fixed subtitles, and only their icon depends on the catalog
				// being loaded.
				vh.subtitle.setText(R.string.wy_label_most_popular);
				if (catalog == null) {
					vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				} else {
					vh.icon.setImageBitmap(Utils.loadImage(WiYun.this,
							bitmapCache, false, "app_",
							"wy_item_most_popular", catalog.getPopularIconUrl()));
				}
				break;
			case 4:
				vh.title.setText(R.string.wy_item_developer_apps);
				vh.subtitle.setText(R.string.wy_label_see_apps_of_this_developer);
				if (catalog == null) {
					vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				} else {
					vh.icon.setImageBitmap(Utils.loadImage(WiYun.this,
							bitmapCache, false, "app_",
							"wy_item_developer_apps", catalog.getDeveloperAppIconUrl()));
				}
				break;
			case 5:
				// This row never loads an image and does not depend on the catalog.
				vh.title.setText(R.string.wy_item_wiyun_five);
				vh.subtitle.setText(R.string.wy_label_random_pick_five_games);
				vh.icon.setImageResource(R.drawable.wy_default_app_icon);
				break;
			}
			return convertView;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions 0 to 5 map one-to-one to the rows in CatalogAdapter.getView.
		String catalog = null;
		switch (position) {
		case 0:
			catalog = "featured";
			break;
		case 1:
			catalog = "recommended";
			break;
		case 2:
			catalog = "friend";
			break;
		case 3:
			catalog = "popular";
			break;
		case 4:
			catalog = "developer";
			break;
		case 5:
			catalog = "five";
			break;
		}
		// The intent only carries the catalog key as an extra. The target class is passed
		// separately to startActivity2.
		Intent extra = new Intent();
		extra.putExtra("catalog", catalog);
		WiGame.session.startActivity2(StoreAppList.class, extra);
	}
}
