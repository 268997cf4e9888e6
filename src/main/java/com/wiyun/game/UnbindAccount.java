/*
 * Shows which account is signed in and, when the button is pressed, asks the server to unbind the
 * current user's account while a loader covers the content. The activity registers with
 * EventDispatcher in onCreate and unregisters in onDestroy. Only type 3 responses are handled, and
 * both outcomes show a message and close the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class UnbindAccount extends Activity implements View.OnClickListener, EventListener2 {
	private FrameLayout progressContainer;
	private TextView accountText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wy_activity_unbind_account);
		
		registerListener();
		initViews();
	}

	@Override
	protected void onDestroy() {
		Utils.hideLoading(progressContainer);
		EventDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	private void registerListener() {
		EventDispatcher.getInstance().addListener(this);
	}
	
	private void initViews() {
		progressContainer = (FrameLayout) findViewById(android.R.id.content);
		accountText = (TextView) findViewById(R.id.wy_text);
		// The name is read once at creation; the label is not updated afterwards.
		accountText.setText(String.format(getString(
				R.string.wy_label_current_account_is_x), WiGame.getCurrentUser().getName()));
		
		Button blueButton = (Button) findViewById(R.id.wy_button);
		blueButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wy_button:
			Utils.showLoading(progressContainer);
			
			// The loader stays up: onEvent does not hide it, and onDestroy removes it as the
			// activity finishes.
			ApiClient.unbindAccount(WiGame.getCurrentUserId());
			break;
		}
	}
	
	/**
	 * 响应API请求的事件
	 */
	@Override
	public void onEvent(final Response event) {
		switch (event.type) {
		case 3:
			// A failure shows event.data as text and a success shows a fixed string; either way
			// the screen then finishes.
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UnbindAccount.this, (String) event.data, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UnbindAccount.this, R.string.wy_toast_account_is_removed, 
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			break;
		}
	}
}
