/*
 * Tab host that runs a stack of screens inside the wy_container view. On a fresh launch it starts
 * MyWiYun as the root, and it exposes itself through the static instance field while alive.
 */
package com.wiyun.game;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.wiyun.game.widget.RoundRectFrameLayout;

public class MyWiYunTab extends ActivityStack {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_mywiyuntab);

        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The root screen is pushed only on a fresh start; when saved state is present, it is not
        // pushed again.
        if (null == savedInstanceState) {
            startActivity2(MyWiYun.class, null);
        }
    }

    @Override
    protected ViewGroup createContainer() {
        return (ViewGroup)findViewById(R.id.wy_container);
    }

    @Override
    protected int computeHomeVisibility() {
        return View.GONE;
    }

    /**
     * A rounded frame loses its rounding at root level and stays rounded above it. A frame that is
     * already square is never rounded here.
     */
    @Override
    protected void updateForeground(ViewGroup foreground) {
        super.updateForeground(foreground);
        if (foreground instanceof RoundRectFrameLayout) {
            RoundRectFrameLayout rrfl = (RoundRectFrameLayout)foreground;
            if (rrfl.isRounded()) {
                rrfl.setRounded(!isRootLevel());
            }
        }
    }

    /**
     * Set in onCreate and reset to null in onDestroy, so it is null whenever no tab is alive.
     */
    static MyWiYunTab instance;
}
