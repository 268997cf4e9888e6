/*
 * Shows a list of screenshots full-screen, one per workspace screen, and fills each screen's image
 * from a local load or from a later download broadcast. onCreate reads the intent and builds one
 * panel per screen; onPostCreate then tries to load each panel's large image, showing a loading
 * panel where none is ready yet. The receiver swaps in the image once its download is announced,
 * while the handler fades the screen indicator out three seconds after a screen change and back in
 * when scrolling starts. onDestroy undoes the receiver registration and frees every bitmap held in
 * the shared map.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.wiyun.game.model.ImageSet;
import com.wiyun.game.widget.CellLayout;
import com.wiyun.game.widget.ScreenIndicatorView;
import com.wiyun.game.widget.Workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullImageGallery extends Activity
		implements View.OnLongClickListener, Animation.AnimationListener, Workspace.ScreenListener {
	private Workspace workspace;
	private ScreenIndicatorView screenIndicator;
	private List<ImageSet> screenshots;
	private Map<String, View> panels;
	private Map<String, Bitmap> bitmaps;
	private boolean animationIdle;
	private Animation fadeIn, fadeOut;
	private int startIndex;
	private String appId;
	/**
	 * Panels are keyed by app id and index, while the bitmap map is checked with type plus id, so
	 * a broadcast only refreshes a panel when both lookups hit. The view work is posted with
	 * runOnUiThread.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
				final String id = intent.getStringExtra("image_id");
				final String type = intent.getStringExtra("image_type");
				String normalId = type + id;
				if (bitmaps.containsKey(normalId)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View panel = panels.get(id);
							if (panel != null) {
								ImageView iv = (ImageView) panel.findViewById(R.id.wy_image);
								iv.setImageBitmap(
									Utils.loadImage(FullImageGallery.this, bitmaps, true, type, id, null));
								View loadingPanel = panel.findViewById(R.id.wy_panel);
								loadingPanel.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 fades the indicator out and marks it busy; message 2 fades it back in. The
			// null checks make messages still queued after onDestroy do nothing.
			switch (msg.what) {
				case 1:
					if (fadeOut != null) {
						screenIndicator.startAnimation(fadeOut);
						animationIdle = false;
					}
					break;
				case 2:
					if (fadeIn != null) {
						screenIndicator.startAnimation(fadeIn);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wy_activity_full_image_gallery);

		readIntent();
		setupWorkspace();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Each panel's key and its tagged ImageSet are passed together with the "bscr_" type, so
		// the large URL is used for the load.
		for (Map.Entry<String, View> entry : panels.entrySet()) {
			View panel = entry.getValue();
			ImageSet screenshot = (ImageSet) panel.getTag();
			ImageView iv = (ImageView) panel.findViewById(R.id.wy_image);
			Bitmap bitmap = Utils.loadImage(FullImageGallery.this, bitmaps, false, "bscr_", entry.getKey(), screenshot.getBigUrl());
			iv.setImageBitmap(bitmap);
			View loadingPanel = panel.findViewById(R.id.wy_panel);
			// A null bitmap means the image is not ready yet, so the loading panel stays visible
			// until the download receiver hides it.
			loadingPanel.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		workspace.release();
		fadeIn = null;
		fadeOut = null;
		// The receiver is unregistered before the bitmaps are recycled and the map cleared.
		unregisterReceiver(downloadReceiver);
		WiGame.trimImageCache();
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening a search over the gallery.
		return false;
	}

	private void readIntent() {
		Intent intent = getIntent();
		screenshots = (List<ImageSet>) intent.getSerializableExtra("screenshots");
		startIndex = intent.getIntExtra("start", 0);
		appId = intent.getStringExtra("app_id");
		panels = new HashMap<String, View>();
		bitmaps = new HashMap<String, Bitmap>();
		animationIdle = true;
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(300L);
		fadeOut.setFillAfter(true);
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(300L);
		fadeIn.setFillAfter(true);
		// Only fadeIn has a listener, so only the end of a fade-in sets animationIdle back to
		// true.
		fadeIn.setAnimationListener(this);

		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		// Registered once here and unregistered in onDestroy, so the pair must stay balanced.
		registerReceiver(downloadReceiver, filter);
	}

	private void setupWorkspace() {
		workspace = (Workspace) findViewById(R.id.wy_workspace);
		screenIndicator = (ScreenIndicatorView) findViewById(R.id.wy_screenindicator);
		workspace.setScreenIndicator(screenIndicator);
		workspace.setScreenListener(this);

		// the workspace already holds one screen, add the rest
		int numScreens = screenshots.size() - 1;
		// Runs size minus one times: 4 screenshots give 3 added screens, for 4 in all.
		while (numScreens-- > 0) {
			workspace.addScreen();
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		numScreens = workspace.getScreenCount();
		for (int i = 0; i < numScreens; ++i) {
			View panel = inflater.inflate(R.layout.wy_view_full_image_panel, null);
			CellLayout screen = workspace.getScreen(i);
			screen.setOnLongClickListener(this);
			screen.addView(panel);
			panel.setTag(screenshots.get(i));
			StringBuilder buf = new StringBuilder();
			// An app id "g1" and index 2 give the key "g1.2".
			buf.append(appId).append('.').append(i);
			panels.put(buf.toString(), panel);
		}
		workspace.setCurrentScreen(startIndex);
	}

	private void recycleBitmaps() {
		for (Bitmap bitmap : bitmaps.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	public void onScrollStart() {
		// Only a faded-out indicator is cleared and faded back in, so scrolling while it is
		// visible starts nothing.
		if (!animationIdle) {
			screenIndicator.clearAnimation();
			handler.sendEmptyMessage(2);
		}
	}

	public void onScreenChanged(int currentScreen) {
		// Dropping any pending fade-out restarts the 3000 ms countdown on every screen change.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000L);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animationIdle = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onScreenCountChanged(int count) {
	}
}
