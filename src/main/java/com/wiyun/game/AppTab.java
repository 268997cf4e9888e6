/*
 * Hosts a stack of activities inside the wy_container view and exposes itself through the static
 * instance field while it is alive. On a fresh start, but not when restored from saved state, it
 * starts Dashboard through startActivity2 as the first entry. canClearStack returns true.
 */
package com.wiyun.game;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

public class AppTab extends ActivityStack {
    static AppTab instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_apptab);
        instance = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivity2(Dashboard.class, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared so that nothing reaches a destroyed activity through instance.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected ViewGroup createContainer() {
        return (ViewGroup) findViewById(R.id.wy_container);
    }

    @Override
    protected boolean canClearStack() {
        return true;
    }
}
