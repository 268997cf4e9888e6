/*
 * Shows a welcome screen with two buttons: one closes it, and the other shows a loading indicator
 * and calls ApiClient.enableCloudService. While open, the screen counts itself active through
 * WiGame and listens for events. A login event (type 1) then either reports the failure and
 * closes, or opens the next account screen and closes. registerListeners in onCreate and onDestroy
 * are paired, so the active count and the listener registration are balanced.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;

public class Welcome extends Activity implements View.OnClickListener, EventListener2 {
	private FrameLayout contentArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The requested orientation is taken from WiGame.serverMode, and the window is made
		// fullscreen only when WiGame.sandboxMode is set.
		setRequestedOrientation(WiGame.serverMode);
		if (WiGame.sandboxMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_welcome);
		registerListeners();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		EventDispatcher.getInstance().removeListener(this);
		Utils.hideLoading(contentArea);
		WiGame.decreaseActive();
		super.onDestroy();
	}

	private void registerListeners() {
		// Paired with decreaseActive in onDestroy, so each welcome screen counts once while it
		// exists.
		WiGame.increaseActive();
		EventDispatcher.getInstance().addListener(this);
	}

	private void bindViews() {
		contentArea = (FrameLayout) findViewById(android.R.id.content);
		Button btn = (Button) findViewById(R.id.wy_button);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.wy_button2);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.wy_button2) {
			Utils.showLoading(contentArea);
			ApiClient.enableCloudService();
		}
		else if (id == R.id.wy_button) {
			finish();
		}
	}

	@Override
	public void onEvent(final Response response) {
		switch (response.type) {
			case 1: // login
				response.active = false;
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Welcome.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				else {
					// A String reply opens the new-user form with that name; a list of more than
					// one bound account opens account switching; otherwise the first account's
					// details are passed to the login screen.
					if (response.data instanceof String) { // new user
						Intent intent = new Intent(this, LoginOrSwitch.class);
						intent.putExtra("new_user", true);
						intent.putExtra("username", (String) response.data);
						startActivity(intent);
					}
					else {
						ArrayList<User> list = (ArrayList<User>) response.data;
						if (list.size() > 1) {
							Intent intent = new Intent(this, SwitchAccount.class);
							intent.putParcelableArrayListExtra("bound_users", list);
							startActivity(intent);
						}
						else {
							User user = list.get(0);
							Intent intent = new Intent(this, LoginOrSwitch.class);
							intent.putExtra("new_user", false);
							intent.putExtra("username", user.getName());
							intent.putExtra("user_id", user.getId());
							intent.putExtra("points", user.getPoint());
							intent.putExtra("avatar_url", user.getAvatarUrl());
							startActivity(intent);
						}
					}
					// Welcome closes once the next screen is started, so going back skips it.
					finish();
				}
				break;
		}
	}
}
