/*
 * Signs in with an existing account by email or mobile number plus password, or hands off to
 * creating a new account. The submit button checks the input, shows a loader and sends a bind
 * request. The type 6 response either shows an error or passes the returned user's id, name,
 * points and avatar URL to a login screen. The embedded flag from the intent decides how that
 * screen opens: through WiGame.session, keeping this activity, or as LoginOrSwitch with CLEAR_TOP,
 * which finishes this one.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.model.User;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

public class UseAnotherAccount extends Activity implements View.OnClickListener, EventListener2 {
	private FrameLayout progressContainer;
	private EditText emailInput;
	private EditText mobileInput;
	private EditText passwordInput;
	private boolean embedded; // 为true时通过WiGame.session打开Login，不关闭当前的Activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation comes from WiGame.serverMode, and sandbox mode also makes the window
		// fullscreen; both run before setContentView, as requestWindowFeature must.
		setRequestedOrientation(WiGame.serverMode);
		if (WiGame.sandboxMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wy_activity_use_another_account);
		
		readIntent();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		Utils.hideLoading(progressContainer);
		EventDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private void readIntent() {
		Intent intent = getIntent();
		embedded = intent.getBooleanExtra("embedded", false);
		
		// Registered before any request can be sent; onDestroy removes the registration.
		EventDispatcher.getInstance().addListener(this);
	}

	private void initViews() {
		progressContainer = (FrameLayout) findViewById(android.R.id.content);
		emailInput = (EditText) findViewById(R.id.wy_edit);
		mobileInput = (EditText) findViewById(R.id.wy_edit2);
		passwordInput = (EditText) findViewById(R.id.wy_edit3);
		
		Button blueButton = (Button) findViewById(R.id.wy_button);
		blueButton.setOnClickListener(this);
		
		blueButton = (Button) findViewById(R.id.wy_button2);
		blueButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wy_button:
			final String email = emailInput.getText().toString().trim();
			final String mobile = mobileInput.getText().toString().trim();
			final String password = passwordInput.getText().toString().trim();
			// All three inputs are trimmed, then checked in order, stopping at the first failure:
			// at least one of email or mobile, the email format only if an email was typed, and a
			// non-empty password. Mobile numbers get no format check.
			if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
				Toast.makeText(this, R.string.wy_toast_please_provide_at_least_one, 
						Toast.LENGTH_SHORT).show();
			} else if (!TextUtils.isEmpty(email) && !Utils.isEmail(email)) {
				Toast.makeText(this, R.string.wy_toast_email_is_invalid, 
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.wy_toast_password_cannot_be_empty, 
						Toast.LENGTH_SHORT).show();
			} else {
				Utils.showLoading(progressContainer);
				
				// The password is sent as the hex of its UTF-8 bytes, two digits per byte, so a
				// six-letter ASCII password becomes 12 characters.
				final String pwd = Utils.encodeBytesHex(Utils.toUtf8Bytes(password));
				ApiClient.bindByEmailMobilePassword(email, mobile, pwd);
			}
			break;
			
		case R.id.wy_button2:
			if (embedded) {
				Intent intent = new Intent();
				// new_user true sends the login screen into new-account mode; the success path in
				// onEvent sends false with the user's details instead.
				intent.putExtra("new_user", true);
				intent.putExtra("embedded", embedded);
				
				WiGame.session.startActivity2(Login.class, intent);
			} else {
				Intent intent = new Intent(this, LoginOrSwitch.class);
				// If a LoginOrSwitch is already in the task, CLEAR_TOP closes the activities above
				// it; this screen finishes in either case.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("new_user", true);
				intent.putExtra("embedded", embedded);
				
				startActivity(intent);
				finish();
			}
			break;
		}
	}
	
	/**
	 * 响应API请求的事件
	 */
	@Override
	public void onEvent(final Response event) {
		switch (event.type) {
		case 6:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(progressContainer);
						Toast.makeText(UseAnotherAccount.this, (String) event.data, Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else {
				// On success event.data holds a User, whose fields are copied into the extras.
				final User user = (User) event.data;
				
				if (embedded) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.putExtra("new_user", false);
							intent.putExtra("user_id", user.getId());
							intent.putExtra("username", user.getName());
							intent.putExtra("points", user.getPoint());
							intent.putExtra("avatar_url", user.getAvatarUrl());
							intent.putExtra("embedded", embedded);
							
							WiGame.session.startActivity2(Login.class, intent);
							// The loader is hidden only after the login screen has started; this
							// activity stays open.
							Utils.hideLoading(progressContainer);
						}
					});
				} else {
					// Same extras as the embedded branch, but LoginOrSwitch replaces this screen.
					Intent intent = new Intent(this, LoginOrSwitch.class);
					intent.putExtra("new_user", false);
					intent.putExtra("user_id", user.getId());
					intent.putExtra("username", user.getName());
					intent.putExtra("points", user.getPoint());
					intent.putExtra("avatar_url", user.getAvatarUrl());
					intent.putExtra("embedded", embedded);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
			break;
		}
	}
}
