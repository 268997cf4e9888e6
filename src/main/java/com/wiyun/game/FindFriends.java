package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * 查找朋友主页面
 *
 */
public class FindFriends extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_find_friends);

        initData();
        initViews();
    }

    /**
     * Returning false means the search key opens no search UI on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void initData() {
        /* no op */
    }

    private void initViews() {
        Button button1 = (Button) findViewById(R.id.wy_button);
        button1.setOnClickListener(this);

        Button button2 = (Button) findViewById(R.id.wy_button2);
        button2.setOnClickListener(this);
    }

    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.wy_button) {
        } else if (viewId == R.id.wy_button2) {
            // Opens user search through the shared session, with no extras.
            WiGame.session.startActivity2(SearchUser.class, null);
        }
    }
}
