/*
 * Hosts the Login screen as its only tab and adds a button that opens UseAnotherAccount. Selected
 * extras from its own intent are copied into the Login intent. It registers as a loading callback,
 * so the button is disabled while the loading overlay shows and enabled when it hides; onDestroy
 * removes that callback.
 */
package com.wiyun.game;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;

public class LoginOrSwitch extends TabActivity implements View.OnClickListener, Utils.LoadingCallback {
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.serverMode);
        if (WiGame.sandboxMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_login_or_switch);

        registerListener();

        addLoginTab();
    }

    @Override
    protected void onDestroy() {
        // Removes the callback added in registerListener, so the callbacks are not delivered after
        // the activity is destroyed.
        Utils.removeLoadingCallback(this);

        super.onDestroy();
    }

    private void registerListener() {
        Utils.addLoadingCallback(this);
    }

    private void addLoginTab() {
        final Intent intent = new Intent(this, Login.class);

        final Intent src = getIntent();
        final Bundle extras = src.getExtras();

        // Only keys present are copied, so absent ones take Login's defaults; "embedded" is not
        // among them, so the hosted Login always runs with embedded false.
        if (extras.containsKey("new_user")) {
            intent.putExtra("new_user", extras.getBoolean("new_user"));
        }
        if (extras.containsKey("username")) {
            intent.putExtra("username", extras.getString("username"));
        }
        if (extras.containsKey("user_id")) {
            intent.putExtra("user_id", extras.getString("user_id"));
        }
        if (extras.containsKey("points")) {
            intent.putExtra("points", extras.getInt("points"));
        }
        if (extras.containsKey("avatar_url")) {
            intent.putExtra("avatar_url", extras.getString("avatar_url"));
        }

        final TabHost tabHost = getTabHost();
        // The indicator is an empty string, so the single tab shows no label.
        tabHost.addTab(tabHost.newTabSpec("login").setIndicator("").setContent(intent));

        loginButton = (Button) findViewById(R.id.wy_button);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.wy_button) {
            final Intent intent = new Intent(this, UseAnotherAccount.class);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadingHidden() {
        // Re-enables the switch button once the loading overlay is hidden, for example after a
        // failed login attempt.
        loginButton.setEnabled(true);
    }

    @Override
    public void onLoadingShown() {
        // Blocks opening another account while a login request shows the loading overlay.
        loginButton.setEnabled(false);
    }
}
