/*
 * Lets the current user choose whether to share location and status through two checkboxes.
 * Changes are held in fields and are written to the user and sent to the server only when the
 * button is pressed, after which the screen closes. The active count is raised in onCreate and
 * lowered in onDestroy, so the two calls stay paired.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wiyun.game.model.User;

public class GetMostOut extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private boolean settingsChanged;
	private boolean shareLocation;
	private boolean shareStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is taken from WiGame.serverMode, and fullscreen is added only in sandbox
		// mode.
		setRequestedOrientation(WiGame.serverMode);
		if (WiGame.sandboxMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_get_most_out);

		startTracking();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		WiGame.decreaseActive();
		super.onDestroy();
	}

	private void startTracking() {
		WiGame.increaseActive();
	}

	private void bindViews() {
		Button btn = (Button) findViewById(R.id.wy_button);
		btn.setOnClickListener(this);

		User my = WiGame.getCurrentUser();
		// Both fields start from the user's stored values, so an unchanged box still sends its
		// current value if the other box changes.
		shareLocation = my.isShareLocation();
		shareStatus = my.isShareStatus();

		CheckBox cb = (CheckBox) findViewById(R.id.wy_checkbox);
		cb.setChecked(my.isShareLocation());
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) findViewById(R.id.wy_checkbox2);
		cb.setChecked(my.isShareStatus());
		cb.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wy_button) {
			// Pending work is dispatched on every press, whether or not a setting changed.
			WiGame.dispatchPending();
			// Any toggle sets the flag, so toggling a box and back still triggers an update.
			if (settingsChanged) {
				User user = WiGame.getCurrentUser();
				user.setShareLocation(shareLocation);
				user.setShareStatus(shareStatus);
				ApiClient.updateUserSettings(shareLocation, shareStatus);
			}
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The change is kept here. It reaches the current user and the server only when the
		// button is pressed.
		int id = buttonView.getId();
		if (id == R.id.wy_checkbox) {
			shareLocation = isChecked;
		} else if (id == R.id.wy_checkbox2) {
			shareStatus = isChecked;
		}
		settingsChanged = true;
	}
}
